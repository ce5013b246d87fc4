// Stand-in for the platform: runtime exception carrying an ErrorCode; its message is the code's message.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage());
    }
}

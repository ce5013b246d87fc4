// Stand-in for the platform: business exception with a message.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(new ErrorCode("bizException", message));
    }
}

// Stand-in for the platform: result of a history-model operation (success flag, message, data).
package kd.hr.hbp.business.domain.model.newhismodel;

public class HisResponse<T> {
    private final boolean success;
    private final String message;
    private final T data;

    public HisResponse(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}

// Stand-in for the platform: result of a history-model operation (success flag, data).
package kd.hr.hbp.business.domain.model.newhismodel;

public class HisResponse<T> {
    private final boolean success;
    private final T data;

    public HisResponse(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}

// Stand-in for the platform: key of an app's custom parameters (app id).
package kd.bos.entity.param;

public class AppCustomParam {
    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}

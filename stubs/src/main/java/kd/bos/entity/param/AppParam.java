// Stand-in for the platform: key of an app's system parameters (view type, app id, org id).
package kd.bos.entity.param;

public class AppParam {
    private String viewType;
    private String appId;
    private long orgId;

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}

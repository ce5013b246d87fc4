// Stand-in for the platform: app metadata lookup; every app number is known and is its own id.
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}

package za.co.alletro.dash.model.requestModels.profile;

/**
 * Body of getProfile: the app version and OS the server checks for a forced update.
 */
public class GetProfileRequest {
    /**
     * Both fields start as empty strings, so they are never null unless a setter is given null.
     */
    private String appVersion = "";
    private String deviceOS = "";

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDeviceOS() {
        return deviceOS;
    }

    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }
}

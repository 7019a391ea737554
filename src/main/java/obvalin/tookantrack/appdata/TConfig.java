/*
 * Resolves which server environment the app talks to and stores that choice in TrackerPrefs under
 * TKeys.Prefs.APP_MODE. getCurrentAppMode picks the mode and saves it back, and the URL getters
 * read their values from its result.
 */
package obvalin.tookantrack.appdata;

import android.content.Context;

import obvalin.tookantrack.metering.utils.TrackerPrefs;

public class TConfig {

    /**
     * Compares against getDefaultAppMode, which returns LIVE, so this is currently always true and
     * getCurrentAppMode takes its release branch.
     */
    public static boolean isRelease() {
        return getDefaultAppMode() == AppMode.LIVE;
    }

    private static AppMode getDefaultAppMode() {
        return AppMode.LIVE;
    }

    public static String getServerUrl(Context context) {
        return getCurrentAppMode(context).serverUrl;
    }

    public static String getMqttServerUrl(Context context) {
        return getCurrentAppMode(context).mqttServerUrl;
    }

    public static void setAppMode(Context context, String mode) {
        TrackerPrefs.with(context).save(TKeys.Prefs.APP_MODE, mode);
    }

    public static AppMode getAppMode(Context context) {
        // Enum valueOf throws IllegalArgumentException if the stored name matches no AppMode
        // constant. With nothing stored, the default LIVE name is used.
        return AppMode.valueOf(getCurrentAppModeName(context));
    }

    public static String getCurrentAppModeName(Context context) {
        return TrackerPrefs.with(context).getString(TKeys.Prefs.APP_MODE, getDefaultAppMode().name());
    }

    public static AppMode getCurrentAppMode(Context context) {
        AppMode appMode;
        if (TConfig.isRelease()) {
            appMode = getDefaultAppMode();
        } else {
            appMode = getAppMode(context);
        }
        // Persist the resolved mode so later reads agree with it
        TConfig.setAppMode(context, appMode.name());
        return appMode;
    }

    /**
     * Each mode pairs a REST base URL with the value that getMqttServerUrl returns; TEST and
     * NADEEM share the same second value.
     */
    public enum AppMode {
        TEST("https://test-api.tracking.example:444/", "test"),
        NADEEM("https://dev-api.tracking.example:444/", "test"),
        BETA("https://beta-api.tracking.example:444/", "beta"),
        LIVE("https://api.tracking.example/", "live");

        private final String serverUrl;
        private final String mqttServerUrl;

        AppMode(String serverUrl, String mqttServerUrl) {
            this.serverUrl = serverUrl;
            this.mqttServerUrl = mqttServerUrl;
        }

    }
}

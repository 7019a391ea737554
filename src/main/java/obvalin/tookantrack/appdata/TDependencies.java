/*
 * Stores and reads tracker settings through TrackerPrefs, using one TKeys.Prefs key per value.
 * Plain strings use save and getString, while tracking data, tracker options and the cached
 * location go through save and getObject with their model class. Session state is derived rather
 * than stored separately: a session counts as running while a session id exists.
 */
package obvalin.tookantrack.appdata;

import android.content.Context;

import obvalin.tookantrack.metering.utils.TrackerPrefs;
import obvalin.tookantrack.model.LocDetails;
import obvalin.tookantrack.model.MapConfig;
import obvalin.tookantrack.model.TrackerOptions;
import obvalin.tookantrack.model.TrackingData;

public class TDependencies {

    public static void saveKey(Context context, String key) {
        TrackerPrefs.with(context).save(TKeys.Prefs.KEY, key);
    }

    public static String getKey(Context context) {
        // The key and the user id default to an empty string when unset, whereas the session id,
        // app name and Google API key default to null.
        return TrackerPrefs.with(context).getString(TKeys.Prefs.KEY, "");
    }

    public static void saveUserId(Context context, String userid) {
        TrackerPrefs.with(context).save(TKeys.Prefs.UNIQUE_USER_ID, userid);
    }

    public static String getUserId(Context context) {
        return TrackerPrefs.with(context).getString(TKeys.Prefs.UNIQUE_USER_ID, "");
    }

    public static void saveSessionId(Context context, String sessionId) {
        TrackerPrefs.with(context).save(TKeys.Prefs.SESSION_ID, sessionId);
    }

    public static String getSessionId(Context context) {
        return TrackerPrefs.with(context).getString(TKeys.Prefs.SESSION_ID, null);
    }

    public static String getAppName(Context context) {
        return TrackerPrefs.with(context).getString(TKeys.Prefs.APP_NAME, null);
    }

    public static void saveAppName(Context context, String app_name) {
        TrackerPrefs.with(context).save(TKeys.Prefs.APP_NAME, app_name);
    }

    public static String getGoogleApiKey(Context context) {
        return TrackerPrefs.with(context).getString(TKeys.Prefs.GOOGLE_MAP_KEY, null);
    }

    public static void saveGoogleApiKey(Context context, String key) {
        TrackerPrefs.with(context).save(TKeys.Prefs.GOOGLE_MAP_KEY, key);
    }

    /**
     * Relies on the null default of getSessionId. Any saved value, even an empty string, makes
     * this return true.
     */
    public static boolean isSessionRunning(Context context) {
        return (getSessionId(context) != null);
    }

    /**
     * Accepts any Object, but getTrackingData reads the entry back as TrackingData, so the saved
     * value should have that shape.
     */
    public static void saveTrackingData(Context context, Object trackingData) {
        TrackerPrefs.with(context).save(TKeys.Prefs.TRACKING_DATA, trackingData);
    }

    public static TrackingData getTrackingData(Context context) {
        return TrackerPrefs.with(context).getObject(TKeys.Prefs.TRACKING_DATA, TrackingData.class);
    }

    public static void saveTrackingOptions(Context context, TrackerOptions trackerOptions) {
        TrackerPrefs.with(context).save(TKeys.Prefs.TRACKER_OPTION, trackerOptions);
    }

    public static TrackerOptions getTrackingOptions(Context context) {
        return TrackerPrefs.with(context).getObject(TKeys.Prefs.TRACKER_OPTION, TrackerOptions.class);
    }

    public static void cacheLocation(Context context, LocDetails locDetails) {
        TrackerPrefs.with(context).save(TKeys.Prefs.LOCATION_DETAILS, locDetails);
    }

    public static LocDetails getCacheLocation(Context context) {
        return TrackerPrefs.with(context).getObject(TKeys.Prefs.LOCATION_DETAILS, LocDetails.class);
    }

    public static MapConfig getMapConfig() {
        return null;
    }

}

/*
 * Names the keys for intent extras, in-progress flags and stored preferences. TConfig and
 * TDependencies use the Prefs keys to read and write TrackerPrefs entries.
 */
package obvalin.tookantrack.appdata;

public interface TKeys {

    interface Extras {
        String UNIQUE_ID = "unique_id";
        String TRACKER_TYPE = "tracker_type";

    }

    interface AppLocation {
        String HIT_IN_PROGRESS = "t_hit_in_progress";
    }

    /**
     * Most keys start with t_, but GOOGLE_MAP_KEY, LOCATION_DETAILS and TRACKER_OPTION do not.
     * Each value must stay distinct, or two settings would overwrite each other.
     */
    interface Prefs {
        String KEY = "t_obvalin_Key";
        String LATITUDE = "t_obvalin_latitude";
        String LONGITUDE = "t_obvalin_longitude";
        String GOOD_LATITUDE = "t_good_latitude";
        String GOOD_LONGITUDE = "t_good_longitude";
        String APP_NAME = "t_user_app_name";
        String GOOGLE_MAP_KEY = "google_map_key";
        String OBVALIN_LOCATION_MODE = "t_obvalin_location_mode";
        String UNIQUE_USER_ID = "t_unique_user_id";
        String SESSION_ID = "t_session_id";
        String APP_MODE = "t_obvalin_app_mode";
        String TRACKING_DATA = "t_tracking_data";
        String LAST_LOCATION_UPDATE_TIMESTAMP = "t_last_location_update_timestamp";
        String LOCATION_DETAILS = "location_details";
        String TRACKER_OPTION = "tracker_option";
    }
}

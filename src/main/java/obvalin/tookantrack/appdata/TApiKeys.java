/*
 * Gathers request parameter names as string constants. Because they sit in an interface, each one
 * is implicitly public, static and final, so any class can read them or implement the interface
 * without creating an instance.
 */
package obvalin.tookantrack.appdata;

public interface TApiKeys {
    String REQ_API_KEY = "api_key";
    String REQ_FLEET_ID = "fleet_id";
    String REQ_USER_ID = "user_id";
    String REQ_LNG = "lng";
    String REQ_LAT = "lat";
    String REQ_SIGNATURE = "signature";
    String REQ_REQUEST_TYPE = "request_type";
    String REQ_CHANNEL = "channel";
    String REQ_FLEET_TRACKING = "fleet_tracking";
    String REQ_CLIENT_ID = "client_id";
    String REQ_UNIQUE_USER_ID = "unique_user_id";
    String REQ_JOB_ID = "job_id";
    String REQ_SENSOR = "sensor";
    String REQ_MODE = "mode";
    String REQ_APP_ID = "app_id";
    String REQ_APP_CODE = "app_code";
    String REQ_KEY = "key";
    String REQ_ORIGIN = "origin";
    String REQ_WAYPOINTS = "waypoints";
    String REQ_DESTINATION = "destination";
    String REQ_ALTERNATIVES = "alternatives";
    String REQ_OPTIONS = "options";
    String REQ_SHARED_SECRET = "shared_secret";
    /**
     * This one alone lacks the REQ_ prefix, though its value is a parameter name like the rest.
     */
    String ACCESS_TOKEN = "access_token";
    String REQ_SESSION_ID = "session_id";
}

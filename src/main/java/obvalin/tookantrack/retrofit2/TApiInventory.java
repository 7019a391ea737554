/*
 * Endpoint paths used by the TApiInterface annotations. Only the Google directions path is
 * absolute from the host root.
 */
package obvalin.tookantrack.retrofit2;

public interface TApiInventory {
    String GOOGLE_DIRECTION_API = "/maps/api/directions/json";
    String JUNGLE_MAPS_DIRECTION_API = "directions";
    String CREATE_USER_TRACKING_SESSION = "create_sdk_tracking_session";
    String TRACK_AGENT = "sdk_track_agent";
    String START_SHARING = "start_sharing";
    String STOP_SHARING = "stop_sharing";
}

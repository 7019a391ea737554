package obvalin.tookantrack.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Payload of sdk_track_agent: the session to subscribe to and the agent's last known position.
 */
public class TrackAgentData {

    @SerializedName("session_id")
    @Expose
    private String sessionId;
    @SerializedName("latitude")
    @Expose
    private String latitude;
    @SerializedName("longitude")
    @Expose
    private String longitude;

    public String getSessionId() {
        return sessionId;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}

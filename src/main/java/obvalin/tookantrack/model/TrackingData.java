/*
 * Gson model for the tracking payload: a session id read from "session_id" and job details read
 * from "jobs_data", each null when its key is missing.
 */
package obvalin.tookantrack.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TrackingData {

    @SerializedName("session_id")
    @Expose
    private String sessionId;
    @SerializedName("jobs_data")
    @Expose
    private JobsData jobs_data;

    /**
     * @return The sessionId
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * @return The jobs_data
     */
    public JobsData getJobsData() {
        return jobs_data;
    }
}

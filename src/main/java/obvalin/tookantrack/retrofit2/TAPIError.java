package obvalin.tookantrack.retrofit2;

import com.google.gson.annotations.SerializedName;

/**
 * Error reported to failure callbacks. Gson reads it from an error body of the form
 * {"status": 400, "message": "..."}.
 */
public class TAPIError {
    /**
     * The JSON key status maps to statusCode, while message keeps its name.
     */
    @SerializedName("status")
    private int statusCode;
    @SerializedName("message")
    private String message;

    public TAPIError(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}

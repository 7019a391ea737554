/*
 * Gson response wrapper that adds, to the fields of TBaseModel, the tracking payload found under
 * the JSON key "data"; the payload stays null when that key is absent.
 */
package obvalin.tookantrack.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TData extends TBaseModel {

    @SerializedName("data")
    @Expose
    private TrackingData data;

    public TrackingData getData() {
        return data;
    }

    public void setData(TrackingData data) {
        this.data = data;
    }

}

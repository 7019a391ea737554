/*
 * Carries the app_id and app_code strings across Android Parcels. The Parcel constructor must read
 * them in the same order that writeToParcel writes them, and the getters return them as they were
 * read.
 */
package obvalin.tookantrack.model;

import android.os.Parcel;
import android.os.Parcelable;

public class HereMap implements Parcelable {
    public static final Creator<HereMap> CREATOR = new Creator<HereMap>() {
        @Override
        public HereMap createFromParcel(Parcel in) {
            return new HereMap(in);
        }

        @Override
        public HereMap[] newArray(int size) {
            return new HereMap[size];
        }
    };
    private String app_id;
    private String app_code;

    /**
     * Instances outside the package and subclasses come only from CREATOR reading a Parcel.
     */
    protected HereMap(Parcel in) {
        app_id = in.readString();
        app_code = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(app_id);
        dest.writeString(app_code);
    }

    public String getAppId() {
        return app_id;
    }

    public String getAppCode() {
        return app_code;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

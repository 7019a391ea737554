/*
 * Carries a single access_token string across Android Parcels. The Parcel constructor reads back
 * the one string that writeToParcel writes, and getAccessToken returns it unchanged.
 */
package obvalin.tookantrack.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MapBox implements Parcelable {
    public static final Creator<MapBox> CREATOR = new Creator<MapBox>() {
        @Override
        public MapBox createFromParcel(Parcel in) {
            return new MapBox(in);
        }

        @Override
        public MapBox[] newArray(int size) {
            return new MapBox[size];
        }
    };
    private String access_token;

    /**
     * Instances outside the package and subclasses come only from CREATOR reading a Parcel.
     */
    protected MapBox(Parcel in) {
        access_token = in.readString();
    }

    public String getAccessToken() {
        return access_token;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(access_token);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

/*
 * Carries the points string of a route overview across Android Parcels. RouteModel.getPolylines
 * passes this string to MapUtils.decodeDirectionsPolyline to get coordinates.
 */
package obvalin.tookantrack.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * getPoints returns the string exactly as read or set.
 */
public class OverviewPolyline implements Parcelable {
    public static final Creator<OverviewPolyline> CREATOR = new Creator<OverviewPolyline>() {
        @Override
        public OverviewPolyline createFromParcel(Parcel in) {
            return new OverviewPolyline(in);
        }

        @Override
        public OverviewPolyline[] newArray(int size) {
            return new OverviewPolyline[size];
        }
    };
    private String points;

    protected OverviewPolyline(Parcel in) {
        points = in.readString();
    }

    public String getPoints() {
        return points;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(points);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

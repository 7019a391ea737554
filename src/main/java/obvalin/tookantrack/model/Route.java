/*
 * Holds a route's list of Leg objects and its OverviewPolyline, and carries both across Android
 * Parcels. The legs are written with writeTypedList and read back with
 * createTypedArrayList(Leg.CREATOR), so these two calls must stay paired. On both sides the legs
 * come before the polyline.
 */
package obvalin.tookantrack.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Route implements Parcelable {
    public static final Creator<Route> CREATOR = new Creator<Route>() {
        @Override
        public Route createFromParcel(Parcel in) {
            return new Route(in);
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    };
    private ArrayList<Leg> legs;
    private OverviewPolyline overview_polyline;

    protected Route(Parcel in) {
        legs = in.createTypedArrayList(Leg.CREATOR);
        overview_polyline = in.readParcelable(OverviewPolyline.class.getClassLoader());
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it change this route.
     */
    public ArrayList<Leg> getLeg() {
        return legs;
    }

    public OverviewPolyline getOverview_polyline() {
        return overview_polyline;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(legs);
        dest.writeParcelable(overview_polyline, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

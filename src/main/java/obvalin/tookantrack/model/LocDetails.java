/*
 * Holds one location sample: coordinates, time, accuracy, altitude, speed, three flag ints,
 * battery level and bearing. It carries the sample across Android Parcels. The Parcel constructor
 * reads all eleven fields in exactly the order and with the types that writeToParcel writes them,
 * so a new field needs the same position on both sides.
 */
package obvalin.tookantrack.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class LocDetails implements Parcelable {
    public static final Creator<LocDetails> CREATOR = new Creator<LocDetails>() {
        @Override
        public LocDetails createFromParcel(Parcel in) {
            return new LocDetails(in);
        }

        @Override
        public LocDetails[] newArray(int size) {
            return new LocDetails[size];
        }
    };
    private double lat;
    private double lng;
    private long tm_stmp;
    private int acc;
    private int alt;
    private int spd;
    private int mock;
    private int gps;
    private int net;
    private int bat_lvl;
    private float bearing;

    /**
     * Sets only the coordinates. Every other field stays 0, so getTime returns 0 and isMock, isGps
     * and isNet return false.
     */
    public LocDetails(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    protected LocDetails(Parcel in) {
        lat = in.readDouble();
        lng = in.readDouble();
        tm_stmp = in.readLong();
        acc = in.readInt();
        alt = in.readInt();
        spd = in.readInt();
        mock = in.readInt();
        gps = in.readInt();
        net = in.readInt();
        bat_lvl = in.readInt();
        bearing = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeLong(tm_stmp);
        dest.writeInt(acc);
        dest.writeInt(alt);
        dest.writeInt(spd);
        dest.writeInt(mock);
        dest.writeInt(gps);
        dest.writeInt(net);
        dest.writeInt(bat_lvl);
        dest.writeFloat(bearing);
    }

    public double getLat() {
        return lat;
    }

    /**
     * Builds a new LatLng from lat and lng on every call.
     */
    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    public double getLng() {
        return lng;
    }

    public long getTime() {
        return tm_stmp;
    }

    public int getAccuracy() {
        return acc;
    }

    public int getAltitude() {
        return alt;
    }

    public int getSpeed() {
        return spd;
    }

    /**
     * Only the value 1 counts as true, so 0, 2 or -1 all give false. isGps and isNet follow the
     * same rule.
     */
    public boolean isMock() {
        return mock == 1;
    }

    public boolean isGps() {
        return gps == 1;
    }

    public boolean isNet() {
        return net == 1;
    }

    public int getBatLevel() {
        return bat_lvl;
    }

    public float getBearing() {
        return bearing;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

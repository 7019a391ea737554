/*
 * Groups an int type with GoogleMap, HereMap and MapBox settings and carries them across Android
 * Parcels. The nested objects are written with writeParcelable and read back with readParcelable
 * using each class's own class loader. The order on both sides is type, GoogleMap, HereMap, then
 * MapBox.
 */
package obvalin.tookantrack.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MapConfig implements Parcelable {
    public static final Creator<MapConfig> CREATOR = new Creator<MapConfig>() {
        @Override
        public MapConfig createFromParcel(Parcel in) {
            return new MapConfig(in);
        }

        @Override
        public MapConfig[] newArray(int size) {
            return new MapConfig[size];
        }
    };
    private int type;
    private GoogleMap googleMap;
    private HereMap hereMap;
    private MapBox mapBox;

    protected MapConfig(Parcel in) {
        type = in.readInt();
        // A member that was null when written is read back as null, so each getter may return
        // null.
        googleMap = in.readParcelable(GoogleMap.class.getClassLoader());
        hereMap = in.readParcelable(HereMap.class.getClassLoader());
        mapBox = in.readParcelable(MapBox.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeParcelable(googleMap, flags);
        dest.writeParcelable(hereMap, flags);
        dest.writeParcelable(mapBox, flags);
    }

    public int getType() {
        return type;
    }

    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    public HereMap getHereMap() {
        return hereMap;
    }

    public MapBox getMapBox() {
        return mapBox;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

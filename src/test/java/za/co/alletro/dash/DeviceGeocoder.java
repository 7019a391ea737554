package za.co.alletro.dash;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The device's geocoding service, the host's part: Robolectric's own Geocoder shadow keeps its
 * answer per Geocoder, so a Geocoder the app makes itself knows no address. The test tells the
 * device which addresses exist (know); getFromLocation answers those within 1 km of the asked
 * point, nearest first. A test class uses it with @Config(shadows = DeviceGeocoder.class).
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    private static final float RANGE_METRES = 1000;
    private static final List<Address> known = new ArrayList<>();

    public static void know(Address address) {
        known.add(address);
    }

    @Resetter
    public static void reset() {
        known.clear();
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> near = new ArrayList<>();
        for (Address address : known) {
            // The 1 km bound is inclusive.
            if (metres(address, latitude, longitude) <= RANGE_METRES) near.add(address);
        }
        near.sort(Comparator.comparingDouble(address -> metres(address, latitude, longitude)));
        // A maxResults of 0 gives an empty list. The result is a view of a list built fresh on
        // each call.
        return near.subList(0, Math.min(maxResults, near.size()));
    }

    private static float metres(Address address, double latitude, double longitude) {
        float[] result = new float[1];
        // The first element is the distance in metres; the bearings would need a longer array.
        Location.distanceBetween(address.getLatitude(), address.getLongitude(), latitude, longitude, result);
        return result[0];
    }
}

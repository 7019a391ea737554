package obvalin.tookantrack.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapUtils {

    /**
     * Decodes an encoded polyline (the format of the Directions overview_polyline): each value is
     * a zigzag-encoded delta in 1e-5 degrees, written in 5-bit chunks offset by 63, latitude then
     * longitude. An empty or null string gives an empty list.
     */
    public static List<LatLng> decodeDirectionsPolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        // An empty string skips the loop and also yields an empty list.
        if (encoded == null) return points;
        int index = 0, length = encoded.length();
        int lat = 0, lng = 0;
        // Each pass reads one latitude and one longitude chunk. A truncated string throws
        // StringIndexOutOfBoundsException.
        while (index < length) {
            int result = 0, shift = 0, b;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // Zigzag decoding: result 2 gives +1 and result 3 gives -2. The value is a delta added
            // to the running latitude.
            lat += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

            result = 0;
            shift = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

            // Example: an accumulated 3850000 becomes 38.5 degrees.
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }
}

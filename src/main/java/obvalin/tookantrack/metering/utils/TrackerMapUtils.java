/*
 * Forwards polyline decoding unchanged to MapUtils, so a null string gives an empty list and each
 * point is in degrees.
 */
package obvalin.tookantrack.metering.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import obvalin.tookantrack.utils.MapUtils;

public class TrackerMapUtils {

    /**
     * Same decoder as MapUtils.decodeDirectionsPolyline.
     */
    public static List<LatLng> decodeDirectionsPolyline(String encoded) {
        return MapUtils.decodeDirectionsPolyline(encoded);
    }
}

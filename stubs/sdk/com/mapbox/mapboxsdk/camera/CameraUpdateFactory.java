// Stand-in for the Mapbox Maps SDK's CameraUpdateFactory (com.mapbox.mapboxsdk.camera): updates that
// move the camera to a position, or to the centre of bounds at the current zoom.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return map -> position;
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Ignores the padding and keeps the current zoom; the SDK changes the zoom to fit the
        // bounds.
        return map -> new CameraPosition(bounds.getCenter(), map.getCameraPosition().zoom);
    }

    public interface CameraUpdate {
        CameraPosition getCameraPosition(MapboxMap map);
    }
}

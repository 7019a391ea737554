// Stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms.maps, play-services-maps):
// updates that move the camera to a position, or to the centre of bounds at the current zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return current -> position;
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Maps fits the bounds within the padding; this keeps the zoom.
        return current -> new CameraPosition(bounds.getCenter(), current.zoom, 0, 0);
    }
}

// Stand-in for the Mapbox Maps SDK's MarkerOptions (com.mapbox.mapboxsdk.annotations).
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerOptions {
    LatLng position;
    String title;
    IconFactory.Icon icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /**
     * The stub Marker never copies this title, unlike the SDK's marker.
     */
    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(IconFactory.Icon icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}

// Stand-in for the Mapbox Maps SDK's Marker (com.mapbox.mapboxsdk.annotations): a marker on the map.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker {
    private LatLng position;
    private IconFactory.Icon icon;

    public Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(IconFactory.Icon icon) {
        this.icon = icon;
    }
}

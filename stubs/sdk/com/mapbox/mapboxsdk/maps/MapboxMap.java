// Stand-in for the Mapbox Maps SDK's MapboxMap (com.mapbox.mapboxsdk.maps): keeps the markers, lines,
// style and camera the caller sets, in place of the native renderer that can't load on this host.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory.CameraUpdate;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition.Builder().build();
    private String styleUri;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only the URI is kept; nothing is loaded or drawn, unlike the SDK, which loads the style.
     */
    public void setStyle(Style.Builder style) {
        styleUri = style.uri;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition(this);
    }

    /**
     * Both animateCamera forms jump at once and ignore any duration, unlike the SDK, which eases
     * the camera over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        moveCamera(update);
    }

    public static final class UiSettings {
        private boolean compassEnabled = true;
        private int attributionGravity;

        public void setCompassEnabled(boolean compassEnabled) {
            this.compassEnabled = compassEnabled;
        }

        public void setAttributionGravity(int gravity) {
            attributionGravity = gravity;
        }
    }
}

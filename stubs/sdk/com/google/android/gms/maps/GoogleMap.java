// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps, play-services-maps): keeps the
// markers, lines, style, padding and camera the caller sets, in place of Play services' renderer that
// can't run on this host. getMarkers() and getPolylines() show a test what is on the map.
package com.google.android.gms.maps;

import android.graphics.Rect;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final Rect padding = new Rect();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private MapStyleOptions style;

    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        // Always true; Maps returns false when the style fails to parse.
        return true;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding.set(left, top, right, bottom);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.from(cameraPosition);
    }

    public void animateCamera(CameraUpdate update) {
        // Moves at once, where Maps animates over time.
        moveCamera(update);
    }

    /** The camera's target is at the centre of the view less its padding. */
    public Projection getProjection() {
        return new Projection(cameraPosition, view.getResources().getDisplayMetrics().density,
                (padding.left + view.getWidth() - padding.right) / 2, (padding.top + view.getHeight() - padding.bottom) / 2);
    }
}

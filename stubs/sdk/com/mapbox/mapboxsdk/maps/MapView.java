// Stand-in for the Mapbox Maps SDK's MapView (com.mapbox.mapboxsdk.maps): a plain view whose map (a
// MapboxMap keeping what is drawn) is made on onCreate and handed to getMapAsync callers, in place of
// the native renderer that can't load on this host.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private MapboxMap map;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new MapboxMap();
        for (OnMapReadyCallback callback : waiting) post(() -> callback.onMapReady(map));
        waiting.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) waiting.add(callback);
        else post(() -> callback.onMapReady(map));
    }

    /**
     * These lifecycle calls do nothing here; the SDK's MapView drives its renderer through them.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        map = null;
        waiting.clear();
    }
}

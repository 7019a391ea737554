// Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps, play-services-maps): a
// fragment whose view is a plain FrameLayout; its map (a GoogleMap keeping what is drawn) is made with
// the view and handed to getMapAsync callers, in place of Play services' renderer that can't run here.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map = new GoogleMap(view);
        for (OnMapReadyCallback callback : waiting) main.post(() -> callback.onMapReady(map));
        waiting.clear();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // No main-thread check here; Maps throws when called off the main thread.
        GoogleMap ready = map;
        if (ready == null) waiting.add(callback);
        else main.post(() -> callback.onMapReady(ready));
    }
}

// Stand-in for the Mapbox Maps SDK's entry point (com.mapbox.mapboxsdk.Mapbox): keeps the access token.
// The real SDK's native renderer can't load on this host.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox instance;
    private final String accessToken;

    private Mapbox(String accessToken) {
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null || !String.valueOf(accessToken).equals(String.valueOf(instance.accessToken))) instance = new Mapbox(accessToken);
        return instance;
    }
}

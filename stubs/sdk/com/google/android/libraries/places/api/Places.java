// Stand-in for the Google Places SDK for Android: gives the client that answers from the seeded
// address list (stubs/places/addresses.json).
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.model.SeededPlaces;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.api.net.SeededPlacesClient;

public final class Places {

    private Places() {
    }

    public static PlacesClient createClient(Context context) {
        // Unlike the SDK, works without Places.initialize.
        return new SeededPlacesClient(SeededPlaces.get());
    }
}

// Stand-in for the Google Places SDK for Android: ties autocomplete requests and the fetch of the
// chosen place into one session.
package com.google.android.libraries.places.api.model;

import java.util.UUID;

public final class AutocompleteSessionToken {

    private final String id = UUID.randomUUID().toString();

    private AutocompleteSessionToken() {
    }

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken();
    }

    @Override
    public String toString() {
        return "AutocompleteSessionToken(" + id + ")";
    }
}

// Stand-in for the Google Places SDK for Android: the PlacesClient that answers from the seeded
// address list.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.SeededPlaces;

public final class SeededPlacesClient implements PlacesClient {

    private static final int MAX_PREDICTIONS = 5;

    private final SeededPlaces places;

    public SeededPlacesClient(SeededPlaces places) {
        this.places = places;
    }

    @Override
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        // The answer is a task that is already complete, with no network call, and the request's
        // session token is never read.
        String query = request.getQuery() == null ? "" : request.getQuery();
        return Tasks.forResult(new FindAutocompletePredictionsResponse(places.predict(query, MAX_PREDICTIONS)));
    }

    @Override
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        Place place = places.find(request.getPlaceId(), request.getPlaceFields());
        if (place == null) {
            return Tasks.forException(new ApiException(
                    new Status(CommonStatusCodes.ERROR, "NOT_FOUND: no place has the id '" + request.getPlaceId() + "'")));
        }
        return Tasks.forResult(new FetchPlaceResponse(place));
    }
}

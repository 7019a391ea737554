// Stand-in for the Google Places SDK for Android: the seeded address list the stand-in client
// answers from, read from the classpath resource places/addresses.json (stubs/places/).
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class SeededPlaces {

    private static final String RESOURCE = "places/addresses.json";
    private static SeededPlaces instance;

    private static final class Seed {
        String id;
        String name;
        String address;
        double lat;
        double lng;
        List<SeedComponent> components;
    }

    private static final class SeedComponent {
        String name;
        List<String> types;
    }

    private static final class SeedFile {
        List<Seed> places;
    }

    private final List<Seed> seeds;

    private SeededPlaces(List<Seed> seeds) {
        this.seeds = seeds;
    }

    public static synchronized SeededPlaces get() {
        if (instance == null) {
            try (InputStream in = SeededPlaces.class.getClassLoader().getResourceAsStream(RESOURCE)) {
                if (in == null) {
                    throw new IllegalStateException("The seeded address list " + RESOURCE + " is not on the classpath");
                }
                instance = new SeededPlaces(new Gson().fromJson(
                        new InputStreamReader(in, StandardCharsets.UTF_8), SeedFile.class).places);
            } catch (IOException e) {
                throw new IllegalStateException("The seeded address list " + RESOURCE + " can't be read", e);
            }
        }
        return instance;
    }

    /** Places whose name and address hold every typed word at the start of one of their words. */
    public List<AutocompletePrediction> predict(String query, int max) {
        // Predictions are found locally, by matching words against the seeded list in file order
        // and keeping the first max matches, unlike the SDK, whose predictions come from the
        // Places service and are ranked there.
        List<AutocompletePrediction> predictions = new ArrayList<>();
        List<String> words = words(query);
        if (words.isEmpty()) {
            return predictions;
        }
        for (Seed seed : seeds) {
            String text = fullText(seed);
            String lower = text.toLowerCase();
            boolean all = true;
            for (String word : words) {
                all &= wordStart(lower, word) >= 0;
            }
            if (all && predictions.size() < max) {
                predictions.add(new AutocompletePrediction(seed.id, text, query));
            }
        }
        return predictions;
    }

    /** The place with the given id holding the asked fields, or null. */
    public Place find(String placeId, List<Place.Field> fields) {
        for (Seed seed : seeds) {
            if (seed.id.equals(placeId)) {
                List<AddressComponent> components = new ArrayList<>();
                for (SeedComponent component : seed.components) {
                    components.add(new AddressComponent(component.name, component.types));
                }
                return new Place(
                        fields.contains(Place.Field.ID) ? seed.id : null,
                        fields.contains(Place.Field.NAME) ? seed.name : null,
                        fields.contains(Place.Field.ADDRESS) ? seed.address : null,
                        fields.contains(Place.Field.LAT_LNG) ? new LatLng(seed.lat, seed.lng) : null,
                        fields.contains(Place.Field.ADDRESS_COMPONENTS) ? new AddressComponents(components) : null);
            }
        }
        return null;
    }

    private static String fullText(Seed seed) {
        return seed.address.startsWith(seed.name) ? seed.address : seed.name + ", " + seed.address;
    }

    static List<String> words(String query) {
        List<String> words = new ArrayList<>();
        for (String word : query.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /** Where a word of the (lower-case) text starts with the given word, or -1. */
    static int wordStart(String text, String word) {
        for (int at = text.indexOf(word); at >= 0; at = text.indexOf(word, at + 1)) {
            if (at == 0 || !Character.isLetterOrDigit(text.charAt(at - 1))) {
                return at;
            }
        }
        return -1;
    }
}

package obvalin.tookantrack.appdata;

import android.location.Location;

/**
 * Receives each usable fix of a TLocationFetcher, with the fetcher's priority value.
 */
public interface OnTrackerLocationChangedListener {
    /**
     * errorType carries the fetcher's priority value, not an error code.
     */
    void onLocationChanged(Location location, int errorType);
}

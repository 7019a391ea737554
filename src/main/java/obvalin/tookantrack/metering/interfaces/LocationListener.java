package obvalin.tookantrack.metering.interfaces;

import android.location.Location;

/**
 * Receives every fix the metering fetcher delivers, while set through
 * Trackio.startLocationListening.
 */
public interface LocationListener {
    /**
     * Called before any accuracy filtering, so inaccurate fixes arrive too.
     */
    void onLocationChanged(Location location);
}

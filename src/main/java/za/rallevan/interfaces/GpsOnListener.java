package za.rallevan.interfaces;

import android.location.Location;

/**
 * Implemented by the activity that uses GetCurrentLocation.
 */
public interface GpsOnListener {
    /**
     * false when the GPS provider is switched off.
     */
    void gpsStatus(boolean isGPSEnable);

    /**
     * 1 when the user has refused the location permission.
     */
    void gpsPermissionDenied(int permissionStatus);

    /**
     * Called on the main thread; with continuous updates on, it is called for every update.
     */
    void gpsLocationFetched(Location location);
}

package obvalin.tookantrack.callback;

/**
 * Called by TrackerFragment once its Google or Mapbox map is ready.
 */
public interface OnMapInitiateCallback {
    /**
     * Signals readiness only; the callback receives no map object.
     */
    void isMapInitiated();
}

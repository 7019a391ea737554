package obvalin.tookantrack.metering.datastructure;

/**
 * Time since the last good GPS fix, in minutes: under 2, 2 to 3.5, over 3.5, over 6. The ordinal
 * is what is stored under "SP_gps_state".
 */
public enum TGpsState {
    ZERO_TWO,
    TWO_LESS_FOUR,
    GREATER_FOUR,
    GREATER_SIX;

    /**
     * Equal to ordinal(), so reordering the constants changes the stored values.
     */
    public int getOrdinal() {
        return ordinal();
    }
}

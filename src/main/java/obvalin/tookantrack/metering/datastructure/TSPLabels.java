/*
 * Holds the string keys under which tracking, location, GPS, distance and metering values are
 * stored and looked up, so the code that writes a value and the code that reads it must use the
 * same constant.
 */
package obvalin.tookantrack.metering.datastructure;

/*
*Constant to save data in SharePrefs 
**/
public class TSPLabels {
    public static final String TRACKING = "SP_tracking";
    public static final String LOCATION_LAT = "SP_location_lat";
    public static final String LOCATION_LNG = "SP_location_lng";
    public static final String LOCATION_TIME = "SP_location_time";
    public static final String GPS_STATE = "SP_gps_state";
    public static final String TOTAL_DISTANCE = "SP_total_distance";
    public static final String METER_START = "SP_meter_start";
    public static final String METERING_STATE = "SP_meteringstate";
    public static final String TOTAL_HAVERSINE_DISTANCE = "SP_total_haversine_distance";
    /**
     * Unlike the other keys, this one has no SP_ prefix.
     */
    public static final String GPS_GSM_DISTANCE_COUNT = "GpsGsmDistanceCount";
}

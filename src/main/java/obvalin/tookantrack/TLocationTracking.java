/*
 * Abstract tracker API with get, start and stop; it lazily creates a single TLocationTrackingImpl
 * and keeps the location mode as an int preference.
 */
package obvalin.tookantrack;

import android.content.Context;
import android.location.Location;

import obvalin.tookantrack.appdata.TConstants;
import obvalin.tookantrack.metering.utils.TrackerPrefs;

public abstract class TLocationTracking {
    abstract public Location getCurrentLocation(Context context);

    abstract public void startLocationTracking(Context context);

    abstract public void stopLocationTracking(Context context);


    private static TLocationTrackingImpl sInstance;

    /*
    * This method provide Instance of class
    * */
    public static TLocationTracking getInstance(Context context) {
        // Only the context from the first call builds the instance; later calls ignore their
        // context.
        if (sInstance == null) {
            sInstance = new TLocationTrackingImpl(context);
        }
        return sInstance;
    }

    public static TConstants.LocationMode getLocationMode(Context context) {
        // When no mode has been saved, 2 is used, and TConstants.LocationMode converts the stored
        // int.
        int value = TrackerPrefs.with(context).getInt("t_obvalin_location_mode", 2);
        return TConstants.LocationMode.getLocationMode(value);
    }

    public static void setLocationMode(Context context, int mode) {
        TrackerPrefs.with(context).save("t_obvalin_location_mode", mode);
    }


}

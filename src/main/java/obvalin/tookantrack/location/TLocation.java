/*
 * Holds one static TLocationFetcher and the listener it reports to. fetchLocation stops the
 * current fetcher and stores the new listener. It builds a fresh fetcher only when Trackio reports
 * location permission for the activity and GPS is enabled. When GPS is off, it asks Trackio to
 * show its accuracy dialog and builds nothing.
 */
package obvalin.tookantrack.location;

import android.app.Activity;

import obvalin.tookantrack.Trackio;
import obvalin.tookantrack.appdata.OnTrackerLocationChangedListener;
import obvalin.tookantrack.appdata.TConstants;

public  class TLocation {

  private static TLocationFetcher tLocationFetcher;
  private static OnTrackerLocationChangedListener onLocationChangedListener;

    public static void fetchLocation(Activity activity,OnTrackerLocationChangedListener onLocationChangeListener){
        // Stopping first removes the old fetcher's updates before the static listener is replaced.
        stopLocationFetcher();
        onLocationChangedListener = onLocationChangeListener;
        startLocationFetcher(activity);
    }

   private static void startLocationFetcher(Activity activity) {
        if(!Trackio.get().checkLocationPermissions(activity)) return;
        if(!Trackio.get().isGPSEnabled()) {
            Trackio.get().showImproveAccuracyDialog(activity);
            return;
        }
        // Each call builds a new fetcher (it connects itself) for this activity and listener.
        tLocationFetcher = new TLocationFetcher(activity,onLocationChangedListener,TConstants.TimeRange.LOCATION_FETCH_INTERVAL,TConstants.LocationPriority.BEST);

    }

    public static void stopLocationFetcher(){
        if(tLocationFetcher != null){
            tLocationFetcher.destroy();
        }
    }

}

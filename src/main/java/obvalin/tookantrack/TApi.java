/*
 * Starts and stops a server-side location-sharing session and records the points around it.
 * startTracking checks permission and GPS, then waits for one usable fix and passes it to
 * startSharing, which posts the key, user id and coordinates. On success, startSharing stores the
 * returned session id, restarts the shared tracker and records that fix as the session's first
 * point. stopTracking posts the stored session id; on success it clears the id, stops the tracker
 * and records a closing point, taken from the last good location or from a fresh fix. sendLocation
 * writes each point into the local path table and then hands the paths to the distance calculator.
 */
package obvalin.tookantrack;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import obvalin.tookantrack.appdata.OnTrackerLocationChangedListener;
import obvalin.tookantrack.appdata.TDependencies;
import obvalin.tookantrack.callback.onStartTrackingListener;
import obvalin.tookantrack.callback.onStopTrackingListener;
import obvalin.tookantrack.location.TLocation;
import obvalin.tookantrack.metering.TDatabaseMM;
import obvalin.tookantrack.metering.TGpsDistanceCalculator;
import obvalin.tookantrack.metering.TLocationUtils;
import obvalin.tookantrack.metering.utils.TrackerMeteringUtils;
import obvalin.tookantrack.model.TData;
import obvalin.tookantrack.retrofit2.TAPIError;
import obvalin.tookantrack.retrofit2.TCommonParams;
import obvalin.tookantrack.retrofit2.TResponseResolver;
import obvalin.tookantrack.retrofit2.TRestClient;
import obvalin.tookantrack.utils.TLog;
import obvalin.tookantrack.utils.TProgressDialog;

class TApi {
    /**
     * Filled lazily by startSharing from TLocationTracking.getInstance, which hands back one
     * shared instance; stopTracking calls getInstance directly instead of using this field.
     */
    private static TLocationTracking obvalinInstance;

    /**
     * Each failed check reports through onFailure and returns before onStart, so onStart fires
     * only once permission and GPS are confirmed; listener may be null at every call.
     */
    static void startTracking(final Activity context, final onStartTrackingListener listener) {
        if (!Trackio.get().checkLocationPermissions(context)) {
            if (listener != null)
                listener.onFailure(context.getString(R.string.tracker_please_grant_permission_location_text));
            return;
        }
        if (!Trackio.get().isGPSEnabled()) {
            // The improve-accuracy dialog is shown and the failure is still reported, so the
            // caller gets an answer either way.
            Trackio.get().showImproveAccuracyDialog(context);
            if (listener != null)
                listener.onFailure(context.getString(R.string.location_is_not_enabled));
            return;
        }
        if (listener != null)
            listener.onStart();
        // The callback may run several times; unusable fixes are ignored and the fetcher keeps
        // running, so after onStart the listener hears nothing more until a usable fix arrives.
        TLocation.fetchLocation(context, new OnTrackerLocationChangedListener() {
            @Override
            public void onLocationChanged(Location location, int errorType) {
                TLog.e("fetcher location", "location :" + location);
                // A fix is usable only if it is non-null and both coordinates are nonzero; for
                // example, (0.0, 77.2) is skipped because its latitude is zero.
                if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                    startSharing(context, location, listener);
                    TLocation.stopLocationFetcher();
                }
            }
        });
    }


    private static void startSharing(final Context context, final Location location, final onStartTrackingListener listener) {
        TCommonParams params = new TCommonParams
                .Builder()
                .add("api_key", TDependencies.getKey(context))
                .add("unique_user_id", TDependencies.getUserId(context))
                .add("lat", location.getLatitude())
                .add("lng", location.getLongitude()).build();


        TLog.e("create session request", "unique_user_id :" + TDependencies.getUserId(context) +
                "lat :" + TLocationUtils.LATITUDE + "lng :" + TLocationUtils.LONGITUDE);
        // The request is enqueued, so success or failure runs later, after startTracking has
        // already returned.
        TRestClient.getApiInterface(context).startSharing(params.getMap()).enqueue(new TResponseResolver<TData>(context, false, true) {
            @Override
            public void success(final TData data) {
                // The stored id is what stopTracking later sends as session_id, and it is reset to
                // null there.
                TDependencies.saveSessionId(context, data.getData().getSessionId());
                TProgressDialog.dismiss();
                if (listener != null)
                    listener.onSuccess();
                if (obvalinInstance == null) {
                    obvalinInstance = TLocationTracking.getInstance(context);
                }
                // Restart tracking for the new session
                obvalinInstance.stopLocationTracking(context);
                // Stopping first means a meter left running from an earlier session is stopped
                // before start is called again.
                obvalinInstance.startLocationTracking(context);
                // false marks the opening point of a session; both stop paths pass true for the
                // closing point.
                sendLocation(context, location, false);

            }

            @Override
            public void failure(TAPIError error) {
                TProgressDialog.dismiss();
                if (listener != null)
                    listener.onFailure(error.getMessage());
            }
        });


    }

    /**
     * With no session running, the stop counts as already done: onSuccess fires and no request is
     * sent.
     */
    static void stopTracking(final Activity context, boolean showProgress, final onStopTrackingListener listener) {
        if (!TDependencies.isSessionRunning(context)) {
            if (listener != null)
                listener.onSuccess();
            return;

        }

        TCommonParams params = new TCommonParams
                .Builder()
                .add("api_key", TDependencies.getKey(context))
                .add("unique_user_id", TDependencies.getUserId(context))
                .add("session_id", TDependencies.getSessionId(context))
                .build();


        TLog.e("create session request", "unique_user_id :" + TDependencies.getUserId(context) +
                "lat :" + TLocationUtils.LATITUDE + "lng :" + TLocationUtils.LONGITUDE);
        // Unlike startSharing, the progress flag here comes from the caller.
        TRestClient.getApiInterface(context).stopSharing(params.getMap()).enqueue(new TResponseResolver<TData>(context, showProgress, true) {
            @Override
            public void success(final TData data) {
                // The session id is cleared before tracking stops, so a later stopTracking sees no
                // running session.
                TDependencies.saveSessionId(context, null);
                TLocationTracking.getInstance(context).stopLocationTracking(context);

                //get last good location
                Location location = TLocationUtils.getLastGoodLocation(context);
                // Same usable-fix rule as startTracking; the last good location is tried first to
                // avoid waiting for a new fix.
                if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {

                    // On this path onSuccess follows at once; on the fallback path it waits for a
                    // usable fix.
                    sendLocation(context, location, true);

                    if (listener != null)
                        listener.onSuccess();
                } else {
                    TLocation.fetchLocation(context, new OnTrackerLocationChangedListener() {
                        @Override
                        public void onLocationChanged(Location location, int errorType) {
                            TLog.e("fetcher location", "location :" + location);
                            if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                                sendLocation(context, location, true);
                                TLocation.stopLocationFetcher();

                                if (listener != null)
                                    listener.onSuccess();
                            }
                        }
                    });
                }

            }

            @Override
            public void failure(TAPIError error) {
                // Nothing is cleared or stopped here, so the session id stays stored and a later
                // stopTracking sends it again.
                if (listener != null)
                    listener.onFailure(error.getMessage());
            }
        });


    }

    /**
     * Store the location as a path item and hand the paths to the distance calculator
     */
    private static void sendLocation(final Context context, Location location, boolean sendThreeHit) {
        // Latitude and longitude fill both coordinate pairs. Flags are stored as 1 or 0, and
        // missing accuracy or altitude as -1. Any exception is caught and printed, so callers
        // carry on and stopTracking still reports onSuccess.
        try {
            //insert this location to db.
            TDatabaseMM.getInstance(context).insertCurrentPathItem(
                    -1,
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getLatitude(),
                    location.getLongitude(),
                    0,
                    0,
                    0,
                    System.currentTimeMillis(),
                    TLocationUtils.isMockLocation(context, location) ? 1 : 0,
                    location.hasAccuracy() ? location.getAccuracy() : -1,
                    TLocationUtils.isGPSEnabled(context) ? 1 : 0,
                    0,
                    (location.hasAltitude()
                            ? location.getAltitude() : -1),
                    TrackerMeteringUtils.isDeviceOnline(context) ? 1 : 0,
                    TrackerMeteringUtils.getBatteryLevel(context));
            // Runs after the insert, so the newly written point is already in the table.
            TGpsDistanceCalculator.retrievePaths(context, sendThreeHit);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}

/*
 * Checks through the Play services settings client whether the device's location settings meet a
 * high-accuracy request, and asks the user to change them when they do not. The check runs
 * asynchronously: success only logs, and a resolvable failure shows the system dialog, whose
 * result comes back to the activity with request code 1. A failure that cannot be resolved here is
 * logged and shown as a toast.
 */
package obvalin.tookantrack.metering;

import android.app.Activity;
import android.content.IntentSender;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import obvalin.tookantrack.utils.TLog;

public class TLocationAccess {
    /**
     * Request code passed to startResolutionForResult; the activity's result callback receives
     * this value when the dialog closes.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;
    private static final String TAG = "TLocationAccess";

    /**
     * The request only describes the wanted settings, so no location updates start here, and the
     * method returns before the check completes.
     */
    public static void showImproveAccuracyDialog(Activity activity) {

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Intervals are in milliseconds: 30 seconds normally and 5 seconds at the fastest.
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        SettingsClient client = LocationServices.getSettingsClient(activity);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        // Both listeners are registered with the activity, so they are removed when it stops.
        task.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        // All location settings are satisfied.
                        TLog.i(TAG, "All location settings are satisfied.");
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        int statusCode = ((ApiException) e).getStatusCode();
                        // Only the two status codes below are handled; any other failure code is
                        // ignored.
                        switch (statusCode) {
                            case CommonStatusCodes.RESOLUTION_REQUIRED:
                                TLog.i(TAG, "Location settings are not satisfied. Attempting to upgrade location settings ");
                                try {
                                    // Show the dialog by calling startResolutionForResult().
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    rae.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException sie) {
                                    TLog.i(TAG, "PendingIntent unable to execute request.");
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings.";
                                TLog.e(TAG, errorMessage);
                                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }
}

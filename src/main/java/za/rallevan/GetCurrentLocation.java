package za.rallevan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistryOwner;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.Map;

import za.rallevan.interfaces.GpsOnListener;

/**
 * Fetches the device's position from the GPS provider for an activity that implements
 * GpsOnListener. It asks for the location permission itself and reports a refusal with
 * gpsPermissionDenied(1), GPS switched off with gpsStatus(false), and each fix with
 * gpsLocationFetched.
 */
public class GetCurrentLocation {
    /**
     * The registry keys results by this string, so no other registration on the activity may use
     * it.
     */
    private static final String PERMISSION_REQUEST_KEY = "za.rallevan.GetCurrentLocation";
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static final int PERMISSION_DENIED = 1;
    /**
     * At most one update a second (1000 ms). The 0 distance passed below means no minimum
     * movement.
     */
    private static final long MIN_UPDATE_TIME = 1000L;

    private final Activity activity;
    private final GpsOnListener gpsOnListener;
    private final LocationManager locationManager;
    private final ActivityResultLauncher<String[]> permissionLauncher;
    private LocationListener locationListener;
    private boolean continuous;

    /**
     * The activity must be a GpsOnListener and an AndroidX activity, whose result registry
     * delivers the permission answer. A later instance for the same activity takes over the
     * permission answer from an earlier one.
     */
    public GetCurrentLocation(Activity activity) {
        this.activity = activity;
        // Both casts throw ClassCastException at once if the activity lacks either interface.
        this.gpsOnListener = (GpsOnListener) activity;
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // register with an explicit key does not depend on the lifecycle, unlike
        // registerForActivityResult, which must run before STARTED.
        this.permissionLauncher = ((ActivityResultRegistryOwner) activity).getActivityResultRegistry()
                .register(PERMISSION_REQUEST_KEY, new ActivityResultContracts.RequestMultiplePermissions(),
                        new ActivityResultCallback<Map<String, Boolean>>() {
                            @Override
                            public void onActivityResult(Map<String, Boolean> result) {
                                // The result map is ignored and only fine location counts, so a
                                // grant of coarse location alone is reported as a denial.
                                if (hasLocationPermission()) {
                                    getCurrentLocation();
                                } else {
                                    // No new request is made after a refusal; the next
                                    // getCurrentLocation call asks again.
                                    gpsOnListener.gpsPermissionDenied(PERMISSION_DENIED);
                                }
                            }
                        });
    }

    /**
     * true keeps the updates coming; false stops them after the first fix.
     */
    public void getContinuousLocation(boolean continuous) {
        // Read on every update, so a change takes effect from the next one on.
        this.continuous = continuous;
    }

    /**
     * The permission is checked at runtime just below; the annotation only silences lint's static
     * check.
     */
    @SuppressLint("MissingPermission")
    public void getCurrentLocation() {
        if (!hasLocationPermission()) {
            permissionLauncher.launch(PERMISSIONS);
            return;
        }
        // GPS only: with just network location on, GPS is still reported as off.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gpsOnListener.gpsStatus(false);
            return;
        }
        // A repeated call replaces the running request instead of adding a second one.
        stopLocationUpdates();
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Stopped before the callback runs, so a new request started inside
                // gpsLocationFetched is not removed straight away.
                if (!continuous) {
                    stopLocationUpdates();
                }
                gpsOnListener.gpsLocationFetched(location);
            }
        };
        // Updates arrive on the main thread, whichever thread made this call.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_UPDATE_TIME, 0,
                locationListener, Looper.getMainLooper());
    }

    private void stopLocationUpdates() {
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
            // Set to null so a second stop does nothing.
            locationListener = null;
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}

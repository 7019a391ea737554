/*
 * Concrete tracker driven by a TMeter. Start runs the meter only when fine location permission is
 * granted, while stop always stops it. The current location is the last location kept by
 * TLocationUtils. The constructor also resets the "t_hit_in_progress" preference to false.
 */
package obvalin.tookantrack;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import obvalin.tookantrack.metering.TLocationUtils;
import obvalin.tookantrack.metering.TMeter;
import obvalin.tookantrack.metering.utils.TrackerPrefs;
import obvalin.tookantrack.utils.TLog;

/**
 * Internal Implementation class which defines how sdk works internally
 */
public class TLocationTrackingImpl extends TLocationTracking {
    /**
     * Built in the constructor; start and stop recreate it if it has become null.
     */
    TMeter meter;

    public TLocationTrackingImpl(Context context) {
        meter = new TMeter(context);
        // Resetting the flag whenever an instance is built keeps a true value saved earlier from
        // carrying over.
        TrackerPrefs.with(context).save("t_hit_in_progress", false);
    }

    /**
     * Check required permissions for sdk
     *
     * @param context caller's context
     * @return true if all permissions are allowed false otherwise
     */
    public static boolean arePermissionsEnabled(Context context) {
        int result;
        // No runtime permissions below Android M
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // check FINE location permission
        result = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        if (result != PackageManager.PERMISSION_GRANTED) {
            TLog.w("Location sdk error", "Please verify permissions. Have you enabled the required permissions ? ACCESS_FINE_LOCATION permission not granted.");
            return false;
        }

        return true;
    }

    @Override
    public void startLocationTracking(Context context) {
        // Without permission, start does nothing beyond the warning logged by
        // arePermissionsEnabled.
        if (arePermissionsEnabled(context)) {
            if (meter == null) {
                meter = new TMeter(context);
            }
            meter.start();
        }
    }

    @Override
    public void stopLocationTracking(Context context) {
        // Stop skips the permission check, so a running meter can be stopped even after permission
        // is revoked.
        if (meter == null) {
            meter = new TMeter(context);
        }
        meter.stop();
    }

    @Override
    public Location getCurrentLocation(Context context) {
        return TLocationUtils.getLastLocation(context);
    }

}

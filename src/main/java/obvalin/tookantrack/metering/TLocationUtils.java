/*
 * Static helpers for the tracker's location state. The latest coordinates live in two public
 * static doubles and are mirrored into TrackerPrefs as raw long bits, so init can restore them
 * after a process restart and getLastLocation and getLastLatLng can rebuild them. A separate
 * "good" pair is written by saveGoodLocation and read back by getLastGoodLocation. The class also
 * checks provider state and mock locations, checks Play services, reverse-geocodes a point and
 * requests the runtime location permissions.
 */
package obvalin.tookantrack.metering;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

import obvalin.tookantrack.R;
import obvalin.tookantrack.TLocationTracking;
import obvalin.tookantrack.appdata.TCodes;
import obvalin.tookantrack.appdata.TConfig;
import obvalin.tookantrack.appdata.TConstants;
import obvalin.tookantrack.metering.utils.TrackerPrefs;
import obvalin.tookantrack.utils.CommonUtils;
import obvalin.tookantrack.utils.TLog;

@SuppressWarnings("ALL")
public class TLocationUtils {
    /**
     * Request code passed to the Play services error dialog, so its result reaches the activity
     * under this code.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 1972;

    /**
     * Latest saved latitude, set by saveLocation or restored by init, and shared by every caller
     * in the process.
     */
    public static double LATITUDE;
    public static double LONGITUDE;

    public static String getLATITUDE(Context context) {
        // Outside FOREGROUND_MODE the result is an empty string whatever the cached value is; in
        // foreground mode a latitude of 12.5 gives "12.5".
        return TLocationTracking.getLocationMode(context) == TConstants.LocationMode.FOREGROUND_MODE ? Double.toString(LATITUDE) : "";
    }

    public static String getLONGITUDE(Context context) {
        return TLocationTracking.getLocationMode(context) == TConstants.LocationMode.FOREGROUND_MODE ? Double.toString(LONGITUDE) : "";
    }


    public static void init(Context context) {
        try {
            // Each coordinate is stored as the raw bit pattern of its double in a long preference;
            // the default 0 decodes to 0.0, so a fresh install restores (0.0, 0.0).
            long latitude = TrackerPrefs.with(context).getLong("t_obvalin_latitude", 0);
            long longitude = TrackerPrefs.with(context).getLong("t_obvalin_longitude", 0);
            LATITUDE = Double.longBitsToDouble(latitude);
            LONGITUDE = Double.longBitsToDouble(longitude);
        } catch (Exception e) {
            TrackerPrefs.with(context).remove("t_obvalin_latitude");
            TrackerPrefs.with(context).remove("t_obvalin_longitude");
            init(context);
        }
    }


    /**
     * A null location is ignored. Otherwise the static fields are updated first and then persisted
     * with doubleToRawLongBits, the inverse of the longBitsToDouble decoding used by init,
     * getLastLocation and getLastLatLng.
     */
    public static void saveLocation(Context context, Location location) {
        if (location == null) {
            return;
        }
        LATITUDE = location.getLatitude();
        LONGITUDE = location.getLongitude();

        TrackerPrefs.with(context).save("t_obvalin_latitude", Double.doubleToRawLongBits(LATITUDE));
        TrackerPrefs.with(context).save("t_obvalin_longitude", Double.doubleToRawLongBits(LONGITUDE));
    }

    /**
     * Writes under keys separate from saveLocation and leaves the static LATITUDE and LONGITUDE
     * untouched.
     */
    public static void saveGoodLocation(Context context, Location location)
    {
        if (location == null) {
            return;
        }

        TrackerPrefs.with(context).save("t_good_latitude", Double.doubleToRawLongBits(location.getLatitude()));
        TrackerPrefs.with(context).save("t_good_longitude", Double.doubleToRawLongBits(location.getLongitude()));
    }

    /**
     * Never returns null: with nothing saved it yields a "LAST_LOCATION" location at 0.0, 0.0.
     * Only latitude and longitude are set; time and accuracy stay at their defaults.
     */
    public static Location getLastGoodLocation(Context context)
    {
        long latitude = TrackerPrefs.with(context).getLong("t_good_latitude", 0);
        long longitude = TrackerPrefs.with(context).getLong("t_good_longitude", 0);
        double currentLatitude = Double.longBitsToDouble(latitude);
        double currentLongitude = Double.longBitsToDouble(longitude);
        Location location = new Location("LAST_LOCATION");
        location.setLatitude(currentLatitude);
        location.setLongitude(currentLongitude);
        return location;
    }

    /**
     * Evaluated only in release builds, so other builds always get false. From API 23 it uses the
     * per-location flag; below that it reads the global developer setting, where any value other
     * than "0" counts as mock. An exception is logged and leaves the result false.
     */
    public static boolean isMockLocation(Context context, Location location) {
        boolean isMock = false;

        if (TConfig.isRelease()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    isMock = location.isFromMockProvider();
                } else {
                    String mockLocation = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
                    isMock = !mockLocation.equals("0");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isMock;
    }

    /**
     * Any exception from the LocationManager is swallowed and reported as a disabled provider.
     */
    private static boolean isProviderEnabled(Context context, String provider) {
        boolean isProviderEnabled = false;
        LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            if (service.isProviderEnabled(provider))
                isProviderEnabled = true;
        } catch (Exception e) {

        }
        return isProviderEnabled;
    }

    public static boolean isGPSEnabled(Context context) {
        return isProviderEnabled(context, LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkEnabled(Context context) {
        return isProviderEnabled(context, LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Decodes the same stored pair as init, but returns it as a new Location without changing the
     * static fields.
     */
    public static Location getLastLocation(Context context) {
        long latitude = TrackerPrefs.with(context).getLong("t_obvalin_latitude", 0);
        long longitude = TrackerPrefs.with(context).getLong("t_obvalin_longitude", 0);
        double currentLatitude = Double.longBitsToDouble(latitude);
        double currentLongitude = Double.longBitsToDouble(longitude);
        Location location = new Location("LAST_LOCATION");
        location.setLatitude(currentLatitude);
        location.setLongitude(currentLongitude);
        return location;
    }

    /**
     * Builds a Location with provider "Location" and only latitude and longitude set.
     */
    public static Location toLocation(double Latitude, double Longitude)
    {
        Location location = new Location("Location");
        location.setLatitude(Latitude);
        location.setLongitude(Longitude);

        return location;
    }

    /**
     * A null LatLng yields null instead of a Location.
     */
    public static Location toLocation(LatLng latLng)
    {
        if(latLng == null)
            return null;

        return toLocation(latLng.latitude,latLng.longitude);
    }

    /**
     * Reads the same stored pair as getLastLocation and returns it as a maps LatLng, 0.0, 0.0 if
     * nothing was saved.
     */
    public static LatLng getLastLatLng(Context context) {
        long latitude = TrackerPrefs.with(context).getLong("t_obvalin_latitude", 0);
        long longitude = TrackerPrefs.with(context).getLong("t_obvalin_longitude", 0);
        double currentLatitude = Double.longBitsToDouble(latitude);
        double currentLongitude = Double.longBitsToDouble(longitude);
        return new LatLng(currentLatitude, currentLongitude);
    }

    /**
     * Asks the Geocoder for at most one result and joins its address lines, each followed by a
     * newline, so two lines A and B give "A\nB\n". A null result list leaves the empty string, as
     * does any exception in the try block, including get(0) on an empty list.
     */
    public static String getAddressFromLatLng(Context context, LatLng latLng) {
        String address = "";

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> listAddresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (null != listAddresses) {
                Address fetchedAddress = listAddresses.get(0);
                StringBuilder StrReturnedAddress = new StringBuilder();
                for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
                    StrReturnedAddress.append(fetchedAddress.getAddressLine(i)).append("\n");
                }
                address = StrReturnedAddress.toString();
                TLog.i("Address", "==" + address);
            } else {
                TLog.i("Else", "==" + address);
            }

        } catch (Exception e) {
            e.printStackTrace();
            TLog.i("Exception", "==" + address);
        }
        return address;
    }

    /**
     * From API 23 this always returns false; below it reads the same global setting as
     * isMockLocation, but without a try block around it.
     */
    public static boolean isMockLocationsEnabled(Context context) {
        boolean isMock = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String mockLocation = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
            isMock = !mockLocation.equals("0");
        }

        return isMock;
    }

    /**
     * Returns true only on SUCCESS. For a user-resolvable error it shows the fix-up dialog and
     * still returns false, so the caller has to check again after the dialog's result.
     */
    public static boolean isPlayServicesAvailable(Activity activity) {
        boolean isAvailable = false;

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
        } else {
            isAvailable = true;
        }

        return isAvailable;
    }

    /**
     * Requires both coarse and fine location. A true result means both were already granted;
     * otherwise a request has been issued and the answer arrives in the activity's permission
     * callback under TCodes.Permission.LOCATION.
     */
    public static boolean checkLocationPermissions(Activity activity) {
        boolean isAvailable = false;

        String[] permissions = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        // Check necessary Location permissions
        isAvailable = askUserToGrantPermission(activity, permissions,
                activity.getString(R.string.tracker_please_grant_permission_location_text),
                TCodes.Permission.LOCATION);

        return isAvailable;
    }

    // Requests the given permissions unless all of them are already granted
    public static boolean askUserToGrantPermission(Activity activity, final String[] permissions,
                                                   final String explanation, final int permissionsRequestCode) {
        boolean isGranted = false;

        TLog.e("TLocationUtils", "askUserToGrantPermission");

        // First check whether the permissions has been granted
        String permissionRequired = null;
        // Stops at the first permission not yet granted; only that one is checked for a rationale,
        // while the request below covers the whole array.
        for (String permission : permissions) {
            if (!CommonUtils.isPermissionGranted(activity, permission)) {
                permissionRequired = permission;
                break;
            }
        }

        if (permissionRequired == null) {
            isGranted = true;
        } else {
            // rationale should be shown: user has previously denied the permission
            boolean explanationRequired = ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, permissionRequired);
            TLog.e("TLocationUtils", "askUserToGrantPermission: explanationRequired(" + explanationRequired + "): " + permissionRequired);

            // Request the permission(s)
            ActivityCompat.requestPermissions(activity, permissions, permissionsRequestCode);
        }

        // False means a request is pending, not that the user refused.
        return isGranted;
    }
}

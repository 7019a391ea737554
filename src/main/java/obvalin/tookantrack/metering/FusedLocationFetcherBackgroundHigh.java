/*
 * Runs a high-accuracy fused location stream from any Context; an Activity is needed only for the
 * settings-resolution prompt. The constructor only stores the context and interval. A caller must
 * call connect to check settings and register updates, and destroy to remove them. Each non-null
 * fix is saved through TLocationUtils and, when TGpsDistanceCalculator.gpsLocationUpdate is set,
 * forwarded to that shared static listener. mRequestingLocationUpdates ties start and stop
 * together, so only registered updates are removed.
 */
package obvalin.tookantrack.metering;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.text.DateFormat;
import java.util.Date;

import obvalin.tookantrack.utils.TLog;

public class FusedLocationFetcherBackgroundHigh {
    private static final String TAG = FusedLocationFetcherBackgroundHigh.class.getSimpleName();


    /**
     * Set true only after requestLocationUpdates is issued; stopLocationUpdates uses it to decide
     * whether there is anything to remove.
     */
    private Boolean mRequestingLocationUpdates = false;
    private Context context;
    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private LocationCallback mLocationCallback;
    private Location mCurrentLocation;
    private String mLastUpdateTime;
    /**
     * Update interval in milliseconds as passed to LocationRequest.setInterval; half of it becomes
     * the fastest interval.
     */
    private long requestInterval;

    private static final int REQUEST_CHECK_SETTINGS = 1;

    /**
     * Nothing starts here; updates begin only when connect is called.
     */
    public FusedLocationFetcherBackgroundHigh(Context context, long requestInterval) {
        this.context = context;
        this.requestInterval = requestInterval;
        TLog.e(TAG, "FusedLocationFetcherBackgroundHigh: requestInterval = "+requestInterval);

    }

    /**
     * Removes the updates of an earlier call, then rebuilds all request state on every call and
     * does nothing when no location provider is enabled.
     */
    public void connect() {
        if(!isLocationEnabled(context)) return;
        TLog.e(TAG, "connect");
        // Has to come before init, because init replaces the client and clears the flag, which
        // would turn this removal into a no-op.
        stopLocationUpdates();
        init();
        createLocationCallback();
        // Built before the settings request, which wraps it.
        createLocationRequest();
        buildLocationSettingsRequest();
        startLocationUpdates();

    }

    /**
     * True when the GPS or network provider is enabled; an exception while reading the setting is
     * printed and treated as disabled.
     */
    public boolean isLocationEnabled(Context context) {
        TLog.e(TAG, "isLocationEnabled");
        try {
            ContentResolver contentResolver = context.getContentResolver();
            boolean gps_enabled = Settings.Secure.isLocationProviderEnabled(contentResolver, LocationManager.GPS_PROVIDER);
            boolean network_enabled = Settings.Secure.isLocationProviderEnabled(contentResolver, LocationManager.NETWORK_PROVIDER);
            return gps_enabled || network_enabled;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void destroy(){
        TLog.e(TAG, "destroy");
        stopLocationUpdates();
    }


    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // The newest fix in the result; the time is stamped whether or not the fix is
                // forwarded.
                mCurrentLocation = locationResult.getLastLocation();
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());

                // Unlike the activity fetcher, fixes at 0.0 latitude or longitude are accepted;
                // only null is skipped.
                if(mCurrentLocation != null){
                    TLocationUtils.saveLocation(context,mCurrentLocation);
                    // The listener is a static field on TGpsDistanceCalculator, so each fix
                    // reaches whichever listener is installed at that moment, or none if it is
                    // null.
                    if(TGpsDistanceCalculator.gpsLocationUpdate!=null)
                    TGpsDistanceCalculator.gpsLocationUpdate.onGPSLocationChanged(mCurrentLocation);
                }
            }
        };
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(requestInterval);
        // Integer division, so an interval of 3000 ms allows fixes as often as every 1500 ms.
        mLocationRequest.setFastestInterval(requestInterval/2);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void init() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        mSettingsClient = LocationServices.getSettingsClient(context);
        mLastUpdateTime = "";
        // A freshly obtained client has nothing registered, so the flag starts false again.
        mRequestingLocationUpdates = false;
    }

    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    private void startLocationUpdates() {
        // Updates are requested only once the asynchronous settings check succeeds.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest).addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        TLog.i(TAG, "All location settings are satisfied.");
                        // Needs at least one of fine or coarse location; with neither, it returns
                        // and nothing is registered.
                        if (ActivityCompat.checkSelfPermission(context.getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                ActivityCompat.checkSelfPermission(context.getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        // Callbacks run on Looper.myLooper(), the thread running this success
                        // listener, which is the main thread for listeners added without an
                        // executor.
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                        mRequestingLocationUpdates = true;
                    }
                })
        .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Only RESOLUTION_REQUIRED and SETTINGS_CHANGE_UNAVAILABLE are acted on; other
                // codes leave the fetcher idle.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        TLog.i(TAG, "Location settings are not satisfied. Attempting to upgrade " + "location settings ");
                        try {
                            ResolvableApiException rae = (ResolvableApiException) e;
                            // Resolution needs an Activity; with a service or application
                            // context it is skipped.
                            if (context instanceof Activity)
                                rae.startResolutionForResult((Activity) context,
                                        REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException sie) {
                            TLog.i(TAG, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        String errorMessage = "Location settings are inadequate, and cannot be " + "fixed here. Fix in Settings.";
                        TLog.e(TAG, errorMessage);
                        // Shows the message to the user and records that no updates are active.
                        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                        mRequestingLocationUpdates = false;
                        break;
                }
            }
        });
    }

    private void stopLocationUpdates() {
        // Returns early when no request was made, such as after a failed settings check or with no
        // permission.
        if (!mRequestingLocationUpdates) {
            TLog.d(TAG, "stopLocationUpdates: updates never requested, no-op.");
            return;
        }
        // Kept so the completion check can compare it with the current callback, which connect may
        // have replaced.
        final LocationCallback removedCallback = mLocationCallback;
        mFusedLocationClient.removeLocationUpdates(removedCallback).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Cleared once removal finishes, regardless of the task outcome, unless a newer
                // request has replaced the removed one meanwhile.
                if (removedCallback == mLocationCallback)
                    mRequestingLocationUpdates = false;
            }
        });
    }
}

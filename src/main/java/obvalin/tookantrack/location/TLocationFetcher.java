/*
 * Wraps the fused location provider for one activity. The constructor stores the listener,
 * interval and priority, then connects at once. connect gets a client, builds the callback and
 * request, and checks device location settings. Only after that check succeeds and a location
 * permission is granted does it register for updates. Each accepted fix is saved through
 * TLocationUtils and passed to the listener with the stored priority. mRequestingLocationUpdates
 * links the start and stop paths, so destroy removes only updates that were actually registered.
 */
package obvalin.tookantrack.location;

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

import obvalin.tookantrack.appdata.OnTrackerLocationChangedListener;
import obvalin.tookantrack.metering.TLocationUtils;
import obvalin.tookantrack.utils.TLog;

public class TLocationFetcher {
    private static final String TAG = TLocationFetcher.class.getSimpleName();


    /**
     * True only between a successful requestLocationUpdates call and the completion of its
     * removal; stopLocationUpdates uses it to skip removal when nothing is registered.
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
    private long requestInterval;
    /**
     * Not applied to the request, which always asks for high accuracy; it is only forwarded to the
     * listener with every fix.
     */
    private int priority;
    /**
     * Request code under which the settings-resolution result comes back to the activity.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;
    private OnTrackerLocationChangedListener onLocationChangeListener;

    public TLocationFetcher(Activity context, OnTrackerLocationChangedListener onLocationChangeListener, long requestInterval, int priority) {
        this.onLocationChangeListener = onLocationChangeListener;
        this.context = context;
        this.requestInterval = requestInterval;
        this.priority = priority;
        // Connecting here starts the settings check as soon as the object exists, so no separate
        // call is needed.
        connect();
    }

    /**
     * Each connect removes the updates of an earlier one, rebuilds the client, callback and
     * request, then checks settings before requesting updates. It does nothing when both GPS and
     * network providers are off.
     */
    public void connect() {
        if(!isLocationEnabled(context)) return;
        TLog.e(TAG, "connect");
        // Must run before init, which swaps in a new client and resets the flag to false; after
        // that the old callback could no longer be removed.
        stopLocationUpdates();
        init();
        createLocationCallback();
        // The request must exist before buildLocationSettingsRequest, which adds it to the
        // settings check.
        createLocationRequest();
        buildLocationSettingsRequest();
        startLocationUpdates();
    }

    /**
     * Returns true if either the GPS or the network provider is on; any exception while reading
     * the secure settings gives false.
     */
    public boolean isLocationEnabled(Context context) {
        TLog.e(TAG, "isLocationEnabled");
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            gps_enabled = Settings.Secure.isLocationProviderEnabled(contentResolver, LocationManager.GPS_PROVIDER);
            network_enabled = Settings.Secure.isLocationProviderEnabled(contentResolver, LocationManager.NETWORK_PROVIDER);
            TLog.e(TAG, "isLocationEnabled :: "+(gps_enabled || network_enabled));
            return gps_enabled || network_enabled;
        } catch (Exception e) {
            e.printStackTrace();
            TLog.e(TAG, "isLocationEnabledfalse");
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
                // getLastLocation is the newest fix in the batch; the time and location are
                // recorded even for fixes rejected below.
                mCurrentLocation = locationResult.getLastLocation();
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                // A null fix is dropped, and so is one with exactly 0.0 on either axis, e.g. (0.0,
                // 77.59) is neither saved nor reported.
                if(mCurrentLocation != null && mCurrentLocation.getLatitude()!=0.0 && mCurrentLocation.getLongitude()!=0.0){
                    TLocationUtils.saveLocation(context,mCurrentLocation);
                    // The constructor priority is passed through unchanged, whatever accuracy was
                    // actually requested.
                    onLocationChangeListener.onLocationChanged(mCurrentLocation,priority);
                }
            }
        };
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(requestInterval);
        // Integer division: an interval of 5000 ms gives a fastest interval of 2500 ms, and an
        // interval of 1 ms gives 0.
        mLocationRequest.setFastestInterval(requestInterval/2);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void init() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        mSettingsClient = LocationServices.getSettingsClient(context);
        mLastUpdateTime = "";
        // Reset here because a freshly obtained client has no registered updates yet.
        mRequestingLocationUpdates = false;
    }

    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    private void startLocationUpdates() {
        // The settings check is asynchronous; updates are requested only from its success
        // listener, so nothing is registered until it completes.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest).addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        TLog.i(TAG, "All location settings are satisfied.");
                        // Either fine or coarse permission is enough; with neither, it returns
                        // silently and the flag stays false.
                        if (ActivityCompat.checkSelfPermission(context.getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                ActivityCompat.checkSelfPermission(context.getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        // Looper.myLooper() is the looper of the thread running this listener,
                        // which for Play Services task listeners added without an executor is the
                        // main thread.
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                        mRequestingLocationUpdates = true;
                    }
                })
        .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // The status code selects the path; codes other than the two handled below are
                // ignored.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        TLog.i(TAG, "Location settings are not satisfied. Attempting to upgrade " + "location settings ");
                        try {
                            ResolvableApiException rae = (ResolvableApiException) e;
                            // The cast holds because the constructor only accepts an Activity; the
                            // user's choice comes back to that activity's onActivityResult under
                            // REQUEST_CHECK_SETTINGS.
                            rae.startResolutionForResult((Activity) context,
                                    REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException sie) {
                            TLog.i(TAG, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        String errorMessage = "Location settings are inadequate, and cannot be " + "fixed here. Fix in Settings.";
                        TLog.e(TAG, errorMessage);
                        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                        // Records that no updates are registered, so a later stop does nothing.
                        mRequestingLocationUpdates = false;
                        break;
                }
            }
        });
    }

    private void stopLocationUpdates() {
        // Skips removal when updates were never registered, for example after a failed settings
        // check or with no permission granted.
        if (!mRequestingLocationUpdates) {
            TLog.d(TAG, "stopLocationUpdates: updates never requested, no-op.");
            return;
        }
        // Captured so the completion check can tell whether connect has since installed a newer
        // callback.
        final LocationCallback removedCallback = mLocationCallback;
        mFusedLocationClient.removeLocationUpdates(removedCallback).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The flag is cleared only once removal completes, whether it succeeded or not, and
                // only if no newer request has replaced the removed one meanwhile.
                if (removedCallback == mLocationCallback)
                    mRequestingLocationUpdates = false;
            }
        });
    }
}

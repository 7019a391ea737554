package obvalin.tookantrack.metering;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import java.util.ArrayList;

import obvalin.tookantrack.TLocationTracking;
import obvalin.tookantrack.appdata.TKeys;
import obvalin.tookantrack.metering.datastructure.TCurrentPathItem;
import obvalin.tookantrack.metering.datastructure.TSPLabels;
import obvalin.tookantrack.metering.interfaces.LocationListener;
import obvalin.tookantrack.metering.utils.TrackerMeteringUtils;
import obvalin.tookantrack.metering.utils.TrackerPrefs;
import obvalin.tookantrack.utils.TLog;

/**
 * Driver-side metering. While started, it runs the background fetcher, adds the distance of
 * every good fix to the trip totals, stores each fix as a path row in TDatabaseMM and keeps the
 * CHECK_LOCATION alarm going so TMeteringAlarmReceiver can watch for missing fixes. The totals
 * are kept in TrackerPrefs under the TSPLabels keys, so a restarted process continues the trip.
 */
public class TGpsDistanceCalculator {
    private static final String TAG = "TGpsDistanceCalculator";
    /**
     * The action and the request code together identify the alarm's PendingIntent. Because start
     * and stop build the same one, cancel clears the alarm that start set.
     */
    private static final String CHECK_LOCATION = "com.mapmeter.CHECK_LOCATION";
    private static final int CHECK_LOCATION_PI_REQUEST_CODE = 111;
    /**
     * Fixes less accurate than this many metres are not counted.
     */
    private static final float MAX_ACCURACY = 100f;
    /**
     * Earth radius in metres; haversine results scale linearly with it.
     */
    private static final double EARTH_RADIUS = 6371009;

    /**
     * Wall-clock millis of the last good fix. It is static, so every instance shares it, and the
     * constructor overwrites it.
     */
    public static long lastGoodLocationTime;
    /**
     * The started instance, or null when metering is stopped.
     */
    public static TGpsDistanceCalculator gpsLocationUpdate;
    /**
     * Unlike gpsLocationUpdate, this stays set after stop, so a later getInstance returns the same
     * object with its current totals.
     */
    private static TGpsDistanceCalculator instance;
    private static LocationListener locationListener;

    private final Context context;
    private double totalDistance;
    private double totalHaversineDistance;
    private Location lastLocation;
    private FusedLocationFetcherBackgroundHigh fusedLocationFetcher;

    private TGpsDistanceCalculator(Context context, double totalDistance, long lastLocationTime, double totalHaversineDistance) {
        this.context = context.getApplicationContext();
        this.totalDistance = totalDistance;
        this.totalHaversineDistance = totalHaversineDistance;
        lastGoodLocationTime = lastLocationTime;
    }

    /**
     * The values are used only when the instance is first created.
     */
    public static synchronized TGpsDistanceCalculator getInstance(Context context, double totalDistance, long lastLocationTime, double totalHaversineDistance) {
        // Synchronized so two concurrent first calls cannot create two instances. Later calls
        // ignore their arguments.
        if (instance == null) {
            instance = new TGpsDistanceCalculator(context, totalDistance, lastLocationTime, totalHaversineDistance);
        }
        return instance;
    }

    // Doubles are stored as raw long bits, as TLocationUtils does for coordinates.
    public static double getTotalDistanceFromSP(Context context) {
        // A missing key reads as 0L, whose bits decode to 0.0, so an absent total gives zero
        // metres.
        return Double.longBitsToDouble(TrackerPrefs.with(context).getLong(TSPLabels.TOTAL_DISTANCE, 0));
    }

    public static double getTotalHaversineDistanceFromSP(Context context) {
        return Double.longBitsToDouble(TrackerPrefs.with(context).getLong(TSPLabels.TOTAL_HAVERSINE_DISTANCE, 0));
    }

    public static long getLastLocationTimeFromSP(Context context) {
        return TrackerPrefs.with(context).getLong(TSPLabels.LOCATION_TIME, 0);
    }

    /**
     * 0 means the next start begins a new trip from zero; start sets it to 1.
     */
    public static void saveTrackingToSP(Context context, int tracking) {
        TrackerPrefs.with(context).save(TSPLabels.TRACKING, tracking);
    }

    public static void saveLastLocationTimeToSP(Context context, long time) {
        TrackerPrefs.with(context).save(TSPLabels.LOCATION_TIME, time);
    }

    public static void startLocationListening(LocationListener listener) {
        locationListener = listener;
    }

    public static void stopLocationListening() {
        locationListener = null;
    }

    /**
     * Hands on the stored path rows not yet acknowledged: their displacements are added to the
     * total distance in TDatabaseMM and the rows are marked acknowledged. A call made while
     * another is in progress is skipped, except the final one of a session (sendThreeHit).
     */
    public static void retrievePaths(Context context, boolean sendThreeHit) {
        TrackerPrefs prefs = TrackerPrefs.with(context);
        // The flag lives in prefs, so it outlives the process. If the process dies mid-call, the
        // flag stays true and non-final calls skip until a sendThreeHit call runs and clears it.
        if (!sendThreeHit && prefs.getBoolean(TKeys.AppLocation.HIT_IN_PROGRESS, false)) {
            return;
        }
        prefs.save(TKeys.AppLocation.HIT_IN_PROGRESS, true);
        try {
            TDatabaseMM database = TDatabaseMM.getInstance(context);
            ArrayList<TCurrentPathItem> items = database.getCurrentPathItemsToUpload();
            ArrayList<Long> ids = new ArrayList<>();
            double distance = 0;
            for (TCurrentPathItem item : items) {
                ids.add(item.id);
                distance += item.disp;
            }
            // An empty batch writes nothing and leaves the stored total unchanged.
            if (!ids.isEmpty()) {
                // The sum uses disp, the haversine metres of each row, not the distanceTo total
                // kept in memory.
                database.updateTotalDistance(database.getTotalDistance() + distance);
                database.updateCurrentPathItemAcknowledgedForArray(ids, 1);
            }
            TLog.e(TAG, "retrievePaths: " + ids.size() + " rows, final = " + sendThreeHit);
        } finally {
            // Runs even when a database call throws, so a failure does not block the next call.
            prefs.save(TKeys.AppLocation.HIT_IN_PROGRESS, false);
        }
    }

    /**
     * Starts metering. A trip whose tracking value is 0 starts again from zero; otherwise the
     * restored totals are continued.
     */
    public void start() {
        // Tracking is saved as 1 and the zeroed state is written here. A process restarted after
        // this point continues the trip instead of resetting it again.
        if (TrackerPrefs.with(context).getInt(TSPLabels.TRACKING, 0) == 0) {
            totalDistance = 0;
            totalHaversineDistance = 0;
            lastLocation = null;
            // Restarts the good-fix clock at trip start, so the time since the last good fix is
            // not measured from an earlier trip.
            lastGoodLocationTime = System.currentTimeMillis();
            TDatabaseMM.getInstance(context).deleteTotalDistance();
            saveTrackingToSP(context, 1);
            saveState();
        }
        gpsLocationUpdate = this;
        startLocationFetcher();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The wakeup alarm fires in elapsed time, which wall-clock changes do not affect. The
        // first check comes one interval after start. Setting the same PendingIntent again
        // replaces the earlier alarm instead of adding one.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + TMeteringService.ALARM_REPEAT_INTERVAL,
                TMeteringService.ALARM_REPEAT_INTERVAL, getCheckLocationIntent());
        TLog.e(TAG, "start");
    }

    public void stop() {
        // Clears the static reference only if it points here, so stopping another instance leaves
        // it alone.
        if (gpsLocationUpdate == this) {
            gpsLocationUpdate = null;
        }
        stopLocationFetcher();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getCheckLocationIntent());
        // The tracking value is left unchanged, so the next start continues these totals unless 0
        // was saved first.
        saveState();
        TLog.e(TAG, "stop");
    }

    public void saveState() {
        TrackerPrefs prefs = TrackerPrefs.with(context);
        // Prefs hold longs, so the double is kept as its raw bits. For example, 1.5 is stored as
        // 0x3FF8000000000000.
        prefs.save(TSPLabels.TOTAL_DISTANCE, Double.doubleToRawLongBits(totalDistance));
        prefs.save(TSPLabels.TOTAL_HAVERSINE_DISTANCE, Double.doubleToRawLongBits(totalHaversineDistance));
        saveLastLocationTimeToSP(context, lastGoodLocationTime);
    }

    /**
     * Replaces the fetcher with a fresh one, for when fixes have stopped arriving.
     */
    public void refreshLocationFetchers(Context context) {
        TLog.e(TAG, "refreshLocationFetchers");
        // The old fetcher is destroyed before the new one connects, so two fetchers never deliver
        // fixes at once. The new one reads the current refresh frequency.
        stopLocationFetcher();
        startLocationFetcher();
    }

    /**
     * Every fix goes to the location listener. A good fix (non-zero position, accuracy within
     * MAX_ACCURACY) adds its distance from the previous good fix, is stored as a path row and
     * becomes the last good location.
     */
    public void onGPSLocationChanged(Location location) {
        // The listener also receives fixes that the filter below rejects.
        if (locationListener != null) {
            locationListener.onLocationChanged(location);
        }
        // A latitude or longitude of exactly 0 counts as no fix. A fix without an accuracy value
        // passes the accuracy test.
        if (location.getLatitude() == 0 || location.getLongitude() == 0
                || (location.hasAccuracy() && location.getAccuracy() > MAX_ACCURACY)) {
            return;
        }
        double displacement = 0;
        // On the first good fix, the row starts and ends at the same point, with displacement 0.
        Location source = lastLocation == null ? location : lastLocation;
        if (lastLocation != null) {
            // Two measures are kept: haversine on a sphere for disp and totalHaversineDistance,
            // and Location.distanceTo for totalDistance. The two totals can therefore differ
            // slightly.
            displacement = haversine(lastLocation.getLatitude(), lastLocation.getLongitude(), location.getLatitude(), location.getLongitude());
            totalHaversineDistance += displacement;
            totalDistance += lastLocation.distanceTo(location);
        }
        // -1 marks a missing accuracy or altitude; a missing speed is stored as 0.
        TDatabaseMM.getInstance(context).insertCurrentPathItem(
                -1,
                source.getLatitude(),
                source.getLongitude(),
                location.getLatitude(),
                location.getLongitude(),
                displacement,
                0,
                0,
                System.currentTimeMillis(),
                TLocationUtils.isMockLocation(context, location) ? 1 : 0,
                location.hasAccuracy() ? location.getAccuracy() : -1,
                TLocationUtils.isGPSEnabled(context) ? 1 : 0,
                location.hasSpeed() ? location.getSpeed() : 0,
                location.hasAltitude() ? location.getAltitude() : -1,
                TrackerMeteringUtils.isDeviceOnline(context) ? 1 : 0,
                TrackerMeteringUtils.getBatteryLevel(context));
        // Only good fixes become the reference point, so the gap left by rejected fixes is
        // measured from the last good one.
        lastLocation = location;
        lastGoodLocationTime = System.currentTimeMillis();
        TLocationUtils.saveGoodLocation(context, location);
        TMeteringAlarmReceiver.cancelNotification(context);
        // State is saved on every good fix, so a killed process loses at most the fix in progress.
        saveState();
    }

    private void startLocationFetcher() {
        // The fetch interval follows the location mode's refresh frequency, in seconds.
        long interval = TLocationTracking.getLocationMode(context).getLocationRefreshFrequency() * 1000L;
        fusedLocationFetcher = new FusedLocationFetcherBackgroundHigh(context, interval);
        fusedLocationFetcher.connect();
    }

    private void stopLocationFetcher() {
        if (fusedLocationFetcher != null) {
            fusedLocationFetcher.destroy();
            fusedLocationFetcher = null;
        }
    }

    private PendingIntent getCheckLocationIntent() {
        Intent intent = new Intent(context, TMeteringAlarmReceiver.class);
        intent.setAction(CHECK_LOCATION);
        // FLAG_UPDATE_CURRENT reuses the one PendingIntent for this action and code.
        // FLAG_IMMUTABLE is required when targeting Android 12 or later.
        return PendingIntent.getBroadcast(context, CHECK_LOCATION_PI_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Great-circle distance in metres between two points given in degrees.
     */
    private static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        // Example: (0, 0) to (1, 0) gives about 111,195 m, one degree of latitude.
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
    }
}

/*
 * Watchdog receiver for the CHECK_LOCATION broadcast. On each broadcast it measures the time since
 * TGpsDistanceCalculator.lastGoodLocationTime, sorts that gap into a TGpsState stored under
 * "SP_gps_state", and refreshes the location fetchers in the middle bands. It separately tracks
 * lastLocationTime, stamped by cancelNotification, and posts an ongoing error notification once
 * that stamp is at least five minutes old. Both timestamps are static, so a new process starts
 * them from their initial values.
 */
package obvalin.tookantrack.metering;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import obvalin.tookantrack.appdata.TDependencies;
import obvalin.tookantrack.metering.datastructure.TGpsState;
import obvalin.tookantrack.metering.utils.TrackerPrefs;
import obvalin.tookantrack.utils.TLog;

@SuppressWarnings("ALL")
public class TMeteringAlarmReceiver extends BroadcastReceiver {

    private static final long MINUTE = 60 * 1000L;
    private static final long HALF_MINUTE = 30 * 1000L;
    private static final String CHECK_LOCATION ="com.mapmeter.CHECK_LOCATION";
    /**
     * Stays 0 until cancelNotification first runs; while it is 0 no error notification is posted.
     */
    private static long lastLocationTime = 0;
    private static final int NOTIFICATION_ID = 2;
    private static final String CHANNEL_ID = "location_error";

    private static final long MAX_TIME_BEFORE_LOCATION_UPDATE = 2 * MINUTE;

    /**
     * Builds a tap action that opens the app's launcher activity and posts under NOTIFICATION_ID,
     * so a repeat post replaces the previous one and cancelNotification can remove it. On Android
     * O and later the channel must exist before posting, so it is created first.
     */
    public static void sendNotification(Context context) {

        Intent launchActivityIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchActivityIntent.setAction(Intent.ACTION_MAIN);
        launchActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingLaunchActivityIntent = PendingIntent.getActivity(context, 0, launchActivityIntent, PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Location", NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        String contentText = "error in fetching location";
        String title = TDependencies.getAppName(context);

        builder
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setColor(Color.RED).setContentText(contentText);

        builder.setContentIntent(pendingLaunchActivityIntent);
        Notification notification = builder.build();

        // Assigning instead of OR-ing replaces any flags the builder set, leaving the notification
        // ongoing so the user cannot swipe it away.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }

    public static void cancelNotification(Context context)
    {
        // Stamps the time of the last received location, restarting the five-minute countdown, and
        // clears any shown error notification.
        lastLocationTime = System.currentTimeMillis();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (CHECK_LOCATION.equals(intent.getAction())) {
                // Bands for the gap: 7 minutes gives GREATER_SIX, 4 minutes GREATER_FOUR, 3
                // minutes TWO_LESS_FOUR with a refresh, and 1 minute ZERO_TWO. The boundaries fall
                // low: exactly 210000 ms gives TWO_LESS_FOUR and exactly 120000 ms gives ZERO_TWO.
                long timeElapsed = System.currentTimeMillis() - TGpsDistanceCalculator.lastGoodLocationTime;
                if(lastLocationTime > 0)
                {
                    long timeDifference = System.currentTimeMillis() -  lastLocationTime;
                    TLog.i("Time difference","=="+timeDifference);
                    if(timeDifference >= 5 * MINUTE)
                        sendNotification(context);

                }
                if (timeElapsed >= 6 * MINUTE) {
                    TrackerPrefs.with(context).save("SP_gps_state", TGpsState.GREATER_SIX.getOrdinal());
                    // Resetting the good-location time, in memory and in prefs, means the next
                    // checks measure from now, so the state climbs through the lower bands again
                    // unless a real fix arrives.
                    TGpsDistanceCalculator.lastGoodLocationTime = System.currentTimeMillis();
                    TGpsDistanceCalculator.saveLastLocationTimeToSP(context, TGpsDistanceCalculator.lastGoodLocationTime);
                }else if (timeElapsed > (long) (3.5 * MINUTE)) {
                    // In the 3.5–6 minute band the refresh is skipped only when the previous state
                    // is TWO_LESS_FOUR, whose band has already refreshed; from any other state,
                    // including GREATER_FOUR, it refreshes on every check.
                    if (TrackerPrefs.with(context).getInt("SP_gps_state", TGpsState.ZERO_TWO.getOrdinal()) != TGpsState.TWO_LESS_FOUR.getOrdinal()) {
                        TGpsDistanceCalculator.gpsLocationUpdate.refreshLocationFetchers(context);
                    }
                    TrackerPrefs.with(context).save("SP_gps_state", TGpsState.GREATER_FOUR.getOrdinal());
                } else if (timeElapsed > MAX_TIME_BEFORE_LOCATION_UPDATE) {
                    TGpsDistanceCalculator.gpsLocationUpdate.refreshLocationFetchers(context);
                    TrackerPrefs.with(context).save("SP_gps_state", TGpsState.TWO_LESS_FOUR.getOrdinal());
                } else {
                    TrackerPrefs.with(context).save("SP_gps_state", TGpsState.ZERO_TWO.getOrdinal());
                }


            }
        } catch (Exception ex) {
            // Any failure is only logged, so that check leaves the stored state unchanged.
            ex.printStackTrace();
        }
    }
}

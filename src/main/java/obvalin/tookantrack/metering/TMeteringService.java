/*
 * Sticky service that runs GPS metering through TGpsDistanceCalculator, built from the distances
 * and last location time saved in prefs. onStart takes a partial wake lock once, cancels any
 * pending restart alarm and starts the calculator. When the task is removed or the service is
 * destroyed, it saves the calculator state. If the database or the prefs still say "t_on", it sets
 * a one-shot alarm to start itself again one second later; otherwise it stops the calculator and
 * clears the current path table.
 */
package obvalin.tookantrack.metering;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import obvalin.tookantrack.metering.utils.TrackerPrefs;
import obvalin.tookantrack.utils.TLog;

public class TMeteringService extends Service {

    private static final String TAG = "TMeteringService";
    public static final String UPLOAD_PATH = "com.mapmeter.UPLOAD_PATH";

    public static final int UPLOAD_PATH_PI_REQUEST_CODE = 112;

    public static final long ALARM_REPEAT_INTERVAL = 30 * 1000;
private static NotificationChannel notificationChannel;

    private PowerManager.WakeLock pWakeLock;

    public TMeteringService() {
        TLog.e(TMeteringService.TAG," instance created");
    }

    /**
     * Passes the persisted total distance, last location time and haversine distance to the
     * calculator's getInstance.
     */
    public static TGpsDistanceCalculator gpsInstance(Context mContext) {
        return TGpsDistanceCalculator.getInstance(mContext, TGpsDistanceCalculator.getTotalDistanceFromSP(mContext), TGpsDistanceCalculator.getLastLocationTimeFromSP(mContext), TGpsDistanceCalculator.getTotalHaversineDistanceFromSP(mContext));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through startService and
        // stopService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        TLog.e(TAG, "onStarted");
        // A partial wake lock keeps the CPU on while tracking. It is acquired the first time the
        // service starts and released only in onDestroy.
        final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pWakeLock == null) {
            pWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OBVALIN");
            pWakeLock.acquire();
        }
        // Clears a restart alarm left by an earlier teardown, so that alarm cannot deliver a
        // second start.
        cancelAlarm();
        TMeteringService.gpsInstance(TMeteringService.this).start();

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TLog.e(TAG, "onStartCommand");
        // The default onStartCommand calls onStart, which is where the wake lock and the
        // calculator are started.
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it kills the process.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        TLog.e(TAG, "onTaskRemoved");
        restartServiceViaAlarm();

    }

    public void restartServiceViaAlarm() {
        TLog.e(TMeteringService.TAG, "restartServiceViaAlarm");
        try {
            gpsInstance(TMeteringService.this).saveState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String result = TDatabaseMM.getInstance(this).getMetringState();
            String meteringState = TrackerPrefs.with(TMeteringService.this).getString("SP_meteringstate", "t_off");
            // Restarting is skipped only when neither the database nor the prefs hold "t_on";
            // either one being on keeps the service coming back.
            if (!"t_on".equalsIgnoreCase(result) &&
                    !"t_on".equalsIgnoreCase(meteringState)) {
                gpsInstance(TMeteringService.this).stop();
                TDatabaseMM.getInstance(this).deleteCurrentPathTable();
            } else {
                Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
                restartServiceIntent.setPackage(getPackageName());
                // Request code 1, this intent and FLAG_ONE_SHOT match the PendingIntent built in
                // cancelAlarm, so that method can cancel this alarm.
                PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
                // 1000 ms on the elapsed-realtime clock; ELAPSED_REALTIME does not wake the
                // device, so during sleep the alarm fires at the next wake-up.
                int triggerTime = 1000 ;
                alarmService.set(
                        AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + triggerTime,
                        restartServicePendingIntent
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelAlarm() {
        TLog.e(TAG, "cancelAlarm");
        try {
            Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
            restartServiceIntent.setPackage(getPackageName());
            PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
            alarmService.cancel(restartServicePendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        TLog.e(TAG,"onDestroy");
        if (pWakeLock != null) {
            // Releases the wake lock taken once in onStart; a restart takes a new one in a new
            // instance.
            pWakeLock.release();
        }
        // Removes any foreground notification before the restart check runs.
        stopForeground(true);
        restartServiceViaAlarm();
    }

    @Override
    public void onCreate() {

    }
}

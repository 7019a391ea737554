package obvalin.tookantrack.metering;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import obvalin.tookantrack.metering.datastructure.TGpsState;
import obvalin.tookantrack.metering.utils.TrackerMeteringUtils;
import obvalin.tookantrack.metering.utils.TrackerPrefs;
import obvalin.tookantrack.utils.TLog;

public class TMeter {

    private static final String TAG = "TMeter";
    private Context context;

    public TMeter(Context context)
    {
        this.context = context;
    }

    /**
     * Use this method to start the recording of user's trip.
     */
    public void start() {

        initializeStartRideVariables(1);
    }

    /**
     * Use this method to resume recording when user has interrupted the onGoing trip either by closing
     * the application or by device restart.
     */
    public void resume() {
        // Uses the state saved when the meter last changed: 1 restarts the service and 0 stops it.
        int meteringstate = TrackerPrefs.with(context).getInt("SP_meter_start", 0);
        startMeteringService(meteringstate);
    }

    /**
     * user can stop recording even when is not yet reached to his destination.
     * But in case, when he/she has stopped mistakenly or
     * by any reason and want to resume again.
     * He can use resume method to start the tracking of previous trip.
     */
    public void stop() {
        stopRide();
    }

    // initialize start ride variables
    private void initializeStartRideVariables(int start) {
        TrackerMeteringUtils.deleteCache(context);
        TDatabaseMM.getInstance(context).deleteCurrentPathTable();
        TMeteringService.gpsInstance(context).stop();
        startMeteringService(start);
    }


    // function to start or stop service
    private void startMeteringService(int start) {

        TLog.e(TAG, "startMeteringService: " + start);
        if (start == 1)//t_on
        {

            String databaseState = TDatabaseMM.getInstance(context).getMetringState();
            String meteringState = TrackerPrefs.with(context).getString("SP_meteringstate", "t_off");

            // The saved tracking value is reset only when neither the database nor the preferences
            // already say "t_on". That keeps an interrupted trip's value across a restart.
            if (!"t_on".equalsIgnoreCase(databaseState)
                    && !"t_on".equalsIgnoreCase(meteringState)) {
                TGpsDistanceCalculator.saveTrackingToSP(context, 0);
            }
            // The preference is written even when the database update fails, so the two stores can
            // disagree after the error toast.
            int result = TDatabaseMM.getInstance(context).updateMetringState("t_on");
            TrackerPrefs.with(context).save("SP_meteringstate", "t_on");
            if (result > 0) {
                final Intent intent = new Intent(context, TMeteringService.class);
                context.startService(intent);
                TrackerPrefs.with(context).save("SP_meter_start", start);
            } else {
                Toast.makeText(context, "Some error occurred", Toast.LENGTH_SHORT).show();
            }

        } else {
            int result = TDatabaseMM.getInstance(context).updateMetringState("t_off");
            TrackerPrefs.with(context).save("SP_meteringstate", "t_off");
            if (result > 0) {
                final Intent intent = new Intent(context, TMeteringService.class);
                context.stopService(intent);
                TrackerPrefs.with(context).save("SP_meter_start", 0);
            } else {
                Toast.makeText(context, "Some error occurred", Toast.LENGTH_SHORT).show();
            }

            // The GPS state returns to the lowest bucket whether or not the stop succeeded.
            TrackerPrefs.with(context).save("SP_gps_state", TGpsState.ZERO_TWO.getOrdinal());
        }


    }



    // function to stop ride
    private void stopRide() {
        initializeStartRideVariables(0);
    }

}

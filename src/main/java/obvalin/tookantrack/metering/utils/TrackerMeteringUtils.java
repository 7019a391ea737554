/*
 * Device helpers for metering. onGPSLocationChanged records the connectivity check and the battery
 * level with every stored path row.
 */
package obvalin.tookantrack.metering.utils;

import android.content.Context;
import android.os.BatteryManager;

import java.io.File;

import obvalin.tookantrack.utils.CommonUtils;

public class TrackerMeteringUtils {

    /**
     * Empties the app's cache directory; the directory itself stays.
     */
    public static void deleteCache(Context context) {
        // Any exception from listing or deleting is printed and swallowed, so a partial clear
        // still returns normally.
        try {
            File[] children = context.getCacheDir().listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDir(child);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes children before the file itself, because File.delete fails on a non-empty directory.
     * The results of the nested calls are ignored.
     */
    private static boolean deleteDir(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return file.delete();
    }

    public static boolean isDeviceOnline(Context context) {
        return CommonUtils.internetCheck(context);
    }

    /**
     * Battery charge in percent, 0 to 100.
     */
    public static int getBatteryLevel(Context context) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // A missing battery service reads as 0 percent.
        return batteryManager == null ? 0 : batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }
}

/*
 * Logs through android.util.Log at four levels. String.valueOf turns a null message into the text
 * "null" before it reaches Log.
 */
package obvalin.tookantrack.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log used across the library.
 */
public class TLog {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }
}

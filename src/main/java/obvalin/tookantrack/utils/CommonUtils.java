package obvalin.tookantrack.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;

import java.util.Collection;

/**
 * Static helpers shared by the library. Every check here is null-safe.
 */
public class CommonUtils {

    public static boolean hasData(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    public static boolean hasData(String value) {
        return !isEmpty(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Returns 0 for null or text that is not a number.
     */
    public static double toDouble(String value) {
        try {
            // Null and non-numeric text both throw here and give 0. For example, "1.5" gives 1.5
            // and "abc" gives 0.
            return Double.parseDouble(value);
        } catch (Exception e) {
            return 0;
        }
    }

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            // Thrown with the given message, so callers can tell which value was missing.
            throw new NullPointerException(message);
        }
        return value;
    }

    public static String assign(String value) {
        return value == null ? "" : value;
    }

    /**
     * Null or empty text gives the fallback.
     */
    public static String assign(String value, String fallback) {
        return isEmpty(value) ? fallback : value;
    }

    public static boolean internetCheck(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline.
        if (connectivityManager == null) return false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // True as soon as a network is connected, even if it has no route to the internet.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Draws the drawable into a bitmap of its own size, so vector and shape drawables work as
     * well as bitmaps. A drawable without an intrinsic size is drawn 1 px square.
     */
    public static Bitmap getBitmap(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, and Math.max raises that to 1 px.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds match the canvas so the drawable fills the whole bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static int dptopx(Context context, int dp) {
        // Example: at density 2.0, 10 dp gives 20 px, rounded to the nearest pixel.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}

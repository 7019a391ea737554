/*
 * Checks whether Google Play services can be used on this device; if not, it shows the library's
 * error dialog for the returned status and reports false.
 */
package za.rallevan.playservices;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class PlayServiceAvailability {

    public static boolean isAvailable(Activity activity) {
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (errorCode == ConnectionResult.SUCCESS)
            return true;
        else {
            // Request code 0 is what the dialog uses if it starts a resolution activity for a
            // result.
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, 0);
            dialog.show();
            return false;

        }
    }
}

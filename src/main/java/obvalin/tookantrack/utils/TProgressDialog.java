package obvalin.tookantrack.utils;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * One shared progress dialog for the whole process; show replaces any dialog still on screen.
 */
public class TProgressDialog {

    private static ProgressDialog progressDialog;

    public static void show(Activity activity) {
        // Dismisses first, so only one dialog is ever shown at a time.
        dismiss();
        // A finishing activity can no longer show a window.
        if (activity == null || activity.isFinishing()) return;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Loading...");
        // Not cancelable, so the back key leaves it up; only dismiss closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void dismiss() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when dismiss threw, so the next show starts with a new dialog.
        progressDialog = null;
    }
}

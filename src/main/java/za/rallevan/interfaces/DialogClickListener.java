package za.rallevan.interfaces;

import android.app.Activity;
import android.app.Dialog;

/**
 * Button callbacks of the app's two-button dialogs.
 */
public interface DialogClickListener {
    /**
     * Both get the dialog itself, so the listener decides when to dismiss it.
     */
    void positiveListener(Activity context, Dialog dialog);

    void negativeListener(Activity context, Dialog dialog);
}

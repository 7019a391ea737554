/*
 * Shows a dialog asking the user to allow location use, and forwards the Allow and Deny taps to
 * the DialogClickListener given to showDialog, passing along the activity and the dialog. The
 * listener is kept in a field, so the click handlers use whichever listener the latest showDialog
 * call stored.
 */
package za.co.alletro.dash.custom

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import za.co.alletro.dash.R
import za.rallevan.interfaces.DialogClickListener
import za.rallevan.interfaces.GpsOnListener

/**
 * A class to depict the the dialog box that needs to be shown when the gps on confirmation
 * need to be taken from user
 */
class CheckGpsDialog(var activity: Activity) {
    var alertDialog: AlertDialog.Builder? = null
    var dialog: Dialog? = null
    var gpsOnListener:GpsOnListener
    var dialogClickListener: DialogClickListener? = null

    init {
        // The activity passed in must implement GpsOnListener, or construction throws at this
        // cast.
        gpsOnListener = activity as GpsOnListener
    }
    fun showDialog(listener:DialogClickListener?)
    {
        // Any exception while building or showing the dialog is caught and dropped, so the caller
        // gets no dialog and no signal.
        try {
        dialogClickListener = listener
        alertDialog = AlertDialog.Builder(activity)
        val inflater = activity.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.use_location_dialog, null)
        alertDialog!!.setView(dialogView)
        if (dialog == null) {
            dialog = alertDialog!!.create()
        }
        dialogView.findViewById<TextView>(R.id.txtAllow)
            .setOnClickListener { v: View? -> dialogClickListener!!.positiveListener(activity,dialog) }
        dialogView.findViewById<TextView>(R.id.txtDeny)
            .setOnClickListener { dialogClickListener!!.negativeListener(activity,dialog) }
        dialog!!.show()
    } catch (e: Exception) {

    }
    }
}

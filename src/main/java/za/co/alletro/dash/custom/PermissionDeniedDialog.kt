/*
 * Shows a dialog telling the user that a permission was denied, with Retry and Exit buttons. Retry
 * taps go to the DialogClickListener's positive callback and Exit taps to its negative callback,
 * each with the activity and the dialog. It uses the same build-and-show sequence as
 * CheckGpsDialog but inflates its own layout.
 */
package za.co.alletro.dash.custom

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import za.co.alletro.dash.R
import za.rallevan.interfaces.DialogClickListener

/**
 * A class to depict the the dialog box that tell the user that permission has been denied by the user
 */
class PermissionDeniedDialog(var activity: Activity) {
    var alertDialog: AlertDialog.Builder? = null
    var dialog: Dialog? = null
    var dialogClickListener: DialogClickListener? = null
    fun showDialog(listener: DialogClickListener?) {
        try {
            dialogClickListener = listener
            alertDialog = AlertDialog.Builder(activity)
            val inflater = activity.layoutInflater
            val dialogView: View = inflater.inflate(R.layout.permission_denied_dialogue, null)
            alertDialog!!.setView(dialogView)
            // The Dialog is created only while the field is null, so later calls reuse the first
            // one.
            if (dialog == null) {
                dialog = alertDialog!!.create()
            }
            val retry = dialogView.findViewById<TextView>(R.id.txtRetry)
            // Each button is wired only if the layout contains its id, so a missing id leaves that
            // tap unhandled instead of throwing.
            if (retry != null) {
                retry.setOnClickListener { v: View? ->
                    dialogClickListener!!.positiveListener(
                        activity,
                        dialog
                    )
                }
            }
            val txtExit = dialogView.findViewById<TextView>(R.id.txtExit)
            if (txtExit != null) {
                txtExit.setOnClickListener { v: View? ->
                    dialogClickListener!!.negativeListener(
                        activity,
                        dialog
                    )
                }
            }
            dialog!!.show()
        } catch (e: Exception) {
        }
    }
}

package za.co.alletro.dash.fcm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import za.co.alletro.dash.ui.NotificationPopupActivity

/**
 * Receives a push relayed as a local broadcast while a screen is open and shows it in the popup,
 * passing on its extras (title, body, type, payload, event, orderID, deliveryTaskID).
 */
class PushBroadCastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val popupIntent = Intent(context, NotificationPopupActivity::class.java)
        // All extras are copied unchanged. A broadcast without extras opens the popup with none.
        intent.extras?.let { popupIntent.putExtras(it) }
        // Required because a receiver's context is not an Activity; starting an activity from it
        // without a new task fails.
        popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(popupIntent)
    }
}

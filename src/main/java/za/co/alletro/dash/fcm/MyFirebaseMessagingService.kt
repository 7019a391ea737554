package za.co.alletro.dash.fcm

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import za.co.alletro.dash.helper.PrefUtils

/**
 * Receives what Firebase sends this device: stores each new token for the backend and the chat, and
 * relays each push as the local broadcast the open screens listen for, with its notification's
 * title and body and its data (type, payload, event, orderID, deliveryTaskID).
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // The same token is stored under both keys, so the backend token and the chat token always
        // match after a refresh.
        PrefUtils.setFCMToken(this, token)
        PrefUtils.setChatFCMToken(this, token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val intent = Intent("")
        // A data-only push has no notification, so title and body go in as null.
        intent.putExtra("title", remoteMessage.notification?.title)
        intent.putExtra("body", remoteMessage.notification?.body)
        for (key in listOf("type", "payload", "event", "orderID", "deliveryTaskID")) {
            // Only these five data keys are passed on. Missing ones are left out, and any other
            // keys are dropped.
            remoteMessage.data[key]?.let { intent.putExtra(key, it) }
        }
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}

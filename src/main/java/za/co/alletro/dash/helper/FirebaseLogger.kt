package za.co.alletro.dash.helper

import android.util.Log

import io.getstream.chat.android.client.logger.ChatLoggerHandler

/**
 * Sends the chat client's log lines to the Android log under the chat's own tags.
 */
object FirebaseLogger : ChatLoggerHandler {

    /**
     * The chat client may pass any object as the tag; its toString() becomes the Android log tag.
     */
    override fun logI(tag: Any, message: String) {
        Log.i(tag.toString(), message)
    }

    override fun logE(tag: Any, message: String) {
        Log.e(tag.toString(), message)
    }
}

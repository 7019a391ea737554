package za.co.alletro.dash.helper

import android.util.Log

import io.getstream.chat.android.client.logger.ChatLoggerHandler

/**
 * Sends the chat client's log lines to the Android log under the chat's own tags.
 */
object FirebaseLogger : ChatLoggerHandler {

    override fun logT(throwable: Throwable) {
        Log.e(TAG, throwable.message, throwable)
    }

    override fun logT(tag: Any, throwable: Throwable) {
        Log.e(tag.toString(), throwable.message, throwable)
    }

    override fun logI(tag: Any, message: String) {
        Log.i(tag.toString(), message)
    }

    override fun logD(tag: Any, message: String) {
        Log.d(tag.toString(), message)
    }

    override fun logW(tag: Any, message: String) {
        Log.w(tag.toString(), message)
    }

    override fun logE(tag: Any, message: String) {
        Log.e(tag.toString(), message)
    }

    override fun logE(tag: Any, message: String, throwable: Throwable) {
        Log.e(tag.toString(), message, throwable)
    }

    private const val TAG = "STREAM_CHAT"
}

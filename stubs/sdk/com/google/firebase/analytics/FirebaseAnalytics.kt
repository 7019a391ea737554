// Stand-in for Firebase Analytics: keeps the events the app logs, in order, with their parameters.
// It takes the event names Firebase takes and drops the others, as Firebase does: 1 to 40 letters,
// digits and underscores, starting with a letter, not starting with "firebase_", "google_" or "ga_".
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAnalytics private constructor() {

    object Event {
        const val PURCHASE = "purchase"
    }

    class LoggedEvent(val name: String, val params: Bundle)

    private val loggedEvents = CopyOnWriteArrayList<LoggedEvent>()

    fun logEvent(name: String, params: Bundle?) {
        if (!validName(name)) {
            Log.e("FA", "Invalid event name, the event is dropped: $name")
            return
        }
        val kept = if (params == null) Bundle() else Bundle(params)
        kept.keySet().filterNot { validName(it) }.forEach { key ->
            Log.e("FA", "Invalid parameter name, the parameter is dropped: $key")
            kept.remove(key)
        }
        /**
         * Events stay in memory here, with no cap on the number of parameters; Firebase uploads
         * events and caps their parameters.
         */
        loggedEvents += LoggedEvent(name, kept)
    }

    /** For tests: the events kept so far, oldest first. */
    fun getLoggedEvents(): List<LoggedEvent> = loggedEvents.toList()

    private fun validName(name: String): Boolean =
        name.length in 1..40 && name[0].isLetter() && name.all { it.isLetterOrDigit() || it == '_' } &&
            listOf("firebase_", "google_", "ga_").none { name.startsWith(it) }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance

        internal fun shared(): FirebaseAnalytics = instance
    }
}

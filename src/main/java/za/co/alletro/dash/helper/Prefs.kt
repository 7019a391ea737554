/*
 * Stores and reads single string, boolean and int values by key in one private preferences file.
 * Each call of with builds a new wrapper over the application context, so wrappers made on any
 * screen share that file. Saves go through apply, so a following read already sees the value even
 * while the disk write is still pending.
 */
package za.co.alletro.dash.helper

import android.content.Context
import android.content.SharedPreferences

/**
 * Thin wrapper over the app's one SharedPreferences file; every save is applied at once.
 */
class Prefs private constructor(context: Context) {

    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A null value removes the key, so a later getString returns its default.
     */
    fun save(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    fun save(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun save(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    fun getString(key: String, defValue: String): String {
        return preferences.getString(key, defValue) ?: defValue
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return preferences.getBoolean(key, defValue)
    }

    fun getInt(key: String, defValue: Int): Int {
        return preferences.getInt(key, defValue)
    }

    companion object {
        private const val PREFS_NAME = "dash_prefs"

        fun with(context: Context): Prefs {
            return Prefs(context)
        }
    }
}

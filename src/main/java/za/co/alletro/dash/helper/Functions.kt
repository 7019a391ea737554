package za.co.alletro.dash.helper

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AlertDialog

import java.util.Locale

import za.co.alletro.dash.BuildConfig
import za.co.alletro.dash.R
import za.co.alletro.dash.custom.CustomToast

/**
 * App-wide helpers: toasts, dialogs, screen changes, formatting and device details.
 */
object Functions {

    /**
     * type: 0 info, 1 success, 2 warning, 3 error.
     */
    fun showToast(context: Context, message: String?, type: Int, duration: Int = CustomToast.LENGTH_SHORT) {
        // The type is passed to CustomToast unchecked. The duration defaults to the short length.
        CustomToast.makeText(context, message, duration, type).show()
    }

    fun isConnected(context: Context): Boolean {
        // A missing connectivity service counts as offline, and so does having no active network.
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        @Suppress("DEPRECATION")
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }

    /**
     * The generic failure alert, shown when a response comes back in a form the screen can't use.
     */
    fun openAlertDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.something_went_wrong))
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    fun showAlertDialogWithTwoOption(
        activity: Activity,
        yes: String,
        no: String,
        message: String,
        listener: DialogOptionsSelectedListener
    ) {
        // Not cancelable, so back and outside taps do nothing and the listener always hears one of
        // the two answers.
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(yes) { dialog, _ ->
                dialog.dismiss()
                // The dialog is dismissed before the listener runs.
                listener.onSelect(true)
            }
            .setNegativeButton(no) { dialog, _ ->
                dialog.dismiss()
                listener.onSelect(false)
            }
            .show()
    }

    interface DialogOptionsSelectedListener {
        fun onSelect(isYes: Boolean)
    }

    /**
     * Starts the screen; isSimplePush false starts it without a transition animation.
     */
    fun fireIntent(context: Context, intent: Intent, isSimplePush: Boolean) {
        if (!isSimplePush) {
            // The flag is added to the caller's own Intent, so it stays on that object if the
            // Intent is used again.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
        context.startActivity(intent)
    }

    /**
     * isClearBackStack makes the new screen the only one in its task.
     */
    fun fireIntent(context: Context, cls: Class<*>, isSimplePush: Boolean, isClearBackStack: Boolean) {
        val intent = Intent(context, cls)
        if (isClearBackStack) {
            // CLEAR_TASK only works together with NEW_TASK. With both, every screen below the new
            // one is dropped.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        fireIntent(context, intent, isSimplePush)
    }

    /**
     * Closes the screen; isSimplePush false closes it without a transition animation.
     */
    fun fireIntent(activity: Activity, isSimplePush: Boolean) {
        activity.finish()
        if (!isSimplePush) {
            // This must come right after finish(). Zero for both animations means the screen
            // closes with no transition.
            activity.overridePendingTransition(0, 0)
        }
    }

    /**
     * Money with two decimals and no currency, e.g. 1234.5 gives "1234.50"; callers add the "R".
     */
    fun formatNumber(value: Double): String {
        // Locale.ENGLISH keeps "." as the decimal mark whatever the device language, e.g. 7 gives
        // "7.00" and not "7,00".
        return String.format(Locale.ENGLISH, "%.2f", value)
    }

    /**
     * Turns a South African number into international form, e.g. "082 123 4567" gives
     * "+27821234567"; other forms are returned without their spaces.
     */
    fun formatPhoneNumber(phone: String): String {
        // Only spaces are removed; dashes and brackets stay.
        val number = phone.replace(" ", "")
        return when {
            // "0821234567" drops its leading 0 to give "+27821234567", and "27821234567" just
            // gains "+". "+27…" and "" come back unchanged.
            number.startsWith("0") -> "+27" + number.substring(1)
            number.startsWith("27") -> "+$number"
            else -> number
        }
    }

    fun emailValidation(email: String): Boolean {
        // An empty string does not match the pattern.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    fun hideKeyPad(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @Suppress("DEPRECATION")
    fun hideStatusBar(activity: Activity) {
        activity.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    /**
     * Opens the app's store page, in the browser when no store app is installed.
     */
    fun redirectToPlayStore(activity: Activity) {
        val packageName = activity.packageName
        try {
            // A market: URI needs a store app. Without one, startActivity throws
            // ActivityNotFoundException and the web page opens instead.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
            )
        }
    }

    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String {
        // A null from the settings provider comes back as an empty string.
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    fun getDeviceName(): String {
        return "${Build.MANUFACTURER} ${Build.MODEL}"
    }

    fun getDeviceOS(): String {
        return "Android"
    }

    fun getAppVersion(): String {
        return BuildConfig.VERSION_NAME
    }

    /**
     * The card brands offered in the Peach checkout.
     */
    fun getPaymentBrands(): Set<String> {
        // Insertion-ordered, so VISA always comes before MASTER when the set is iterated.
        return linkedSetOf("VISA", "MASTER")
    }
}

/*
 * Builds a Toast whose view is the inflated custom_toast layout carrying the text. The shorter
 * overloads default to the short duration and to type 0, and the type picks the background
 * drawable.
 */
package za.co.alletro.dash.custom

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import za.co.alletro.dash.R

/**
 * A toast drawn with the app's custom_toast layout; type 0 info, 1 success, 2 warning, 3 error
 * picks its background.
 */
object CustomToast {

    const val LENGTH_SHORT = Toast.LENGTH_SHORT
    const val LENGTH_LONG = Toast.LENGTH_LONG

    fun makeText(context: Context, text: CharSequence?): Toast {
        return makeText(context, text, LENGTH_SHORT, 0)
    }

    fun makeText(context: Context, text: CharSequence?, type: Int): Toast {
        return makeText(context, text, LENGTH_SHORT, type)
    }

    @Suppress("DEPRECATION")
    fun makeText(context: Context, text: CharSequence?, duration: Int, type: Int): Toast {
        // Toast.makeText supplies the duration. Its default view is then replaced by the custom
        // one.
        val toast = Toast.makeText(context, text, duration)
        val view: View = LayoutInflater.from(context).inflate(R.layout.custom_toast, null)
        view.findViewById<TextView>(R.id.txtToast).text = text
        // Type 0, and any value not listed, keeps the layout's own background. Types 2 and 3 share
        // the error drawable.
        when (type) {
            1 -> view.setBackgroundResource(R.drawable.custom_toast_success_background)
            2, 3 -> view.setBackgroundResource(R.drawable.custom_toast_error_background)
        }
        toast.view = view
        // The toast is returned without being shown, so callers must call show().
        return toast
    }
}

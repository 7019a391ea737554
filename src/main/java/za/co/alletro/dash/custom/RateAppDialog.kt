/*
 * Builds and immediately shows a centred, non-cancelable rate-app dialog from its constructor, so
 * creating an instance is enough to display it. Later and No Thanks taps call onDismiss, and Rate
 * Now calls onRateNow on the RateClickListener; each handler then dismisses the dialog. Scale-in
 * and scale-out animations are loaded, and the end of the scale-out animation is hooked to
 * dismiss.
 */
package za.co.alletro.dash.custom

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.StrictMode
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView

import za.co.alletro.dash.R
import za.co.alletro.dash.ui.BaseActivity

/**
 * Rate app dialog.
 */
class RateAppDialog(
    private val context: BaseActivity,
    private val rateClickListener: RateClickListener
    ) : Dialog(context) {

    /**
     * Starts as an empty View so the non-null property holds a value before init replaces it with
     * an inflated layout.
     */
    var view: View
    private var scalOut: Animation? = null
    private var scalIn: Animation? = null

    init {
        view = View(context)
        init()
    }

    private fun init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val factory =  LayoutInflater.from(context)
        // This inflated copy is separate from the content view set on the next line; only the
        // cancel animation uses it.
        view = (factory.inflate(R.layout.dialog_rate_app, null))
        setContentView(R.layout.dialog_rate_app)
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        val params = WindowManager.LayoutParams()
        // Copying the current window attributes keeps their other values while width, height and
        // gravity are overridden, so the dialog wraps its content in the centre of the screen.
        params.copyFrom(window!!.attributes)
        params.width = WindowManager.LayoutParams.WRAP_CONTENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.gravity = Gravity.CENTER
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.attributes = params
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
        scalIn = AnimationUtils.loadAnimation(context, R.anim.scale_in_dialog)
        scalOut = AnimationUtils.loadAnimation(context, R.anim.scale_out_dialog)
        show()
        val txtLater = findViewById<TextView>(R.id.txtLater)
        if (txtLater != null) {
            txtLater!!.setOnClickListener { v: View? ->
                rateClickListener.onDismiss()
                dismiss()
            }
        }
        val txtNoThanks = findViewById<TextView>(R.id.txtNoThanks)
        if (txtNoThanks != null) {
            txtNoThanks!!.setOnClickListener { v: View? ->
                rateClickListener.onDismiss()
                dismiss()
            }
        }
        val txtNoThanksSecond = findViewById<TextView>(R.id.txtNoThanks)
        if (txtNoThanksSecond != null) {
            txtNoThanksSecond!!.setOnClickListener { v: View? ->
                rateClickListener.onDismiss()
                dismiss()
            }
        }
        val txtRateNow = findViewById<TextView>(R.id.txtRateNow)
        if (txtRateNow != null) {
            txtRateNow!!.setOnClickListener { v: View? ->
                rateClickListener.onRateNow()
                dismiss()
            }
        }
        // Cancelling plays the scale-out animation on the inflated view, and the listener set
        // below dismisses the dialog when that animation ends.
        setOnCancelListener {
            view.startAnimation(scalOut)
        }
        scalOut!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                dismiss()
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
    }

    /**
     * Callbacks the host receives for the rate and dismiss choices; each button handler calls one
     * of these before dismissing.
     */
    interface RateClickListener {
        fun onRateNow()
        fun onDismiss()
    }
}

/*
 * Shows a dialog that can't be cancelled, listing order-cancellation reasons fetched from the
 * backend, and passes the chosen reason to onCancelReasonSelected. Construction runs init, which
 * sets up the window, shows the dialog, wires the buttons and starts the request. A successful
 * response fills the reasons list, whose adapter reports taps back to onCancelReasonSelected,
 * which stores them in cancelReason. The confirm button reads that field, so nothing is sent until
 * a reason has been picked.
 */
package za.co.alletro.dash.custom

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.StrictMode
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.za.alletro.dash.model.responseModels.BaseResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.alletro.dash.R
import za.co.alletro.dash.adapters.orders.CancelReasonsAdapter
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.responseModels.orders.CancelReason
import za.co.alletro.dash.ui.BaseActivity
import za.co.alletro.dash.ui.SignInActivity

/**
 * CancelOrderDialog is for displaying all reasons in reason selection order dialog
 */
class CancelOrderDialog(
    val context: BaseActivity,
    val onCancelReasonSelected: OnCancelReasonSelected
) : Dialog(context), CancelReasonsAdapter.CancelReasonSelected {

    /**
     * Given a placeholder View so the non-null property is set before init() assigns the inflated
     * layout.
     */
    var view: View
    private lateinit var scalOut: Animation
    private lateinit var scalIn: Animation
    /**
     * Latest reason tapped in the list; stays null until the user picks one, and while null the
     * confirm button only shows a toast.
     */
    private var cancelReason: CancelReason? = null

    init {
        view = View(context)
        init()
    }

    /**
     * Initialising and Getting UI references here
     */
    private fun init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        view = LayoutInflater.from(context).inflate(R.layout.dialog_cancel_order, null)
        setContentView(R.layout.dialog_cancel_order)
        // Together with setCancelable(false), neither an outside touch nor the back key closes the
        // dialog; only the close icon or a confirmed reason does.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        // Replaces the current thread's StrictMode policy with one that permits all operations,
        // which affects everything later run on that thread, not only this dialog.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
        val param = WindowManager.LayoutParams()
        param.copyFrom(this.window!!.attributes)
        param.width = WindowManager.LayoutParams.WRAP_CONTENT
        param.height = WindowManager.LayoutParams.WRAP_CONTENT
        param.gravity = Gravity.CENTER
        this.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        this.window!!.attributes = param

        scalIn = AnimationUtils.loadAnimation(context, R.anim.scale_in_dialog)
        scalOut = AnimationUtils.loadAnimation(context, R.anim.scale_out_dialog)


        // Called from the constructor, so creating a CancelOrderDialog displays it at once.
        show()
        /*********View initialisation here */

        findViewById<AppCompatImageView>(R.id.imgCancelDialog)?.setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.txtCancelOrder)?.setOnClickListener {
            // With a selection, the listener is told first and then the dialog closes; without
            // one, a toast appears and the dialog stays open.
            if (cancelReason != null) {
                onCancelReasonSelected.onCancelOrderReasonSelected(cancelReason!!)
                dismiss()
            } else {
                CustomToast.makeText(context, "Please select a reason for canceling your order.").show()
            }
        }


        // Cancelling plays the scale-out animation, and its listener below dismisses the dialog
        // when it ends.
        setOnCancelListener {
            view.startAnimation(scalOut)
        }

        scalOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                dismiss()
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })

        getCancelOrderReasons()
    }

    /**
     * Get Cancel Order Reasons from Backend
     */
    private fun getCancelOrderReasons() {
        // The progress indicator shown here is closed in both onFailure and onResponse.
        context.showProgress()
        val call: Call<BaseResponse<List<CancelReason>>> = RetroFitService.getServerlessService().getCancelOrderReasons(PrefUtils.getSESSION(context))
        call.enqueue(object : Callback<BaseResponse<List<CancelReason>>> {
            override fun onFailure(call: Call<BaseResponse<List<CancelReason>>>, t: Throwable) {
                context.closeProgress()
                t.printStackTrace()
                Log.e("CancelOrderReasons", "$Unit")
            }

            override fun onResponse(
                call: Call<BaseResponse<List<CancelReason>>>,
                response: Response<BaseResponse<List<CancelReason>>>
            ) {
                context.closeProgress()
                // Entered when a body exists, or when the code is 403 even without a body; any
                // other response without a body is ignored.
                if (response.body() != null || response.code() == 403) {
                    val statusCode = response.code()
                    // The code is compared as a string. A 200 response whose details list is null
                    // or empty leaves the reasons list unfilled.
                    if (response.code().toString() == "200") {


                        val reasons = response.body()!!.details
                        if (!reasons.isNullOrEmpty()) {

                            val adapter = CancelReasonsAdapter(context)
                            findViewById<RecyclerView>(R.id.reasonsRV)?.layoutManager = LinearLayoutManager(context
                            )
                            findViewById<RecyclerView>(R.id.reasonsRV)?.adapter = adapter
                            adapter.setCancelReasons(reasons)
                            // The dialog registers itself, so taps in the list land in
                            // onCancelReasonSelected below.
                            adapter.setOrderCancelReasonListener(this@CancelOrderDialog)
                        }
                    } else if (response.code().toString() == "201" || response.code().toString() == "403"
                    ) {
                        // Codes 201 and 403 count as an expired session: a toast, the logged-out
                        // flag, a cleared cart id and address, then the sign-in screen opened with
                        // "cart" and this activity finished.
                        Functions.showToast(context, context.getString(
                                R.string.session_time_out), 3)
                        PrefUtils.setLoggedIn(context, false)
                        PrefUtils.setCARTID(context, "")
                        PrefUtils.setADDRESS(context, "")
                        SignInActivity.startActivity(context, "cart")
                        context.finish()

                    } else {
                        // Any other code that still has a body resets the cart count to 0. A null
                        // body other than 403 does nothing.
                        PrefUtils.setCartItem(context, 0)

                    }

                }
            }
        })


    }

    /**
     * Only records the choice; nothing is sent until the confirm button is tapped.
     */
    override fun onCancelReasonSelected(reason: CancelReason) {
        this.cancelReason = reason
    }

    /**
     * Interface for sending reason selection which order need to cancel
     */
    interface OnCancelReasonSelected {
        /**
         * Called once with the confirmed reason, just before the dialog dismisses itself.
         */
        fun onCancelOrderReasonSelected(reason: CancelReason)
    }
}

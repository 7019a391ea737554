/*
 * Collects a customer's ratings, comments and an optional tip for one order, then posts them to
 * the server and returns to the dashboard. The order ID arrives as an intent extra, and each
 * rating bar writes its rounded value into a shared RateOrderRequest as the user moves it. The tip
 * buttons and the own-amount panel share one selection state, kept in view tags and tippedAmount.
 * Submitting checks that all three ratings are set, then sends the request at once or, for an
 * overall rating of 3 or more, through RateAppDialog's callbacks, which call rateOrder.
 */
package za.co.alletro.dash.ui

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.RatingBar
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt
import kotlinx.android.synthetic.main.activity_rate.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.alletro.dash.R
import za.co.alletro.dash.custom.RateAppDialog
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.requestModels.orders.RateOrderRequest
import za.co.alletro.dash.model.responseModels.MessageStatusResponse

class RateActivity : BaseActivity(), RateAppDialog.RateClickListener {
    /**
     * Built up step by step: the rating listeners fill in the three ratings, and rateOrder adds
     * the comments and tip just before sending.
     */
    private var rateOrderRequest: RateOrderRequest = RateOrderRequest()
    var orderID = ""
    /**
     * Tip in whole rand: 0 for no tip, 10 or 15 for the preset buttons, or a custom amount rounded
     * to an integer.
     */
    private var tippedAmount = 0
    private var needsToTip = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rate)
        // A missing extra becomes an empty string, so both a null and a blank ID take the error
        // branch below.
        orderID = intent.getStringExtra("orderID") ?: ""
        if (orderID.isNotBlank()) {
            rateOrderRequest.orderID = orderID
        } else {
            Functions.showToast(this, getString(R.string.something_went_wrong), 3)
            DashboardActivity.startActivity(this, "Rating")
            finish()
        }

        initViews()
        initListeners()
    }

    /**
     * Back always leads to the dashboard, marked with the "Rating" source, rather than to whatever
     * screen came before.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        DashboardActivity.startActivity(this@RateActivity, "Rating")
        finish()
    }

    /**
     * Flips the button between selected (tag 1, filled background, white text) and unselected (tag
     * 0, bordered, black text). To force a state, callers set the opposite tag first: tag 1 then
     * toggle always ends unselected, and tag 0 then toggle always ends selected.
     */
    private fun toggleNoTipBtn() {
        if (txtTipNotNow?.tag == 0) {
            txtTipNotNow?.setBackgroundResource(R.drawable.tab_order_rectangle)
            txtTipNotNow?.setTextColor(Color.WHITE)
            txtTipNotNow?.tag = 1
        } else {
            txtTipNotNow?.setBackgroundResource(R.drawable.edit_text_border)
            txtTipNotNow?.setTextColor(ContextCompat.getColor(this, R.color.black))
            txtTipNotNow?.tag = 0
        }
    }

    private fun toggleTenTipBtn() {
        if (txtTipTen?.tag == 0) {
            txtTipTen?.setBackgroundResource(R.drawable.tab_order_rectangle)
            txtTipTen?.setTextColor(Color.WHITE)
            txtTipTen?.tag = 1
        } else {
            txtTipTen?.setBackgroundResource(R.drawable.edit_text_border)
            txtTipTen?.setTextColor(ContextCompat.getColor(this, R.color.black))
            txtTipTen?.tag = 0
        }
    }

    private fun toggleFifteenTipBtn() {
        if (txtTipFifteen?.tag == 0) {
            txtTipFifteen?.setBackgroundResource(R.drawable.tab_order_rectangle)
            txtTipFifteen?.setTextColor(Color.WHITE)
            txtTipFifteen?.tag = 1
        } else {
            txtTipFifteen?.setBackgroundResource(R.drawable.edit_text_border)
            txtTipFifteen?.setTextColor(ContextCompat.getColor(this, R.color.black))
            txtTipFifteen?.tag = 0
        }
    }

    /**
     * These tags only record the starting choice of "not now"; the styles come from the toggle
     * helpers when the user taps.
     */
    private fun initListeners() {
        txtTipNotNow?.tag = 1
        txtTipTen?.tag = 0
        txtTipFifteen?.tag = 0

        // Tapping "not now" always leaves it selected, whatever its tag was, and forces both
        // preset amounts off. It also clears and hides any custom amount.
        txtTipNotNow?.setOnClickListener {

            if (txtTipNotNow.tag == 1) {
                txtTipNotNow.tag = 0
            }
            toggleNoTipBtn()
            txtTipTen.tag = 1

            toggleTenTipBtn()
            txtTipFifteen.tag = 1
            toggleFifteenTipBtn()
            tippedAmount = 0
            edtEnterTipAmount?.setText("")
            llEnterOwnAmount?.visibility = View.GONE
            txtEnterYourAmount.tag = 0

        }

        // Tapping 10 switches it, and "not now" takes the opposite state. For example, with 10
        // off, one tap gives 10 on, "not now" off and a tip of 10; a second tap gives 10 off, "not
        // now" on and a tip of 0. Fifteen is always forced off.
        txtTipTen?.setOnClickListener {
            toggleTenTipBtn()
            if (txtTipTen.tag == 1) {
                txtTipNotNow.tag = 1
                toggleNoTipBtn()
            } else {
                txtTipNotNow.tag = 0
                toggleNoTipBtn()
            }
            txtTipFifteen.tag = 1
            toggleFifteenTipBtn()
            tippedAmount = if (txtTipTen.tag == 1) 10 else 0
            edtEnterTipAmount?.setText("")
            llEnterOwnAmount?.visibility = View.GONE
            txtEnterYourAmount.tag = 0

        }

        // Works like the 10 button with the roles swapped: 15 switches, "not now" takes the
        // opposite state, 10 is forced off, and the tip becomes 15 or 0.
        txtTipFifteen?.setOnClickListener {
            toggleFifteenTipBtn()
            if (txtTipFifteen.tag == 1) {
                txtTipNotNow.tag = 1
                toggleNoTipBtn()
            } else {
                txtTipNotNow.tag = 0
                toggleNoTipBtn()
            }
            txtTipTen.tag = 1
            toggleTenTipBtn()
            tippedAmount = if (txtTipFifteen.tag == 1) 15 else 0
            edtEnterTipAmount?.setText("")
            llEnterOwnAmount?.visibility = View.GONE
            txtEnterYourAmount.tag = 0

        }


        // Typing any text switches the own-amount button into save mode (tag 1). Clearing the
        // field restores the label but leaves the tag, so a later tap still takes the save branch.
        edtEnterTipAmount?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (p0.toString().length > 0) {
                    txtEnterYourAmount.text = "Save"
                    txtEnterYourAmount.tag = 1
                } else {
                    txtEnterYourAmount.text = "Enter own amount"

                }
            }

            override fun beforeTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        })

        // In save mode, an empty field leaves everything as it is. Amounts below 5, for example
        // 4.5, and text that is no number, such as a lone ".", are rejected and the panel stays
        // open.
        txtEnterYourAmount?.setOnClickListener {
            if (txtEnterYourAmount.tag == 1) {
                if (edtEnterTipAmount != null && edtEnterTipAmount?.text.toString().isNotBlank()) {
                    // Text that fails to parse becomes 0.0, so the minimum check below rejects it.
                    val tipAmount = edtEnterTipAmount.text.toString().toDoubleOrNull() ?: 0.0
                    if (tipAmount < 5) {
                        Functions.showToast(this, "Enter a minimum tip of R5", 3)
                        return@setOnClickListener
                    }
                    // A valid amount such as 12.6 becomes a tip of 13, and the label shows the
                    // formatted amount the user typed.
                    tippedAmount = tipAmount.roundToInt()
                    txtEnterYourAmount.text = "Edit your R${Functions.formatNumber(tipAmount)} tip"
                    txtEnterYourAmount.tag = 0
                    llEnterOwnAmount?.visibility = View.GONE

                }
            } else {

                // Opening the panel does not clear the field, so an amount already there puts the
                // button straight back into save mode.
                if (edtEnterTipAmount != null && edtEnterTipAmount?.text.toString().isNotBlank()) {
                    txtEnterYourAmount.text = "Save"

                    txtEnterYourAmount?.setBackgroundResource(R.drawable.tab_order_rectangle)
                    txtEnterYourAmount?.setTextColor(Color.WHITE)
                    txtEnterYourAmount.tag = 1
                }
                // While the panel is open, none of the three preset buttons is selected and the
                // tip stays 0 until a valid amount is saved.
                llEnterOwnAmount?.visibility = View.VISIBLE
                txtTipNotNow.tag = 1
                toggleNoTipBtn()

                txtTipTen.tag = 1
                toggleTenTipBtn()

                txtTipFifteen.tag = 1
                toggleFifteenTipBtn()
                tippedAmount = 0

            }
        }

        exitRatingView?.setOnClickListener {
            DashboardActivity.startActivity(this, "Rating")
        }

        // The rating is stored rounded to an integer, and ratings of 3 or lower show the shopper
        // sub-ratings. For example, 3.5 is stored as 4 and hides them, because the unrounded 3.5
        // is above 3.
        ratingBarShopper.onRatingBarChangeListener =
            RatingBar.OnRatingBarChangeListener { ratingBar, v, b ->
                rateOrderRequest.shopperRating = v.roundToInt()
                if (v <= 3) {
                    linearShopperSubRatings.visibility = View.VISIBLE
                } else {
                    linearShopperSubRatings.visibility = View.GONE
                }
            }

        // Same rule as the shopper bar: the driver rating is rounded and stored, and sub-ratings
        // appear for 3 or lower.
        ratingBarDriver.onRatingBarChangeListener =
            RatingBar.OnRatingBarChangeListener { ratingBar, v, b ->
                rateOrderRequest.driverRating = v.roundToInt()
                if (v <= 3) {
                    linearDriverSubRatings.visibility = View.VISIBLE
                } else {
                    linearDriverSubRatings.visibility = View.GONE
                }
            }

        // Same rule again, for the overall rating and its sub-rating section.
        ratingBarOverallExperience.onRatingBarChangeListener =
            RatingBar.OnRatingBarChangeListener { ratingBar, v, b ->
                rateOrderRequest.overallRating = v.roundToInt()
                if (v <= 3) {
                    linearOverallExperienceSubRatings.visibility = View.VISIBLE
                } else {
                    linearOverallExperienceSubRatings.visibility = View.GONE
                }
            }

        txtSubmitRating?.setOnClickListener {
            // The checks run in order, so only the first unrated bar is reported. A bar at 0.5
            // rounds to 1 and counts as rated.
            when {
                ratingBarShopper.rating.roundToInt() == 0 -> Functions.showToast(
                    this,
                    "Please rate for shopper",
                    0
                )
                ratingBarDriver.rating.roundToInt() == 0 -> Functions.showToast(
                    this,
                    "Please rate for driver",
                    0
                )
                ratingBarOverallExperience.rating.roundToInt() == 0 -> Functions.showToast(
                    this,
                    "Please rate for overall experience",
                    0
                )
                // An overall rating of 3 or more goes through RateAppDialog, with this activity as
                // its listener. The order is then sent from onDismiss or onRateNow, not here.
                ratingBarOverallExperience.rating.roundToInt() >= 3 -> {
                    RateAppDialog(this, this)
                }
                else -> {
                    rateOrder()
                }
            }
        }
    }

    /**
     * Copies the trimmed comments and the current tip into the shared request, then sends it with
     * the stored session token. The callbacks arrive asynchronously.
     */
    private fun rateOrder() {
        rateOrderRequest.shopperComment = edtLeaveCommentShopper.text.trim().toString()
        rateOrderRequest.driverComment = edtLeaveCommentDriver.text.trim().toString()
        rateOrderRequest.overallComment = edtLeaveCommentOverallExperience.text.trim().toString()
        rateOrderRequest.tip = tippedAmount

        RetroFitService.getService().rateOrder(PrefUtils.getSESSION(this), rateOrderRequest)
            .enqueue(object : Callback<MessageStatusResponse> {
                override fun onFailure(call: Call<MessageStatusResponse>, t: Throwable) {
                    closeProgress()
                    t.printStackTrace()
                    Log.e("RATE ORDER", Unit.toString())
                }

                override fun onResponse(
                    call: Call<MessageStatusResponse>,
                    response: Response<MessageStatusResponse>
                ) {
                    closeProgress()
                    // A 403 is handled even without a body, so an expired session is detected. Any
                    // other missing body falls to the else branch.
                    if (response.body() != null || response.code() == 403) {
                        if (response.code().toString() == "200") {
                            // Both the HTTP code and the body's own status must be "200" for the
                            // screen to close. With any other body status, only the progress
                            // indicator is closed.
                            if (response.body()!!.status == "200") {
                                Functions.showToast(
                                    this@RateActivity,
                                    response.body()!!.message,
                                    1
                                )
                                DashboardActivity.startActivity(this@RateActivity, "Rating")
                                finish()
                            }
                        } else {

                            when {
                                // HTTP 201 and 403 are both treated as an expired session.
                                response.code().toString() == "201" || response.code().toString() == "403" -> {
                                    expiredSessionResponse()
                                }
                                else -> Functions.showToast(
                                    this@RateActivity,
                                    response.message()
                                        ?: getString(R.string.something_went_wrong), 3
                                )
                            }
                        }

                    } else {
                        // A missing body (other than a 403's) falls back to the HTTP reason phrase,
                        // or to the generic error text if there is none.
                        Functions.showToast(
                            this@RateActivity,
                            response.message() ?: getString(R.string.something_went_wrong),
                            3
                        )
                    }
                }
            })
    }

    /**
     * Dismissing the app-rating dialog still submits the order rating.
     */
    override fun onDismiss() {
        rateOrder()
    }

    /**
     * Submits the rating, then opens the store listing for this app.
     */
    override fun onRateNow() {
        rateOrder()
        openGooglePlay()
    }

    private fun openGooglePlay() {
        val appPackageName = packageName
        // Tries the store app's market link first. Without an app to handle it,
        // ActivityNotFoundException triggers the web listing instead.
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$appPackageName")
                )
            )
        } catch (anfe: android.content.ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=$appPackageName"
                    )
                )
            )
        }

    }

    private fun initViews() {
    }

    companion object {
        /**
         * Does nothing for a null activity. It passes the order ID that onCreate requires, plus an
         * "isFrom" extra that this class does not read.
         */
        fun startActivity(activity: BaseActivity?, isFrom: String, orderID: String) {
            if (activity != null) {
                val intent = Intent(activity, RateActivity::class.java)
                intent.putExtra("isFrom", isFrom)
                intent.putExtra("orderID", orderID)
                Functions.fireIntent(activity, intent, true)
            }
        }
    }
}

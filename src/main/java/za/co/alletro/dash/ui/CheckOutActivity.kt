/*
 * Runs the checkout screen. It loads the user's profile and address, the address types, any
 * closed-store notice, the open delivery dates and their time slots. The user can edit the
 * contact, address, delivery time, substitution, tip and loyalty card sections, and the screen
 * then places the order and hands payment to the oppwa checkout SDK. onCreate calls initViews,
 * which enqueues getProfile and getClosedStoreMessage together. The store-message response decides
 * whether availableDateSlots runs, and that method in turn calls getTimeSlot. The proceed button
 * resolves the tip and validates contact, slot and address before calling updateSubstitute,
 * updateContactDetails and createOrder. A successful order leads to selectedPaymentMethod and the
 * SDK screen, and onActivityResult confirms the payment with the server. Fields such as orderId,
 * notifyReq, userAddress and tippedAmount carry values between these asynchronous steps, and most
 * callbacks treat a status of 201 or 403 as an expired session.
 */
package za.co.alletro.dash.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.za.alletro.dash.model.responseModels.BaseResponse

import com.oppwa.mobile.connect.checkout.dialog.CheckoutActivity
import com.oppwa.mobile.connect.checkout.meta.CheckoutSettings
import com.oppwa.mobile.connect.checkout.meta.CheckoutStorePaymentDetailsMode
import com.oppwa.mobile.connect.exception.PaymentError

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import serviceController.CartService
import serviceController.PaymentService

import za.co.alletro.dash.R
import za.co.alletro.dash.adapters.DeliveryTimeAdapter
import za.co.alletro.dash.adapters.GetAddressesTypeEditAdapter
import za.co.alletro.dash.custom.CustomToast
import za.co.alletro.dash.fragments.checkout.ContactDetailsFragment
import za.co.alletro.dash.fragments.checkout.SubstituteRefundFragment
import za.co.alletro.dash.helper.AppConstants
import za.co.alletro.dash.helper.CheckoutBroadcastReceiver
import za.co.alletro.dash.helper.FireBaseAnalytics
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.Functions.showToast
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.helper.SharedPrefManager
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.requestModels.cart.AvailableDateSlotRequest
import za.co.alletro.dash.model.requestModels.cart.TimeSlotRequest
import za.co.alletro.dash.model.requestModels.checkout.NotifyReq
import za.co.alletro.dash.model.requestModels.checkout.PaymentReq
import za.co.alletro.dash.model.requestModels.checkout.UpdateSubstituteOptionReq
import za.co.alletro.dash.model.requestModels.orders.CreateOrderRequest
import za.co.alletro.dash.model.requestModels.profile.GetProfileRequest
import za.co.alletro.dash.model.requestModels.profile.UpdateProfileRequest
import za.co.alletro.dash.model.responseModels.MessageStatusResponse
import za.co.alletro.dash.model.responseModels.cart.AvailableDateSlotResponse
import za.co.alletro.dash.model.responseModels.cart.TimeSlotResponse
import za.co.alletro.dash.model.responseModels.checkout.AddressType
import za.co.alletro.dash.model.responseModels.checkout.GetAddressesTypeResponse
import za.co.alletro.dash.model.responseModels.orders.CreateOrderResponse
import za.co.alletro.dash.model.responseModels.payment.PeachBaseResponse
import za.co.alletro.dash.model.responseModels.payment.PeachResponse
import za.co.alletro.dash.model.responseModels.profile.GetProfileResponse
import za.co.alletro.dash.model.responseModels.profile.UpdateProfileResponse
import za.co.alletro.dash.model.responseModels.profile.UserAddress
import za.co.alletro.dash.model.responseModels.profile.UserProfileResponse
import za.co.alletro.dash.model.responseModels.sanity.SanityResponse
import za.co.alletro.dash.model.responseModels.sanity.SliderDataResponse

/**
 * Implements OnSavedContactDetails so that the contact fragment, created in initViews with this
 * activity as its listener, can report a save through successfullySavedContactDetails.
 */
class CheckOutActivity : BaseActivity(), ContactDetailsFragment.OnSavedContactDetails {

    /**
     * Cart amount from the "cartTotal" extra, without the delivery fee or tip. Payment uses
     * cartTotal plus deliveryFeeTotal, while the confirmation screen and the analytics event
     * receive cartTotal alone.
     */
    var cartTotal: Double = 0.0
    /**
     * Instruction text from the LEAVE_AT_MY_DOOR_DELIVERY extra, empty when the extra is absent.
     * It is copied into the delivery instructions box when the leave-at-door radio button gets
     * checked.
     */
    private var leaveAtMyDoorDelivery: String = ""
    /**
     * Output flag of validateDeliveryAddress. That method only sets it to true, never back to
     * false, so a caller that wants a fresh result clears it first, as the proceed handler does.
     */
    private var shouldExpandAddressView: Boolean = false
    private var contactDetailsFragment: ContactDetailsFragment? = null
    private var substituteFragment: SubstituteRefundFragment? = null
    /**
     * Records whether the previous click checked the leave-at-door radio button, so the next click
     * can uncheck it. A RadioButton stays checked when it is clicked again, so this flag supplies
     * the second state.
     */
    private var shouldUncheckNextTime = false
    /**
     * Set to true by getTimeSlot when the requested date comes back with no slots, which lets the
     * delivery time card close with an empty description. Nothing in this class sets it back to
     * false.
     */
    var noTimeSlotsAvailable = false
    /**
     * Order id taken from createOrder's response, zero until an order exists. It is copied into
     * paymentReq, notifyReq, the SDK intent extras and the confirmation screen.
     */
    var orderId: Long = 0
    private var userProfileResponse: UserProfileResponse? = null
    /**
     * Starts as an empty address and is replaced by the profile's address in getProfile. The
     * address summary text and the address type preselection read from it. updateAddress builds
     * its own copy from preferences and does not write back here.
     */
    var userAddress = UserAddress()
    var timeSlotResponseList: List<TimeSlotResponse> = ArrayList()
    var getAddressesTypeList: List<AddressType> = ArrayList()
    /**
     * Sent as the order's timeslot. This class only reads it; it is a public var.
     */
    var timeSlot: Long = 0
    var availableDateSlot: String = ""
    /**
     * Must be non-empty for the proceed button to continue. This class reads it but never assigns
     * it.
     */
    var bookSlotTime: String = ""
    var addressType: String = ""
    var pos: Int = -1
    /**
     * One request object reused for every payment attempt; selectedPaymentMethod overwrites its
     * orderID and orderAmount each time.
     */
    var paymentReq: PaymentReq = PaymentReq()
    private var paymentMethod: PaymentMethod = PaymentMethod.Peach
    /**
     * Filled with the checkout id and order id when the payment request succeeds, then sent
     * unchanged by onActivityResult once the SDK reports success. It must therefore be set before
     * the SDK screen opens.
     */
    var notifyReq: NotifyReq = NotifyReq()
    var data: String = ""
    var couponName: String = ""
    var couponDiscount: Double = 0.0
    /**
     * Set from the scanner result in onActivityResult; a blank or missing result keeps the
     * previous value.
     */
    var loyaltyCardNumber: String = ""
    /**
     * Holds only the open delivery dates. availableDateSlots clears and refills it on each
     * successful response, and its first entry is the date that time slots are fetched for.
     */
    var availableDates: MutableList<AvailableDateSlotResponse> = ArrayList()
    var bookSlotDate:String=""
    var addressTypeID:Int=0
    /**
     * Whole-rand tip, resolved only when proceed is pressed, and sent as the order's tip. The tip
     * buttons themselves change only the displayed total.
     */
    private var tippedAmount: Int = 0
    /**
     * Delivery fee from the "deliveryFeeTotal" extra. It is added to cartTotal for the displayed
     * total and for the payment amount.
     */
    var deliveryFeeTotal: Double = 0.0

    /**
     * The layout must be set before initViews and actionListener, because both look views up by
     * id. initViews runs first, so the fragments and adapters exist before any handler can fire.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_check_out)

        initViews()

        actionListener()
    }

    /**
     * Back opens the dashboard, tagged "Checkout", and finishes this screen instead of returning
     * to whatever screen opened it.
     */
    override fun onBackPressed() {
        DashboardActivity.startActivity(this, "Checkout")
        finish()
    }

    /**
     * Asks the server to prepare a payment for the order just created, then opens the SDK with the
     * checkout id it returns. This method is reached only from createOrder's success branch, so
     * orderId already holds the new id. Offline, only the connection toast is shown.
     */
    private fun selectedPaymentMethod(paymentMethod: PaymentMethod) {
        if (Functions.isConnected(this)) {

            if (!isFinishing) {
                showProgress()
            }

            paymentReq.orderID = orderId.toString()
            // With cartTotal 250 and deliveryFeeTotal 35 the order amount is 285.0. A chosen tip
            // does not change it, because the tip travels in the order request instead.
            paymentReq.orderAmount = cartTotal + deliveryFeeTotal

            // The session token stored in preferences authenticates the call; the result arrives
            // through the OnPeachPayment callback below.
            PaymentService.makePeachPayment(
                PrefUtils.getSESSION(this),
                paymentReq,
                object : PaymentService.OnPeachPayment {
                    override fun onPeachPayment(it: PeachBaseResponse<PeachResponse>) {
                        closeProgress()

                        // The service reports its outcome as a status string in the body, not
                        // through the HTTP code.
                        when (it.status) {
                            "200" -> {
                                // Saved for the notify call in onActivityResult, which confirms
                                // this same checkout id and order id after the SDK returns.
                                notifyReq.checkoutID = it.details.id
                                notifyReq.orderID = orderId.toString()
                                initPeachSDK(it.details.id)
                            }

                            "403", "201" -> {
                                // Statuses 201 and 403 both mean the session ended. The login
                                // flag, cart id and saved address are cleared, sign-in opens
                                // tagged "checkout", and this screen finishes.
                                showToast(
                                    this@CheckOutActivity,
                                    getString(R.string.session_time_out),
                                    3
                                )
                                PrefUtils.setLoggedIn(this@CheckOutActivity, false)
                                PrefUtils.setCARTID(this@CheckOutActivity, "")
                                PrefUtils.setADDRESS(this@CheckOutActivity, "")
                                SignInActivity.startActivity(this@CheckOutActivity, "checkout")
                                finish()
                            }

                            else -> {
                                showToast(
                                    this@CheckOutActivity,
                                    getString(R.string.something_went_wrong),
                                    3
                                )
                            }
                        }
                    }

                    // A failed request closes progress and shows a fixed failure message; the
                    // order created earlier stays as it is.
                    override fun onError() {
                        closeProgress()

                        showToast(this@CheckOutActivity, "Failed to make payment!", 3)
                    }

                }
            )
        } else {

            showToast(this, getString(R.string.internet_connection), 0)
        }
    }

    /**
     * Hides the soft keyboard using the window token of the focused view. With no focused view, or
     * no input method service, it does nothing. Section toggles call it first so that the keyboard
     * does not cover the section being opened or closed.
     */
    private fun closeKeyBoardIfOpened() {
        val imm: InputMethodManager? = this.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        val view = currentFocus
        if (view != null) {
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Attaches every click and text handler once, from onCreate. Each collapsible section follows
     * one pattern: the header label reads Edit while its card is hidden and Close while it is
     * shown, and the header row's padding and background switch with it. The tip buttons keep
     * their selected state in view tags (1 selected, 0 not), which the toggle methods flip.
     */
    private fun actionListener() {
        // Resolved once, in pixels, and captured by the handlers below.
        val paddingTwenty = resources.getDimensionPixelSize(R.dimen.padding_20)

        // Saves the address fields to the server. On success updateAddress(true) shows the
        // server's message and calls toggleAddressView.
        findViewById<TextView>(R.id.txtSaveAddressDetails)?.setOnClickListener {
            updateAddress(true)
        }

        // Opens or closes the contact card; closing it also saves the contact details.
        findViewById<TextView>(R.id.txtContact_Details_Edit).setOnClickListener {
            toggleContactDetailsView()
        }

        // Closing the delivery time card needs a chosen time. A blank description blocks closing
        // unless getTimeSlot found no slots, in which case the description is replaced with the
        // no-slots text.
        findViewById<TextView>(R.id.txtEditDeliveryTime).setOnClickListener {
            closeKeyBoardIfOpened()
            if (findViewById<CardView>(R.id.deliveryTimeCard).visibility == View.VISIBLE) {

                val deliveryTimeText = findViewById<TextView>(R.id.txtDeliveryTimeDescription).text
                if (deliveryTimeText.isBlank() && !noTimeSlotsAvailable) {

                    Functions.showToast(this, "PLease select delivery time", 0, CustomToast.LENGTH_LONG)
                    return@setOnClickListener
                }

                findViewById<TextView>(R.id.txtEditDeliveryTime).text = getText(R.string.edit)
                findViewById<CardView>(R.id.deliveryTimeCard).visibility = View.GONE
                findViewById<TextView>(R.id.txtDeliveryTimeDescription).visibility = View.VISIBLE
                if (noTimeSlotsAvailable) {

                    findViewById<TextView>(R.id.txtDeliveryTimeDescription)?.text = getString(R.string.no_timeSlots)
                }
                findViewById<LinearLayout>(R.id.llDeliveryTime2).setPadding(
                    paddingTwenty,
                    paddingTwenty,
                    paddingTwenty,
                    paddingTwenty
                )
                findViewById<LinearLayout>(R.id.llDeliveryTime2)
                    .setBackgroundColor(ContextCompat.getColor(this, R.color.white))
            } else {
                findViewById<TextView>(R.id.txtEditDeliveryTime).text = getText(R.string.close)
                findViewById<CardView>(R.id.deliveryTimeCard).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llDeliveryTime2).setPadding(
                    paddingTwenty,
                    paddingTwenty,
                    paddingTwenty,
                    paddingTwenty
                )
                findViewById<LinearLayout>(R.id.llDeliveryTime2).background = null

            }
        }

        // Closing the address card through toggleAddressView also saves the address silently.
        findViewById<TextView>(R.id.txtDelivery_Address_Edit)?.setOnClickListener {
            closeKeyBoardIfOpened()
            toggleAddressView()

        }

        // The collapsed description shows the fragment's substituteOption, read at the moment of
        // closing. The fragment is created in initViews, so it exists by the time a click arrives.
        findViewById<TextView>(R.id.txtEditSubstitutionOptions)?.setOnClickListener {
            closeKeyBoardIfOpened()
            if (findViewById<CardView>(R.id.substituteRefundFragment).visibility == View.VISIBLE) {
                findViewById<TextView>(R.id.txtEditSubstitutionOptions).text =
                    getString(R.string.edit)
                findViewById<CardView>(R.id.substituteRefundFragment).visibility = View.GONE
                findViewById<TextView>(R.id.txtSubstituteOptionDescription).visibility = View.VISIBLE
                findViewById<TextView>(R.id.txtSubstituteOptionDescription).text =
                    substituteFragment!!.substituteOption
                findViewById<LinearLayout>(R.id.llSubstituteOption).setPadding(
                    paddingTwenty,
                    paddingTwenty,
                    paddingTwenty,
                    paddingTwenty
                )
                findViewById<LinearLayout>(R.id.llSubstituteOption)
                    .setBackgroundColor(ContextCompat.getColor(this, R.color.white))

            } else {
                findViewById<TextView>(R.id.txtEditSubstitutionOptions).text =
                    getString(R.string.close)
                findViewById<CardView>(R.id.substituteRefundFragment).visibility = View.VISIBLE
                findViewById<TextView>(R.id.txtSubstituteOptionDescription).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llSubstituteOption).setPadding(
                    paddingTwenty,
                    paddingTwenty,
                    paddingTwenty,
                    paddingTwenty
                )
                findViewById<LinearLayout>(R.id.llSubstituteOption).background = null
            }
        }

        findViewById<TextView>(R.id.txtWrewardsCardsEdit)?.setOnClickListener {
            closeKeyBoardIfOpened()
            // Toggles the loyalty card row. The header's padding is set only when the row opens;
            // closing changes the visibility, label and background.
            if (findViewById<RelativeLayout>(R.id.rlWrewards).visibility == View.VISIBLE) {
                findViewById<TextView>(R.id.txtWrewardsCardsEdit).text =
                    getString(R.string.edit)
                findViewById<RelativeLayout>(R.id.rlWrewards).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llWrewardsCardNUmber)
                    .setBackgroundColor(ContextCompat.getColor(this, R.color.white))

            } else {
                findViewById<TextView>(R.id.txtWrewardsCardsEdit).text =
                    getString(R.string.close)
                findViewById<RelativeLayout>(R.id.rlWrewards).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llWrewardsCardNUmber).setPadding(
                    paddingTwenty,
                    paddingTwenty,
                    paddingTwenty,
                    paddingTwenty
                )
                findViewById<LinearLayout>(R.id.llWrewardsCardNUmber).background = null
            }
        }
        // The scanned card number comes back as "scannerValue" in onActivityResult.
        findViewById<RelativeLayout>(R.id.rlWrewards)?.setOnClickListener {
            // The request code here only tags the launch. onActivityResult reads scannerValue from
            // any OK result, whatever the request code.
            startActivityForResult(Intent(this, BarcodeScanningActivity::class.java), 243)
        }

        // Collapsed, the tip header gets a left padding of 20 raw pixels and a bordered
        // background. Open, it has no padding and no background. These values are pixels, not the
        // padding_20 dimension used elsewhere.
        findViewById<TextView>(R.id.tipCollapseBtn).setOnClickListener {
            if (findViewById<CardView>(R.id.tipOptionsCard).visibility == View.VISIBLE) {
                findViewById<TextView>(R.id.tipCollapseBtn).text =
                    getString(R.string.edit)
                findViewById<CardView>(R.id.tipOptionsCard).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llTipDriver).setPadding(
                    20,
                    0,
                    0,
                    0
                )
                findViewById<LinearLayout>(R.id.llTipDriver).setBackground(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.tab_order_unselected_rectangle
                    )
                )

            } else {
                findViewById<TextView>(R.id.tipCollapseBtn).text =
                    getString(R.string.close)
                findViewById<CardView>(R.id.tipOptionsCard).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llTipDriver).setPadding(
                    0,
                    0,
                    0,
                    0
                )
                findViewById<LinearLayout>(R.id.llTipDriver).background = null
            }
        }

        // Start state: no-tip selected, 10 and 15 not selected. Only the tags are set here; the
        // buttons' colors stay as the layout draws them until a toggle method runs.
        findViewById<TextView>(R.id.txtTipNotNow)?.tag = 1
        findViewById<TextView>(R.id.txtTipTen)?.tag = 0
        findViewById<TextView>(R.id.txtTipFifteen)?.tag = 0
        //Listeners
        findViewById<TextView>(R.id.txtTipNotNow)?.setOnClickListener {

            // The click always ends with no-tip selected. Forcing the tag to 0 makes the toggle
            // below select it, whichever state it was in.
            if (findViewById<TextView>(R.id.txtTipNotNow).tag == 1) {

                findViewById<TextView>(R.id.txtTipNotNow).tag = 0
            }

            toggleNoTipBtn()
            // Setting a tag to 1 before its toggle forces that button into the unselected state,
            // so 10 and 15 are both cleared.
            findViewById<TextView>(R.id.txtTipTen).tag = 1
            toggleTenTipBtn()
            findViewById<TextView>(R.id.txtTipFifteen).tag = 1
            toggleFifteenTipBtn()

            // Clearing the entry fires the text watcher, which resets the own-amount label to
            // "Enter own amount" but leaves the total alone.
            findViewById<EditText>(R.id.edtEnterTipAmount)?.setText("")
            findViewById<LinearLayout>(R.id.llEnterOwnAmount)?.visibility =
                View.GONE

            // The total drops back to cart plus delivery fee, for example R285 for 250 and 35.
            updateCartTotalWithTip(0)

            findViewById<TextView>(R.id.txtEnterYourAmount)
                ?.setBackgroundResource(R.drawable.edit_text_border)
            findViewById<TextView>(R.id.txtEnterYourAmount)?.setTextColor(Color.BLACK)
            // Tag 0 on the own-amount button means it is not in Save state, so its next click
            // opens the entry row again.
            findViewById<TextView>(R.id.txtEnterYourAmount).tag = 0
        }

        findViewById<TextView>(R.id.txtTipTen)?.setOnClickListener {
            // Toggles 10 first, then sets no-tip to the opposite state: selecting 10 deselects
            // no-tip, and deselecting 10 selects no-tip. Starting from no-tip, one click selects
            // 10 and the total rises by 10.
            toggleTenTipBtn()

            if (findViewById<TextView>(R.id.txtTipTen).tag == 1) {
                findViewById<TextView>(R.id.txtTipNotNow).tag = 1
                toggleNoTipBtn()
            } else {
                findViewById<TextView>(R.id.txtTipNotNow).tag = 0
                toggleNoTipBtn()
            }
            // Fifteen is forced off by setting its tag to 1 before toggling, so at most one preset
            // stays selected.
            findViewById<TextView>(R.id.txtTipFifteen).tag = 1
            toggleFifteenTipBtn()

            // A click that deselected the button takes the tip off the total again.
            updateCartTotalWithTip(if (findViewById<TextView>(R.id.txtTipTen).tag == 1) 10 else 0)

            // Clearing the entry after the total was set keeps the preset tip in the total,
            // because the text watcher does nothing to the total for an empty field.
            findViewById<EditText>(R.id.edtEnterTipAmount)?.setText("")
            findViewById<LinearLayout>(R.id.llEnterOwnAmount)?.visibility =
                View.GONE

            findViewById<TextView>(R.id.txtEnterYourAmount)
                ?.setBackgroundResource(R.drawable.edit_text_border)
            findViewById<TextView>(R.id.txtEnterYourAmount)?.setTextColor(Color.BLACK)
            findViewById<TextView>(R.id.txtEnterYourAmount).tag = 0
        }

        findViewById<TextView>(R.id.txtTipFifteen)?.setOnClickListener {
            // Mirrors the 10 handler with the roles of 10 and 15 swapped; while 15 is selected the
            // total includes 15.
            toggleFifteenTipBtn()

            if (findViewById<TextView>(R.id.txtTipFifteen).tag == 1) {
                findViewById<TextView>(R.id.txtTipNotNow).tag = 1
                toggleNoTipBtn()
            } else {
                findViewById<TextView>(R.id.txtTipNotNow).tag = 0
                toggleNoTipBtn()
            }
            findViewById<TextView>(R.id.txtTipTen).tag = 1
            toggleTenTipBtn()

            updateCartTotalWithTip(if (findViewById<TextView>(R.id.txtTipFifteen).tag == 1) 15 else 0)

            findViewById<EditText>(R.id.edtEnterTipAmount)?.setText("")
            findViewById<LinearLayout>(R.id.llEnterOwnAmount)?.visibility =
                View.GONE

            findViewById<TextView>(R.id.txtEnterYourAmount)
                ?.setBackgroundResource(R.drawable.edit_text_border)
            findViewById<TextView>(R.id.txtEnterYourAmount)?.setTextColor(Color.BLACK)
            findViewById<TextView>(R.id.txtEnterYourAmount).tag = 0
        }
        // Each edit puts the typed amount into the total at once and switches the own-amount
        // button to Save with tag 1, before the R5 minimum is checked. Emptying the field only
        // resets the label; the tag and the total keep their last values.
        findViewById<EditText>(R.id.edtEnterTipAmount)?.addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (p0.toString().isNotEmpty()) {
                    // Typing 20 with a cart of 250 and a fee of 35 shows R305.
                    updateCartTotalWithTip(p0.toString().toInt())

                    findViewById<TextView>(R.id.txtEnterYourAmount).text = "Save"
                    findViewById<TextView>(R.id.txtEnterYourAmount).tag = 1
                } else {
                    findViewById<TextView>(R.id.txtEnterYourAmount).text = "Enter own amount"
                }

            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })

        // Tag 1 means the button is in Save state. Saving an amount below 5 shows the minimum
        // toast and keeps the row open. An amount of 5 or more relabels the button with the
        // formatted amount, clears the tag and hides the row. A blank entry in Save state does
        // nothing.
        findViewById<TextView>(R.id.txtEnterYourAmount)?.setOnClickListener {
            if (findViewById<TextView>(R.id.txtEnterYourAmount).tag == 1) {
                if (findViewById<EditText>(R.id.edtEnterTipAmount) != null
                    && findViewById<EditText>(R.id.edtEnterTipAmount)?.text?.toString()
                        .toString().isNotBlank()
                ) {
                    // Parsed as a Double here, so 7.5 passes the minimum check in this handler.
                    val tipValue =
                        findViewById<EditText>(R.id.edtEnterTipAmount)?.text.toString().toDouble()

                    if (tipValue < 5) {

                        Functions.showToast(this, "Enter a minimum tip of R5", 3)
                        return@setOnClickListener
                    }
                    findViewById<TextView>(R.id.txtEnterYourAmount).text =
                        "Edit your R${Functions.formatNumber(tipValue)} tip"
                    findViewById<TextView>(R.id.txtEnterYourAmount).tag = 0

                    findViewById<LinearLayout>(R.id.llEnterOwnAmount)?.visibility =
                        View.GONE

                    return@setOnClickListener
                }
            } else {
                if (findViewById<EditText>(R.id.edtEnterTipAmount) != null
                    && findViewById<EditText>(R.id.edtEnterTipAmount)?.text?.toString()
                        .toString().isNotBlank()
                ) {
                    findViewById<TextView>(R.id.txtEnterYourAmount).text = "Save"
                    findViewById<TextView>(R.id.txtEnterYourAmount).tag = 1

                }
                findViewById<LinearLayout>(R.id.llEnterOwnAmount)?.visibility =
                    View.VISIBLE
                // All three presets are forced off, which is what lets the proceed handler reach
                // its typed-amount branch.
                findViewById<TextView>(R.id.txtTipNotNow).tag = 1
                toggleNoTipBtn()
                findViewById<TextView>(R.id.txtTipTen).tag = 1
                toggleTenTipBtn()
                findViewById<TextView>(R.id.txtTipFifteen).tag = 1
                toggleFifteenTipBtn()

                findViewById<TextView>(R.id.txtEnterYourAmount)
                    ?.setBackgroundResource(R.drawable.tab_order_rectangle)
                findViewById<TextView>(R.id.txtEnterYourAmount)?.setTextColor(Color.WHITE)
            }
        }

        // The close icon leaves exactly like the back button: to the dashboard, finishing this
        // screen.
        findViewById<AppCompatImageView>(R.id.imgCloseCheckOut)?.setOnClickListener {
            DashboardActivity.startActivity(this, "Checkout")
            finish()
        }

        // Checks run in a fixed order and each failure returns early: tip, contact details,
        // delivery time, then address. Only after all of them pass are the substitution, profile
        // and order requests sent.
        findViewById<RelativeLayout>(R.id.rlProceedToPayment)?.setOnClickListener {
            closeKeyBoardIfOpened()

            var manualEntryTip: Int? = null

            // A typed amount is read and shown in the total even when a selected preset wins
            // below. This parse uses toInt, unlike the Double parse in the own-amount handler.
            if (findViewById<EditText>(R.id.edtEnterTipAmount) != null
                && findViewById<EditText>(R.id.edtEnterTipAmount)?.text?.toString()
                    .toString().isNotBlank()
            ) {
                manualEntryTip = findViewById<EditText>(R.id.edtEnterTipAmount)?.text.toString().toInt()
                updateCartTotalWithTip(manualEntryTip)
            }

            // Preset tags are checked before the typed amount, so a selected 10 or 15 wins over
            // any number in the entry. When all three presets are off, the typed amount must be at
            // least 5: 20 gives a tip of 20, while 3 or an empty field shows the minimum toast and
            // stops checkout.
            if (findViewById<TextView>(R.id.txtTipTen).tag == 1) {
                tippedAmount = 10
            } else if (findViewById<TextView>(R.id.txtTipFifteen).tag == 1) {
                tippedAmount = 15
            } else if (findViewById<TextView>(R.id.txtTipNotNow).tag == 1) {
                tippedAmount = 0
            } else if (manualEntryTip != null && manualEntryTip >= 5) {
                tippedAmount = manualEntryTip
            } else {

                Functions.showToast(this, "Enter a minimum tip of R5", 3)
                return@setOnClickListener
            }

            // contactDetailsFragment is assigned in initViews, which runs before this listener can
            // fire.
            if (!contactDetailsFragment!!.isDataValid()) {
                contactDetailsFragment!!.showInvalidToast()
                return@setOnClickListener
            } else if (bookSlotTime == "") {
                showToast(
                    this,
                    getString(R.string.select_time_first),
                    0
                )
                return@setOnClickListener
            }

            // validateDeliveryAddress shows a toast and sets shouldExpandAddressView on an address
            // error, which stops checkout here.
            shouldExpandAddressView = false
            validateDeliveryAddress()
            if (shouldExpandAddressView) return@setOnClickListener

            // The substitution update is sent before the order, but it is not awaited.
            if (substituteFragment != null)
                updateSubstitute(substituteFragment!!.substituteOption)

            // The progress shown here is closed by whichever callback reaches closeProgress first;
            // createOrder also shows progress.
            if (!isFinishing) {
                showProgress()
            }

            // Saves the contact fields from the fragment. Its result does not hold back
            // createOrder, which is enqueued right after, so the two requests may complete in
            // either order.
            updateContactDetails()

            createOrder()
        }


        // The first click checks the button and fills the instructions with leaveAtMyDoorDelivery.
        // The next click clears the instructions and checks invisibleRadioBtn instead, and the
        // clicks keep alternating.
        findViewById<RadioButton>(R.id.rbLeaveAtMyDoor).setOnClickListener {

            if (!shouldUncheckNextTime) {
                shouldUncheckNextTime = true
                findViewById<RadioButton>(R.id.rbLeaveAtMyDoor).isChecked = true
                findViewById<EditText>(R.id.edtDeliveryInstructions).setText(leaveAtMyDoorDelivery)
            } else {
                shouldUncheckNextTime = false
                findViewById<RadioButton>(R.id.rbLeaveAtMyDoor).isChecked = false

                findViewById<EditText>(R.id.edtDeliveryInstructions).setText("")
                findViewById<RadioButton>(R.id.invisibleRadioBtn).isChecked = true
            }
        }

    }

    /**
     * The tip is added to the total shown at startup: a cart of 250 with a fee of 35 shows R285,
     * and R295 after a 10 tip.
     */
    private fun updateCartTotalWithTip(tipValue: Int) {
        // The shown total is cartTotal plus deliveryFeeTotal plus tipValue, recomputed from those
        // fields each time, so tips never accumulate across calls.
        findViewById<TextView>(R.id.txtCartTotal_Checkout).text =
            "R" + Functions.formatNumber(cartTotal + deliveryFeeTotal + tipValue)
    }

    /**
     * Closing the card builds a summary from userAddress for the street number, street, city,
     * province and postcode, but takes the suburb from the suburb field. It then saves with
     * updateAddress(false). The false argument is what stops the save-then-toggle chain from
     * repeating, because only a true argument toggles again after success.
     */
    private fun toggleAddressView() {
        val paddingTwenty = resources.getDimensionPixelSize(R.dimen.padding_20)
        if (findViewById<CardView>(R.id.addressCardView).visibility == View.VISIBLE) {
            findViewById<TextView>(R.id.txtDelivery_Address_Edit).text = getString(R.string.edit)
            findViewById<CardView>(R.id.addressCardView).visibility = View.GONE
            findViewById<TextView>(R.id.txtDeliveryAddressDescription).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtDeliveryAddressDescription).text =
                userAddress.streetNumber + " " + userAddress.address1 + ", " + findViewById<EditText>(
                    R.id.edtSuburb
                )?.text + ", " + userAddress.city + ", " + userAddress.state + ", " + userAddress.postcode + " "
            findViewById<LinearLayout>(R.id.llDeliveryAddressLabel).setPadding(
                paddingTwenty,
                paddingTwenty,
                paddingTwenty,
                paddingTwenty
            )
            findViewById<LinearLayout>(R.id.llDeliveryAddressLabel)
                .setBackgroundColor(ContextCompat.getColor(this, R.color.white))
            updateAddress(false)

        } else {
            findViewById<TextView>(R.id.txtDelivery_Address_Edit).text = getString(R.string.close)
            // Opening hides the summary and shows the edit card with no header background.
            findViewById<CardView>(R.id.addressCardView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtDeliveryAddressDescription).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llDeliveryAddressLabel).setPadding(
                paddingTwenty, paddingTwenty, paddingTwenty, paddingTwenty
            )
            findViewById<LinearLayout>(R.id.llDeliveryAddressLabel).background = null
        }
    }

    /**
     * Starts from the default address saved in preferences and overwrites only the building,
     * street number, street name and mall id from the form; the suburb, province and postcode go
     * as they were saved. The local copy shadows the userAddress field, which stays unchanged.
     */
    private fun updateAddress(callApi: Boolean) {
        val userAddress = PrefUtils.getDefaultAddress(this)

        userAddress.building = findViewById<EditText>(R.id.edtBuildingType)?.text.toString()
        userAddress.addressID = PrefUtils.getDefaultAddress(this).addressID
        // The mall id is sent as text, converted from getMallID.
        userAddress.mallID = getMallID().toString()
        userAddress.streetNumber = findViewById<EditText>(R.id.edtStreetNumber)?.text.toString()
        userAddress.address1 = findViewById<EditText>(R.id.edtStreetName)?.text.toString()

        // Progress is shown without the isFinishing check used elsewhere, and it is closed in both
        // callbacks.
        showProgress()
        RetroFitService.getService().updateAddress(
            PrefUtils.getSESSION(this), userAddress
        ).enqueue(object : Callback<MessageStatusResponse> {
            override fun onFailure(call: Call<MessageStatusResponse>, t: Throwable) {
                closeProgress()
                t.printStackTrace()

                // A network failure is only logged; the form keeps what the user typed.
                Log.e("FAILED_UPDATE_ADDRESSES", Unit.toString())

                return
            }

            override fun onResponse(
                call: Call<MessageStatusResponse>,
                response: Response<MessageStatusResponse>
            ) {
                closeProgress()

                // Success needs HTTP code 200 and a body status of 200 together. A 200 code with
                // any other body status shows nothing.
                if (response.body() != null) {
                    if (response.code().toString() == "200") {
                        if (response.body()!!.status == "200") {
                            if (response.body()!!.status == "200") {
                                // Only the save button passes true, so only it gets the success
                                // toast and collapses the card afterwards.
                                if (callApi) {

                                    showToast(
                                        this@CheckOutActivity,
                                        response.body()!!.message,
                                        1
                                    )
                                    toggleAddressView()
                                }
                            } else {
                                showToast(
                                    this@CheckOutActivity,
                                    response.message(),
                                    3
                                )
                            }
                        }
                    } else if (response.code().toString() == "404") {

                        showToast(
                            this@CheckOutActivity,
                            response.body()!!.message,
                            0,
                            CustomToast.LENGTH_LONG
                        )
                    } else if (response.code().toString() == "201" || response.code()
                            .toString() == "403"
                    ) {
                        // An expired session is handled by expiredSessionResponse, and this screen
                        // finishes.
                        expiredSessionResponse()
                        finish()
                    } else {
                        showToast(
                            this@CheckOutActivity,
                            response.message() ?: getString(R.string.something_went_wrong),
                            3
                        )
                    }
                } else {

                    showToast(
                        this@CheckOutActivity,
                        getString(R.string.something_went_wrong),
                        3
                    )
                }

            }
        })

    }

    /**
     * Sends the first name, surname and mobile number from the fragment; the alternative number is
     * not part of this request. Success is silent, and only an expired session or an unexpected
     * code reaches the user. It is called both when the contact card closes and during checkout.
     */
    private fun updateContactDetails() {
        val updateUserProfileRequest = UpdateProfileRequest()
        updateUserProfileRequest.fname = contactDetailsFragment!!.name
        updateUserProfileRequest.sname = contactDetailsFragment!!.surname
        updateUserProfileRequest.phone = contactDetailsFragment!!.mobileNumber

        RetroFitService.getService().updateProfile(
            PrefUtils.getSESSION(this), updateUserProfileRequest
        ).enqueue(object : Callback<UpdateProfileResponse> {
            override fun onFailure(call: Call<UpdateProfileResponse>, t: Throwable) {
                closeProgress()
                t.printStackTrace()

                Log.e("UPDATE_PROFILE", Unit.toString())

                return
            }

            override fun onResponse(
                call: Call<UpdateProfileResponse>,
                response: Response<UpdateProfileResponse>
            ) {
                closeProgress()


                if (response.body() != null) {
                    // A 200 code needs no action; the fragment already shows the saved values.
                    if (response.code().toString() == "200") {

                    } else if (response.code().toString() == "201" || response.code()
                            .toString() == "403"
                    ) {
                        expiredSessionResponse()
                    } else {

                        showToast(
                            this@CheckOutActivity,
                            getString(R.string.something_went_wrong),
                            3
                        )
                    }
                } else {

                    showToast(
                        this@CheckOutActivity,
                        getString(R.string.something_went_wrong),
                        3
                    )
                }
            }
        })
    }

    /**
     * Fields are checked in order: building (only when shown), street number, street name, suburb,
     * province, postal code. The check stops at the first blank field and sets
     * shouldExpandAddressView to true.
     */
    private fun validateDeliveryAddress() {
        // The building row's visibility is set by getAddressType from the address type, so the
        // building check follows the current type.
        if (findViewById<LinearLayout>(R.id.llBuldingName).visibility == View.VISIBLE) {

            // Whitespace-only input counts as blank, because each field is trimmed before the
            // empty test.
            val editTextInput = findViewById<EditText>(R.id.edtBuildingType).text.toString()
            if (editTextInput.trim().isEmpty()) {
                showToast(
                    this@CheckOutActivity,
                    "Enter Apartment, Complex, Office or Building Name",
                    0
                )
                shouldExpandAddressView = true
                return
            }
        }

        val doorNo = findViewById<EditText>(R.id.edtStreetNumber).text.toString()
        if (doorNo.trim().isEmpty()) {

            showToast(
                this@CheckOutActivity,
                getString(R.string.please_enter_street_number),
                0
            )
            shouldExpandAddressView = true
            return
        }
        val streetName = findViewById<EditText>(R.id.edtStreetName).text.toString()
        if (streetName.trim().isEmpty()) {

            showToast(
                this@CheckOutActivity,
                getString(R.string.please_enter_street_name),
                0
            )
            shouldExpandAddressView = true
            return
        }
        val suburb = findViewById<EditText>(R.id.edtSuburb).text.toString()
        if (suburb.trim().isEmpty()) {

            showToast(
                this@CheckOutActivity,
                getString(R.string.please_enter_suburb),
                0
            )
            shouldExpandAddressView = true
            return
        }
        val province = findViewById<EditText>(R.id.edtProvince).text.toString()
        if (province.trim().isEmpty()) {

            showToast(
                this@CheckOutActivity,
                getString(R.string.please_enter_province),
                0
            )
            shouldExpandAddressView = true
            return
        }
        val postalCode = findViewById<EditText>(R.id.edtPostalcode).text.toString()
        if (postalCode.trim().isEmpty()) {

            showToast(
                this@CheckOutActivity,
                getString(R.string.please_enter_postal_code),
                0
            )
            shouldExpandAddressView = true
            return
        }
    }

    /**
     * Starts the profile and store-message requests first, then builds the views that their
     * responses fill. Retrofit delivers these callbacks after this method has returned, so
     * contactDetailsFragment and the adapters are set by then. Offline, no request starts and only
     * a toast appears, leaving contact, address and slot sections empty.
     */
    private fun initViews() {
        if (Functions.isConnected(this)) {
            if (!isFinishing) {
                showProgress()
                getProfile()
                getClosedStoreMessage()
            }
        } else {

            showToast(this, getString(R.string.internet_connection), 0)
        }
        // The alcohol disclaimer is hidden by default. It is shown only when the stored cart has
        // an alcohol item and an alcohol message; a missing title or text leaves the layout's own
        // text in place.
        findViewById<CardView>(R.id.cvAlcoholDisclaimer).visibility = View.GONE
        val cartModel = SharedPrefManager.getCartData(this)
        if (cartModel != null) {
            if (cartModel.hasAlcoholItem) {
                if (cartModel.alcoholMessage != null) {
                    if (cartModel.alcoholMessage?.title != null) {
                        findViewById<TextView>(R.id.txtAlcoholDisclaimerTitle)?.text =
                            cartModel.alcoholMessage?.title
                    }
                    if (cartModel.alcoholMessage?.text != null) {
                        findViewById<TextView>(R.id.txtAlcoholDisclaimerText)?.text =
                            cartModel.alcoholMessage?.text
                    }
                    findViewById<CardView>(R.id.cvAlcoholDisclaimer).visibility = View.VISIBLE
                }
            }
        }
        // Created with this activity as listener, so a save inside the fragment reaches
        // successfullySavedContactDetails.
        contactDetailsFragment = ContactDetailsFragment(this)
        contactDetailsFragment!!.setListener(this)
        val contactDetailsTransaction = supportFragmentManager.beginTransaction()
        contactDetailsTransaction.add(R.id.contactDetailsFragment, contactDetailsFragment!!)
        contactDetailsTransaction.commit()
        findViewById<RecyclerView>(R.id.rvDeliveryTimeCheckOut).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        loadPaymentButton(paymentMethod)

        // Reads the extras written by the companion startActivity; absent extras fall back to 0.0
        // or an empty string.
        cartTotal = intent.getDoubleExtra("cartTotal", 0.0)

        leaveAtMyDoorDelivery = intent.getStringExtra("LEAVE_AT_MY_DOOR_DELIVERY") ?: ""

        // The coupon name and discount are used only for the analytics event after a confirmed
        // payment.
        couponName = intent.getStringExtra("coupon") ?: ""
        couponDiscount = intent.getDoubleExtra("discount", 0.0)
        deliveryFeeTotal = intent.getDoubleExtra("deliveryFeeTotal", 0.0)

        findViewById<TextView>(R.id.txtCartTotal_Checkout).text =
            "R" + Functions.formatNumber(cartTotal + deliveryFeeTotal)

        val ss = SpannableStringBuilder("By clicking the ‘Proceed with payment’ button, you\nconfirm that you have read, understood and accept our Terms and Condition")
        val fcsBlack = ForegroundColorSpan(ContextCompat.getColor(this, R.color.black))
        ss.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.black)),
            16,
            39,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        ss.setSpan(fcsBlack, 104, 124, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // A four-column grid with two-dp spacing for the address types.
        findViewById<RecyclerView>(R.id.rvAddressesType_checkout)?.layoutManager =
            GridLayoutManager(this, 4)
        findViewById<RecyclerView>(R.id.rvAddressesType_checkout)?.addItemDecoration(
            BaseActivity.GridSpacingItemDecoration(4, dpToPxConverter(2), true)
        )
        // Starts with the empty type list, the placeholder address's type id and a no-op click.
        // getAddressType later replaces the adapter with the fetched types and a working click.
        findViewById<RecyclerView>(R.id.rvAddressesType_checkout).adapter =
            GetAddressesTypeEditAdapter(
                this,
                true,
                getAddressesTypeList,
                userAddress.addressTypeID,
                CheckOutAddressTypeNoOpClick()
            )
        // The collapsed substitution description is filled from the fragment's substituteOption
        // right after the transaction is committed.
        substituteFragment = SubstituteRefundFragment(this, 1)
        val substituteTransaction = supportFragmentManager.beginTransaction()
        substituteTransaction.add(R.id.substituteRefundFragment, substituteFragment!!)
        substituteTransaction.commit()
        findViewById<TextView>(R.id.txtSubstituteOptionDescription)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.txtSubstituteOptionDescription)?.text =
            substituteFragment!!.substituteOption

        // Flips the delivery time card from the state the layout gives it; either way the
        // description stays visible.
        toggleDeliveryTimeView()

        // The address line is shown read-only from address2 of the still-empty userAddress;
        // getProfile later overwrites it with address1.
        findViewById<EditText>(R.id.edtAddress)?.setText(userAddress.address2)
        findViewById<EditText>(R.id.edtAddress)?.isEnabled = false
        findViewById<EditText>(R.id.edtAddress)?.setTextColor(Color.GRAY)

        // The suburb is filled and locked only when the field already holds text.
        if (findViewById<EditText>(R.id.edtSuburb)?.text.toString().trim().isNotEmpty()) {
            findViewById<EditText>(R.id.edtSuburb)?.setText(userAddress.suburb)
            findViewById<EditText>(R.id.edtSuburb)?.isEnabled = false
            findViewById<EditText>(R.id.edtSuburb)?.setTextColor(Color.GRAY)

        }
        findViewById<EditText>(R.id.edtStreetNumber)?.setText(userAddress.streetNumber)
        findViewById<EditText>(R.id.edtStreetName)?.setText(userAddress.address1)

        // A blank street number leaves the street name editable; otherwise a non-empty street name
        // is locked in gray.
        if (findViewById<EditText>(R.id.edtStreetNumber)?.text.toString().isBlank()) {

            findViewById<EditText>(R.id.edtStreetName)?.setText(userAddress.address1)
        } else if (findViewById<EditText>(R.id.edtStreetName)?.text.toString().trim()
                .isNotEmpty()
        ) {
            findViewById<EditText>(R.id.edtStreetName)?.setText(userAddress.address1)
            findViewById<EditText>(R.id.edtStreetName)?.isEnabled = false
            findViewById<EditText>(R.id.edtStreetName)?.setTextColor(Color.GRAY)
        }


        // Province and postal code are always set read-only and gray here.
        findViewById<EditText>(R.id.edtProvince)?.setText(userAddress.state)
        findViewById<EditText>(R.id.edtProvince)?.isEnabled = false
        findViewById<EditText>(R.id.edtProvince)?.setTextColor(Color.GRAY)

        findViewById<EditText>(R.id.edtPostalcode)?.setText(userAddress.postcode)
        findViewById<EditText>(R.id.edtPostalcode)?.isEnabled = false
        findViewById<EditText>(R.id.edtPostalcode)?.setTextColor(Color.GRAY)
    }

    /**
     * Fetches messages whose date range covers today. If one of them names the current mall, its
     * text goes into the delivery time description and delivery dates are not loaded. Every other
     * outcome except an expired session falls back to availableDateSlots.
     */
    private fun getClosedStoreMessage() {
        var query = ""
        try {
            val date = Date()
            // yyyy-MM-dd strings sort in date order, so the query's <= and >= string tests pick
            // messages active today, provided startDate and endDate use the same format.
            val formatter = SimpleDateFormat("yyyy-MM-dd")
            val currentDate: String = formatter.format(date)
            // The projection returns each message's text with its mall references resolved to id
            // and name, which the loop below compares. If formatting throws, the query stays empty
            // and is still sent.
            query =
                "*[_type == 'message' && startDate <= '$currentDate' && endDate >= '$currentDate']" +
                        "{_id, name, message,general,mall,mall[]->{id,name}}"
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Captured by the callback and set when any mall in any message matches.
        var flag = false
        RetroFitService.getSanityService().getClosedStoreMessage(query)
            .enqueue(object : Callback<SanityResponse?> {
                override fun onResponse(
                    call: Call<SanityResponse?>,
                    response: Response<SanityResponse?>
                ) {
                    if (response.body() != null) {
                        if (response.code().toString() == "200") {
                            val responseModel = response.body()!!
                            val closedStoreMessage: List<SliderDataResponse>? =
                                responseModel.result
                            // Mall ids are compared as strings, so getMallID is converted first.
                            val mallId = getMallID().toString()
                            if (closedStoreMessage != null) {
                                // Every match is written in turn, so when several messages match,
                                // the last one stays on screen.
                                for (item in closedStoreMessage) {
                                    if (item.mall == null) {
                                        continue
                                    }
                                    for (mall in item.mall!!) {
                                        if (mall.id == mallId) {
                                            findViewById<TextView>(R.id.txtDeliveryTimeDescription)?.text =
                                                item.message
                                            findViewById<TextView>(R.id.txtDeliveryTimeDescription)?.visibility =
                                                View.VISIBLE
                                            flag = true
                                        }
                                    }
                                }
                            }
                            if (!flag) {
                                availableDateSlots()
                            }
                        } else if (response.code().toString() == "201" || response.code()
                                .toString() == "403"
                        ) {
                            showToast(
                                this@CheckOutActivity,
                                getString(R.string.session_time_out),
                                3
                            )
                            PrefUtils.setLoggedIn(this@CheckOutActivity, false)
                            PrefUtils.setCARTID(this@CheckOutActivity, "")
                            PrefUtils.setADDRESS(this@CheckOutActivity, "")
                            SignInActivity.startActivity(
                                this@CheckOutActivity,
                                "HomePage"
                            )
                            finish()
                        } else {
                            // Other codes still load dates, then show the HTTP reason phrase or a
                            // generic message.
                            availableDateSlots()
                            showToast(
                                this@CheckOutActivity,
                                response.message() ?: getString(R.string.something_went_wrong),
                                3
                            )
                        }
                    } else {
                        availableDateSlots()
                        showToast(
                            this@CheckOutActivity,
                            response.message() ?: getString(R.string.something_went_wrong),
                            3
                        )
                    }
                }

                override fun onFailure(call: Call<SanityResponse?>, t: Throwable) {
                    // A network failure is logged, and dates are loaded as if no message existed.
                    availableDateSlots()
                    t.printStackTrace()
                    Log.e("StoreMessage", "" + Unit)
                }
            })
    }

    /**
     * Closing writes "name surname mobile" as the summary and saves through updateContactDetails.
     * Opening shows the fragment's card and hides the summary. The keyboard is closed first either
     * way.
     */
    private fun toggleContactDetailsView() {
        val paddingTwenty = resources.getDimensionPixelSize(R.dimen.padding_20)
        closeKeyBoardIfOpened()
        if (findViewById<CardView>(R.id.contactDetailsCard).visibility == View.VISIBLE) {
            findViewById<TextView>(R.id.txtContact_Details_Edit).text = getText(R.string.edit)
            findViewById<CardView>(R.id.contactDetailsCard).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llContactDetails).setPadding(
                paddingTwenty, paddingTwenty, paddingTwenty, paddingTwenty
            )
            findViewById<LinearLayout>(R.id.llContactDetails)
                .setBackgroundColor(ContextCompat.getColor(this, R.color.white))
            findViewById<TextView>(R.id.txtContactDetailsDescription).text =
                contactDetailsFragment?.name.toString() + " " + contactDetailsFragment?.surname.toString() + " " + contactDetailsFragment?.mobileNumber.toString()
            findViewById<TextView>(R.id.txtContactDetailsDescription).visibility = View.VISIBLE

            updateContactDetails()
        } else {
            findViewById<TextView>(R.id.txtContact_Details_Edit).text = getText(R.string.close)
            findViewById<CardView>(R.id.contactDetailsCard).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llContactDetails).background = null
            findViewById<LinearLayout>(R.id.llContactDetails).setPadding(
                paddingTwenty,
                paddingTwenty,
                paddingTwenty,
                paddingTwenty
            )
            findViewById<TextView>(R.id.txtContactDetailsDescription).visibility = View.GONE
        }
    }

    /**
     * Used once, from initViews. Unlike the click handler, it closes the card without requiring a
     * chosen time.
     */
    private fun toggleDeliveryTimeView() {
        if (findViewById<CardView>(R.id.deliveryTimeCard).visibility == View.VISIBLE) {
            findViewById<TextView>(R.id.txtEditDeliveryTime)?.text = getString(R.string.edit)
            findViewById<CardView>(R.id.deliveryTimeCard).visibility = View.GONE
            val paddingTwenty = resources.getDimensionPixelSize(R.dimen.padding_20)
            findViewById<LinearLayout>(R.id.llDeliveryTime2).setPadding(
                paddingTwenty, paddingTwenty, paddingTwenty, paddingTwenty
            )
            findViewById<LinearLayout>(R.id.llDeliveryTime2)
                .setBackgroundColor(ContextCompat.getColor(this, R.color.white))
            findViewById<TextView>(R.id.txtDeliveryTimeDescription).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.txtEditDeliveryTime)?.text = getString(R.string.close)
            findViewById<CardView>(R.id.deliveryTimeCard)?.visibility = View.VISIBLE
            val paddingTwenty = resources.getDimensionPixelSize(R.dimen.padding_20)
            findViewById<LinearLayout>(R.id.llDeliveryTime2).setPadding(
                paddingTwenty, paddingTwenty, paddingTwenty, paddingTwenty
            )
            findViewById<LinearLayout>(R.id.llDeliveryTime2)?.background = null
            findViewById<TextView>(R.id.txtDeliveryTimeDescription)?.visibility = View.VISIBLE
        }
    }

    /**
     * Flips the no-tip button. Tag 0 becomes selected (filled background, white text, tag 1), and
     * any other tag becomes unselected (bordered, black text, tag 0). Callers set the tag to the
     * opposite of the state they want before calling, to force that state.
     */
    private fun toggleNoTipBtn() {
        if (findViewById<TextView>(R.id.txtTipNotNow)?.tag == 0) {
            findViewById<TextView>(R.id.txtTipNotNow)?.setBackgroundResource(R.drawable.tab_order_rectangle)
            findViewById<TextView>(R.id.txtTipNotNow)?.setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.txtTipNotNow)?.tag = 1
        } else {
            findViewById<TextView>(R.id.txtTipNotNow)?.setBackgroundResource(R.drawable.edit_text_border)
            findViewById<TextView>(R.id.txtTipNotNow)?.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.black
                )
            )
            findViewById<TextView>(R.id.txtTipNotNow)?.tag = 0
        }
    }

    /**
     * The same flip as toggleNoTipBtn, applied to the 10 button.
     */
    private fun toggleTenTipBtn() {
        if (findViewById<TextView>(R.id.txtTipTen)?.tag == 0) {
            findViewById<TextView>(R.id.txtTipTen)?.setBackgroundResource(R.drawable.tab_order_rectangle)
            findViewById<TextView>(R.id.txtTipTen)?.setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.txtTipTen)?.tag = 1
        } else {
            findViewById<TextView>(R.id.txtTipTen)?.setBackgroundResource(R.drawable.edit_text_border)
            findViewById<TextView>(R.id.txtTipTen)?.setTextColor(ContextCompat.getColor(
                this, R.color.black)
            )
            findViewById<TextView>(R.id.txtTipTen)?.tag = 0
        }
    }

    /**
     * The same flip as toggleNoTipBtn, applied to the 15 button.
     */
    private fun toggleFifteenTipBtn() {
        if (findViewById<TextView>(R.id.txtTipFifteen)?.tag == 0) {
            findViewById<TextView>(R.id.txtTipFifteen)
                ?.setBackgroundResource(R.drawable.tab_order_rectangle)
            findViewById<TextView>(R.id.txtTipFifteen)?.setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.txtTipFifteen)?.tag = 1
        } else {
            findViewById<TextView>(R.id.txtTipFifteen)
                ?.setBackgroundResource(R.drawable.edit_text_border)
            findViewById<TextView>(R.id.txtTipFifteen)?.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.black
                )
            )
            findViewById<TextView>(R.id.txtTipFifteen)?.tag = 0
        }
    }

    /**
     * Sends the chosen substitution option to the server, and on success shows the server's
     * message as a toast. It handles HTTP codes and body status like updateAddress, except that an
     * expired session calls expiredSessionResponse without finishing this screen.
     */
    private fun updateSubstitute(substitutionOption: String) {
        if (!isFinishing) {
            showProgress()
        }

        val updateSubstituteOptionReq = UpdateSubstituteOptionReq()
        updateSubstituteOptionReq.substitute_option = substitutionOption

        RetroFitService.getService().updateSubstituteOption(
            PrefUtils.getSESSION(this),
            updateSubstituteOptionReq
        ).enqueue(object : Callback<MessageStatusResponse> {
            override fun onFailure(call: Call<MessageStatusResponse>, t: Throwable) {
                closeProgress()
                Log.e("SUBSTITUTE_OPTION", "Failed to update substitution option")
            }

            override fun onResponse(
                call: Call<MessageStatusResponse>,
                response: Response<MessageStatusResponse>
            ) {
                if (response.body() != null) {
                    if (response.code().toString() == "200") {
                        if (response.body()!!.status == "200") {
                            if (response.body()!!.status == "200") {
                                showToast(
                                    this@CheckOutActivity,
                                    response.body()!!.message,
                                    1
                                )
                            } else {
                                showToast(
                                    this@CheckOutActivity,
                                    response.message(),
                                    3
                                )
                            }
                        }
                    } else if (response.code().toString() == "404") {

                        showToast(
                            this@CheckOutActivity,
                            response.body()!!.message,
                            0,
                            CustomToast.LENGTH_LONG
                        )
                    } else if (response.code().toString() == "201" || response.code()
                            .toString() == "403"
                    ) {
                        expiredSessionResponse()
                    } else {
                        showToast(
                            this@CheckOutActivity,
                            response.message() ?: getString(R.string.something_went_wrong),
                            3
                        )
                    }
                } else {

                    showToast(
                        this@CheckOutActivity,
                        getString(R.string.something_went_wrong),
                        3
                    )
                }
            }
        })
    }

    /**
     * Loads the profile and the address together. The first profile entry fills the contact
     * fragment, and the address fills every address field and starts getAddressType. Address
     * validation then decides whether the address card opens or collapses to a summary.
     */
    private fun getProfile() {
        val getProfileRequest = GetProfileRequest()
        // The app version and device OS travel with the request.
        getProfileRequest.setAppVersion(Functions.getAppVersion())
        getProfileRequest.setDeviceOS(Functions.getDeviceOS())

        RetroFitService.getService()
            .getProfile(PrefUtils.getSESSION(this), getProfileRequest)
            .enqueue(object : Callback<GetProfileResponse> {
                override fun onFailure(call: Call<GetProfileResponse>, t: Throwable) {
                    closeProgress()
                    t.printStackTrace()
                    Log.e("GET_PROFILE", "" + Unit)
                }

                override fun onResponse(
                    call: Call<GetProfileResponse>, response: Response<GetProfileResponse>
                ) {
                    // Closes the progress opened in initViews; availableDateSlots closes it too.
                    closeProgress()

                    if (response.body() != null) {
                        if (response.code().toString() == "200") {
                            userProfileResponse = response.body()!!.details
                            if (userProfileResponse != null && userProfileResponse!!.profile != null) {
                                contactDetailsFragment!!.name = (
                                    userProfileResponse!!.profile!![0].fname
                                )
                                contactDetailsFragment!!.surname = (
                                    userProfileResponse!!.profile!![0].sname
                                )
                                contactDetailsFragment!!.mobileNumber = (
                                    userProfileResponse!!.profile!![0].phone
                                )
                                contactDetailsFragment!!.alternativeNumber = (
                                    userProfileResponse!!.profile!![0].altPhone
                                )
                                // Valid contact data collapses the card to a one-line summary.
                                // Invalid data keeps the card open with a Close label so the user
                                // can complete it.
                                if (contactDetailsFragment!!.isDataValid()) {
                                    findViewById<CardView>(R.id.contactDetailsCard).visibility =
                                        View.GONE
                                    findViewById<TextView>(R.id.txtContactDetailsDescription).visibility =
                                        View.VISIBLE
                                    findViewById<TextView>(R.id.txtContactDetailsDescription).text =
                                        contactDetailsFragment!!.name
                                            .toString() + " " + contactDetailsFragment!!.surname
                                            .toString() + " " + contactDetailsFragment!!.mobileNumber
                                            .toString()

                                } else {
                                    findViewById<TextView>(R.id.txtContactDetailsDescription)?.visibility =
                                        View.GONE
                                    findViewById<TextView>(R.id.txtContact_Details_Edit)?.text =
                                        getString(R.string.close)
                                    findViewById<CardView>(R.id.contactDetailsCard)?.visibility =
                                        View.VISIBLE
                                }
                            }
                            if (userProfileResponse != null && userProfileResponse!!.address != null) {
                                // Replaces the placeholder address from initViews, so later
                                // summaries and the order flow use the profile's values.
                                userAddress = userProfileResponse!!.address!!
                                findViewById<EditText>(R.id.edtStreetNumber)?.setText(
                                    userAddress.streetNumber
                                )
                                findViewById<EditText>(R.id.edtStreetName)?.setText(
                                    userAddress.address1
                                )
                                // The address line shows address1 here, where initViews had put
                                // address2.
                                findViewById<EditText>(R.id.edtAddress)?.setText(
                                    userAddress.address1
                                )
                                findViewById<EditText>(R.id.edtBuildingType)?.setText(
                                    userAddress.building
                                )
                                findViewById<EditText>(R.id.edtSuburb)?.setText(
                                    userAddress.suburb
                                )
                                findViewById<EditText>(R.id.edtProvince)?.setText(
                                    userAddress.state
                                )
                                findViewById<EditText>(R.id.edtPostalcode)?.setText(
                                    userAddress.postcode
                                )

                                // The address's type id is passed as the preselected item. The
                                // call is asynchronous, and its callback shows or hides the
                                // building row.
                                getAddressType(userAddress.addressTypeID)

                                validateDeliveryAddress()

                                // A blank required field opens the address card with a Close
                                // label. A complete address collapses it to a summary and locks
                                // the suburb.
                                if (shouldExpandAddressView) {
                                    findViewById<CardView>(R.id.addressCardView)?.visibility =
                                        View.VISIBLE
                                    findViewById<TextView>(R.id.txtDeliveryAddressDescription)?.visibility =
                                        View.GONE
                                    findViewById<TextView>(R.id.txtDeliveryAddressDescription)?.text =
                                        userAddress.streetNumber + " " + userAddress.address1 + ", " + userAddress.suburb + ", " + userAddress.city + ", " + userAddress.state + ", " + userAddress.postcode + " "
                                    val paddingTwenty =
                                        resources.getDimensionPixelSize(R.dimen.padding_20)
                                    findViewById<LinearLayout>(R.id.llDeliveryAddressLabel)?.setPadding(
                                            paddingTwenty,
                                            paddingTwenty,
                                            paddingTwenty,
                                            paddingTwenty
                                        )
                                    findViewById<LinearLayout>(R.id.llDeliveryAddressLabel)?.background =
                                        null
                                    findViewById<TextView>(R.id.txtDelivery_Address_Edit)?.text =
                                        getString(R.string.close)
                                }
                                else {
                                    findViewById<CardView>(R.id.addressCardView)?.visibility =
                                        View.GONE
                                    findViewById<TextView>(R.id.txtDeliveryAddressDescription)?.visibility =
                                        View.VISIBLE
                                    findViewById<TextView>(R.id.txtDeliveryAddressDescription)?.text =
                                        userAddress.streetNumber + " " + userAddress.address1 + ", " + userAddress.suburb + ", " + userAddress.city + ", " + userAddress.state + ", " + userAddress.postcode + " "
                                    val paddingTwenty =
                                        resources.getDimensionPixelSize(R.dimen.padding_20)
                                    findViewById<LinearLayout>(R.id.llDeliveryAddressLabel).setPadding(
                                        paddingTwenty,
                                        paddingTwenty,
                                        paddingTwenty,
                                        paddingTwenty
                                    )
                                    findViewById<LinearLayout>(R.id.llDeliveryAddressLabel)?.setBackgroundColor(
                                        ContextCompat.getColor(
                                            this@CheckOutActivity, R.color.white
                                        )
                                    )

                                    findViewById<EditText>(R.id.edtSuburb)?.setText(
                                        userAddress.suburb
                                    )
                                    findViewById<EditText>(R.id.edtSuburb)?.isEnabled = false
                                    findViewById<EditText>(R.id.edtSuburb)?.setTextColor(Color.GRAY)

                                    // The same street-name rule as in initViews: editable when the
                                    // street number is blank, otherwise locked when filled.
                                    if (findViewById<EditText>(R.id.edtStreetNumber)?.text.toString().isBlank()) {

                                        findViewById<EditText>(R.id.edtStreetName)?.setText(
                                            userAddress.address1
                                        )
                                    } else if (findViewById<EditText>(R.id.edtStreetName)?.text.toString().trim().isNotEmpty()) {
                                        findViewById<EditText>(R.id.edtStreetName)?.setText(
                                            userAddress.address1
                                        )
                                        findViewById<EditText>(R.id.edtStreetName)?.isEnabled =
                                            false
                                        findViewById<EditText>(R.id.edtStreetName)?.setTextColor(
                                            Color.GRAY
                                        )
                                    }
                                }
                            }

                        } else if (response.code().toString() == "201" || response.code()
                                .toString() == "403"
                        ) {
                            // Expiry here signs in with the "CartPage" tag, after clearing the
                            // login flag, cart id and address.
                            showToast(
                                this@CheckOutActivity,
                                getString(R.string.session_time_out),
                                3
                            )
                            PrefUtils.setLoggedIn(this@CheckOutActivity, false)
                            PrefUtils.setCARTID(this@CheckOutActivity, "")
                            PrefUtils.setADDRESS(this@CheckOutActivity, "")
                            SignInActivity.startActivity(
                                this@CheckOutActivity,
                                "CartPage"
                            )
                            finish()
                        } else {
                            showToast(
                                this@CheckOutActivity,
                                response.message() ?: getString(R.string.something_went_wrong),
                                3
                            )
                        }
                    } else {
                        showToast(
                            this@CheckOutActivity,
                            response.message() ?: getString(R.string.something_went_wrong),
                            3
                        )
                    }
                }

            })
    }

    /**
     * Only dates whose is_open is not 0 are kept. The labels are "Today", "Tomorrow" or "EEEE, dd
     * MMM". The description text shows the first date, the one time slots are requested for.
     * With no open dates, slots are requested for today's date.
     */
    private fun availableDateSlots() {
        val cartid = PrefUtils.getCARTID(this)
        val request = AvailableDateSlotRequest()
        request.cartID = cartid
        // The request carries the cart id and mall id; the session token comes from preferences.
        request.mallID = getMallID()

        RetroFitService.getService().availableDates(PrefUtils.getSESSION(this), request)
            .enqueue(object : Callback<BaseResponse<List<AvailableDateSlotResponse>>> {
                override fun onResponse(call: Call<BaseResponse<List<AvailableDateSlotResponse>>>, response: Response<BaseResponse<List<AvailableDateSlotResponse>>>) {
                    // Progress is closed before the body is examined, so every outcome leaves it
                    // closed.
                    closeProgress()
                    if (response.body() != null) {
                        // A status other than 200, 201 or 403 does nothing, and progress stays
                        // closed.
                        if (response.body()!!.status != null) {
                            if (response.body()!!.details != null && response.body()!!.status.equals(
                                    "200", ignoreCase = false
                                )
                            ) {
                                // Cleared before refilling so that a repeated response does not
                                // add duplicates.
                                availableDates.clear()
                                val slots = response.body()!!.details
                                // Walks every returned slot once, with i and n advancing together.
                                // For example, three dates with is_open 1, 0 and 1 keep the first
                                // and third.
                                var n = 0
                                if (slots.isNotEmpty()) {
                                    val slotCount = slots.size
                                    var i = 0
                                    if (i <= slotCount - 1) {
                                        do {
                                            if (slots[i].is_open != 0) {
                                                availableDates.add(slots[i])
                                            }
                                            i++
                                            n = i
                                        } while (n <= slotCount - 1)
                                    }
                                }

                                val dateSdf = SimpleDateFormat("yyyy-MM-dd")
                                val displayMonthSdf = SimpleDateFormat("dd MMM")
                                val dayNoSdf = SimpleDateFormat("EEEE, dd MMM")
                                val fullMonthSdf = SimpleDateFormat("dd MMMM yyyy")
                                val lastDateIndex: Int = availableDates.size - 1
                                if (lastDateIndex >= 0) {
                                    var i = 0
                                    do {
                                        // Dates arrive as yyyy-MM-dd text and are parsed with the
                                        // matching pattern.
                                        val date: Date = dateSdf.parse(availableDates[i].date)
                                        if (DateUtils.isToday(date.time)) {
                                            availableDates[i].displayDate = "Today"
                                        } else if (DateUtils.isToday(date.time - DateUtils.DAY_IN_MILLIS)) {
                                            availableDates[i].displayDate = "Tomorrow"
                                        } else {
                                            availableDates[i].displayDate = dayNoSdf.format(date)
                                        }
                                        // Only the first date writes the description, as its label
                                        // followed by the day, full month name and year.
                                        if (i == 0) findViewById<TextView>(R.id.txtDeliveryTimeDescription).text =
                                            availableDates[i].displayDate + ", " + fullMonthSdf.format(
                                                date
                                            )

                                        i++
                                        n = i
                                    } while (n <= lastDateIndex)
                                }

                                if (availableDates.size > 0) {
                                    // Slots are requested only for the first open date; the user
                                    // sees the slots for that date.
                                    getTimeSlot(availableDates[0].date)
                                } else {
                                    findViewById<TextView>(R.id.txtDeliveryTimeDescription)?.text =
                                        "Sorry, all our timeslots are full for today."
                                    getTimeSlot("")
                                }
                            } else if (response.body()!!.status.equals(
                                    "201", ignoreCase = false
                                ) || response.body()!!.status.equals(
                                    "403",
                                    ignoreCase = false
                                )
                            ) {
                                // This expiry path marks the session invalid and clears the stored
                                // cart data, whereas other paths clear the login flag and cart id.
                                Functions.showToast(
                                    this@CheckOutActivity,
                                    getString(R.string.session_time_out),
                                    3
                                )
                                PrefUtils.setSessionValid(this@CheckOutActivity, false)
                                SharedPrefManager.setCartData(this@CheckOutActivity, null)
                                PrefUtils.setADDRESS(this@CheckOutActivity, "")
                                SignInActivity.startActivity(
                                    this@CheckOutActivity, "checkout"
                                )
                                finish()
                            }
                        }
                    } else {
                        // A response without a body opens the shared alert dialog unless the
                        // screen is closing.
                        if (!isFinishing) {

                            Functions.openAlertDialog(this@CheckOutActivity)
                        }
                    }
                }

                override fun onFailure(call: Call<BaseResponse<List<AvailableDateSlotResponse>>>, t: Throwable) {
                    // A network failure closes progress and logs; the description keeps whatever
                    // text it already had.
                    closeProgress()
                    t.printStackTrace()
                    Log.e("availableDates", "" + Unit)
                }
            })
    }

    /**
     * Fetches time slots for one date and shows them as a horizontal list whose item clicks go to
     * CheckOutTimeClick. An empty slot list sets noTimeSlotsAvailable and shows the no-slots text
     * in the description and as a toast.
     */
    private fun getTimeSlot(dateOriginal: String) {
        var date = dateOriginal
        // A blank date falls back to today, formatted as yyyy-MM-dd to match the dates from
        // availableDates.
        if (date.isBlank()) {

            date = SimpleDateFormat("yyyy-MM-dd").format(Date())
        }
        val request = TimeSlotRequest()
        request.cartID = PrefUtils.getCARTID(this)
        request.date = date
        // The mall id is sent as text and the store id comes from getBaseStoreID.
        request.mallID = getMallID().toString()
        request.storeID = getBaseStoreID()

        RetroFitService.getService().getTimeSlots(PrefUtils.getSESSION(this), request)
            .enqueue(object : Callback<BaseResponse<List<TimeSlotResponse>>> {
                override fun onResponse(call: Call<BaseResponse<List<TimeSlotResponse>>>, response: Response<BaseResponse<List<TimeSlotResponse>>>) {
                    if (response.body() != null) {
                        if (response.body()!!.status != null) {
                            if (response.body()!!.status.equals(
                                    "200",
                                    ignoreCase = false
                                )
                            ) {
                                if (response.body()!!.details != null && response.body()!!.details
                                        .isNotEmpty()
                                ) {
                                    // The slot list is kept in timeSlotResponseList as well as
                                    // handed to the adapter.
                                    timeSlotResponseList =
                                        response.body()!!.details
                                    findViewById<RecyclerView>(R.id.rvDeliveryTimeCheckOut).adapter =
                                        DeliveryTimeAdapter(
                                            this@CheckOutActivity, timeSlotResponseList,
                                            CheckOutTimeClick(this@CheckOutActivity)
                                        )

                                } else {
                                    findViewById<TextView>(R.id.txtDeliveryTimeDescription)?.text =
                                        getString(R.string.no_timeSlots)
                                    findViewById<TextView>(R.id.txtDeliveryTimeDescription)?.visibility =
                                        View.VISIBLE
                                    noTimeSlotsAvailable = true
                                    showToast(
                                        this@CheckOutActivity,
                                        getString(R.string.no_timeSlots),
                                        0
                                    )
                                }
                            } else if (response.body()!!.status == "201") {
                                showToast(
                                    this@CheckOutActivity,
                                    getString(R.string.session_time_out),
                                    3
                                )
                                PrefUtils.setLoggedIn(this@CheckOutActivity, false)
                                PrefUtils.setCARTID(this@CheckOutActivity, "")
                                PrefUtils.setADDRESS(this@CheckOutActivity, "")
                                SignInActivity.startActivity(
                                    this@CheckOutActivity,
                                    "checkout"
                                )
                                finish()
                            } else {
                                findViewById<TextView>(R.id.txtDeliveryTimeDescription)?.text = response.body()!!.message
                                findViewById<TextView>(R.id.txtDeliveryTimeDescription)?.visibility =
                                    View.VISIBLE
                            }
                        } else {
                            // A body without a status opens the alert dialog. A missing body does
                            // nothing, and a network failure is only logged.
                            if (!isFinishing) Functions.openAlertDialog(this@CheckOutActivity)
                        }
                    }
                }

                override fun onFailure(call: Call<BaseResponse<List<TimeSlotResponse>>>, t: Throwable) {
                    t.printStackTrace()
                    Log.e("TimeSlotResponse", "" + Unit)
                }
            })
    }

    /**
     * Builds the order from device details, the delivery instructions field, timeSlot and
     * tippedAmount, so it must run after the proceed handler has resolved the tip. A 200 status
     * stores the order id and moves on to payment, while 400 and other statuses show the server's
     * message.
     */
    private fun createOrder() {
        if (!isFinishing) {
            showProgress()
        }

        val createOrderRequest = CreateOrderRequest()
        createOrderRequest.userAgent = "Android"
        createOrderRequest.deviceAppVersion = Functions.getAppVersion()
        createOrderRequest.deviceOS = Functions.getDeviceOS()
        createOrderRequest.device_Token = PrefUtils.getFCMToken(this)
        createOrderRequest.deviceName = Functions.getDeviceName()
        // The instructions are whatever the box holds, including text filled in by the
        // leave-at-door button.
        createOrderRequest.delivery_instruction = findViewById<EditText>(R.id.edtDeliveryInstructions).text.toString()
        createOrderRequest.timeslot = timeSlot
        createOrderRequest.allowExpensiveSubs = 1
        createOrderRequest.tip = 0
        createOrderRequest.hasChat = 1

        // The order's tip is tippedAmount in whole rand, for example 15 when the 15 button was
        // selected.
        createOrderRequest.tip = tippedAmount
        CartService.createOrder(
            PrefUtils.getSESSION(this), createOrderRequest, object : CartService.OnCreateOrder {
                override fun onCreateOrder(it: CreateOrderResponse) {
                    closeProgress()

                    when (it.status) {
                        "200" -> {
                            // The order id arrives as text and is stored as a Long, which
                            // selectedPaymentMethod reads for the payment request.
                            orderId = it.orderID.toLong()

                            if (it.status == "400") {
                                showToast(this@CheckOutActivity, it.message, 2)
                            }

                            selectedPaymentMethod(PaymentMethod.Peach)
                        }

                        "400" -> {
                            // Statuses 400 and any other unknown status show the server's message,
                            // and no payment starts.
                            showToast(this@CheckOutActivity, it.message, 2)
                        }

                        "403", "201" -> {
                            showToast(
                                this@CheckOutActivity,
                                getString(R.string.session_time_out),
                                3
                            )
                            PrefUtils.setLoggedIn(this@CheckOutActivity, false)
                            PrefUtils.setCARTID(this@CheckOutActivity, "")
                            PrefUtils.setADDRESS(this@CheckOutActivity, "")
                            SignInActivity.startActivity(this@CheckOutActivity, "checkout")
                            finish()
                        }

                        else -> {

                            showToast(this@CheckOutActivity, it.message, 2)
                        }
                    }
                }

                // On a failed request, progress is closed and nothing else is shown.
                override fun onError() {
                    closeProgress()
                }
            }
        )
    }

    /**
     * Opens the SDK checkout screen for the checkout id returned by the payment request. The
     * settings take payment brands and provider mode from shared helpers and a shopper result URL
     * built from the app's callback string plus "://callback". Payment details are always stored,
     * and the total amount is required.
     */
    private fun initPeachSDK(data: String) {
        val settings =
            CheckoutSettings(data, Functions.getPaymentBrands(), AppConstants.PEACH_PROVIDER_MODE)
                .setShopperResultUrl(getString(R.string.callback) + "://callback")
                .setStorePaymentDetailsMode(CheckoutStorePaymentDetailsMode.ALWAYS)
                .setTotalAmountRequired(true)

        // The SDK's checkout intent is given CheckoutBroadcastReceiver in this package as its
        // receiver component.
        val componentName =
            ComponentName(packageName, CheckoutBroadcastReceiver::class.java.name)
        val intent = settings.createCheckoutActivityIntent(this, componentName)

        intent.putExtra("orderId", orderId.toString())

        // The result returns to onActivityResult under this request code.
        startActivityForResult(intent, 242)
    }


    /**
     * Handles two results: the loyalty scanner and the payment SDK. The scanner branch runs for
     * any OK result with a non-blank scannerValue, and the payment branch runs only for the SDK's
     * request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e("[RECEIVED_DATA]", "$requestCode :: $resultCode")
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            val loyaltyCardNumberResponse = data?.getStringExtra("scannerValue")
            if (loyaltyCardNumberResponse != null && loyaltyCardNumberResponse.isNotBlank()) {
                loyaltyCardNumber = loyaltyCardNumberResponse
            }
        }

        if (requestCode == 242) {
            when (resultCode) {
                // On SDK success the server is notified with notifyReq. Only a 200 status opens
                // the confirmation screen and records the checkout event.
                CheckoutActivity.RESULT_OK -> {

                    RetroFitService.getService()
                        .makePeachNotify(PrefUtils.getSESSION(this), notifyReq).enqueue(object :
                            Callback<BaseResponse<Any>> {
                            override fun onResponse(
                                call: Call<BaseResponse<Any>>,
                                response: Response<BaseResponse<Any>>
                            ) {
                                when (response.body()?.status) {
                                    "200" -> {

                                        // The confirmation receives orderId, cartTotal as text
                                        // without the fee or tip, and the payment method name.
                                        OrderConfirmationActivity.launchActivity(
                                            this@CheckOutActivity, orderId, cartTotal.toString(),
                                            paymentMethod.toString()
                                        )

                                        FireBaseAnalytics.checkOutCompleted(
                                            this@CheckOutActivity, orderId.toString(), cartTotal,
                                            couponName, couponDiscount, firebaseAnalytics
                                        )
                                    }

                                    "201", "403" -> {

                                        showToast(
                                            this@CheckOutActivity,
                                            getString(R.string.session_time_out),
                                            3
                                        )
                                        PrefUtils.setLoggedIn(this@CheckOutActivity, false)
                                        PrefUtils.setCARTID(this@CheckOutActivity, "")
                                        PrefUtils.setADDRESS(this@CheckOutActivity, "")
                                        SignInActivity.startActivity(
                                            this@CheckOutActivity,
                                            "checkout"
                                        )
                                        finish()
                                    }

                                    else -> {
                                        // Other statuses show the body message, or a fixed text
                                        // when there is no body.
                                        showToast(
                                            this@CheckOutActivity,
                                            response.body()?.message
                                                ?: "An unexpected error occurred",
                                            3
                                        )
                                    }
                                }
                            }

                            // A failed notify call logs the error and shows a network error toast;
                            // the confirmation screen is not opened.
                            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                                Log.e(
                                    "[MAKE_PEACH_NOTIFY]",
                                    "FAILED: ${t.message} ${t.cause}"
                                )

                                Functions.showToast(
                                    this@CheckOutActivity,
                                    resources.getString(R.string.network_error),
                                    3, CustomToast.LENGTH_LONG
                                )
                            }
                        })
                }

                CheckoutActivity.RESULT_CANCELED -> {

                    // Cancelling in the SDK only shows a toast; the created order and this screen
                    // stay as they are.
                    showToast(
                        this@CheckOutActivity,
                        getString(R.string.shopper_cancel),
                        3
                    )
                }

                CheckoutActivity.RESULT_ERROR -> {
                    // The error is read from the extra under the SDK's result-error key and logged
                    // with its info, message and code. The toast shows its string form, which
                    // reads "null" when the extra is missing.
                    val error = data?.getParcelableExtra<PaymentError>("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_ERROR")

                    Log.e("[PEACH_PAYMENT]", "ERROR: ${error?.errorInfo} :: ${error?.errorMessage} :: ${error?.errorCode}")

                    showToast(this@CheckOutActivity, error.toString(), 3)
                }
            }
        }
    }

    /**
     * Fetches the address types and rebuilds the type grid, with position (which getProfile passes
     * as the address type id) preselected and CheckOutAddressTypeClick as the click handler.
     * Offline, only the connection toast appears.
     */
    private fun getAddressType(position: Int) {
        if (Functions.isConnected(this)) {

            val addressesTypeRequest = RetroFitService.getService().getAddressesType()
            addressesTypeRequest.enqueue(object : Callback<GetAddressesTypeResponse> {
                override fun onResponse(
                    call: Call<GetAddressesTypeResponse>,
                    response: Response<GetAddressesTypeResponse>
                ) {
                    if (response.body() != null) {
                        if (response.body()?.status != null) {
                            if (response.code().toString() == "200") {
                                if (response.body() != null && response.body()!!.details != null && response.body()!!.details!!.isNotEmpty()) {
                                    getAddressesTypeList =
                                        response.body()!!.details!!

                                    // Any type other than Home shows the building row, labelled
                                    // with the type name followed by " Details *". The row shown
                                    // here is what makes validateDeliveryAddress check the
                                    // building field.
                                    addressType = userAddress.addressType.toString()

                                    if (addressType != "Home") {
                                        findViewById<LinearLayout>(R.id.llBuldingName).visibility =
                                            View.VISIBLE
                                        findViewById<TextView>(R.id.txtBuldingType).text =
                                            "$addressType Details *"
                                    } else {
                                        findViewById<LinearLayout>(R.id.llBuldingName).visibility =
                                            View.GONE
                                    }
                                    findViewById<RecyclerView>(R.id.rvAddressesType_checkout).adapter =
                                        GetAddressesTypeEditAdapter(
                                            this@CheckOutActivity,
                                            true,
                                            getAddressesTypeList,
                                            position,
                                            CheckOutAddressTypeClick(this@CheckOutActivity)
                                        )
                                } else {

                                    // A successful code with an empty type list shows the server's
                                    // message and leaves the earlier adapter in place.
                                    showToast(
                                        this@CheckOutActivity,
                                        response.body()!!.message,
                                        3
                                    )

                                }
                            } else if (response.code().toString() == "201" || response.code()
                                    .toString() == "403"
                            ) {
                                // On expiry the saved login, cart id and address are cleared and
                                // sign-in opens before the toast is shown.
                                PrefUtils.setLoggedIn(this@CheckOutActivity, false)
                                PrefUtils.setCARTID(this@CheckOutActivity, "")
                                PrefUtils.setADDRESS(this@CheckOutActivity, "")
                                SignInActivity.startActivity(
                                    this@CheckOutActivity,
                                    "checkout"
                                )
                                finish()

                                showToast(
                                    this@CheckOutActivity, getString(R.string.session_time_out),
                                    3
                                )

                            } else {
                                Functions.showToast(
                                    this@CheckOutActivity,
                                    response.body()!!.message,
                                    3
                                )
                            }
                        } else {
                            // A body without a status opens the alert dialog unless the screen is
                            // closing.
                            if (!isFinishing) {
                                Functions.openAlertDialog(this@CheckOutActivity)
                            }
                        }
                    } else {

                        showToast(
                            this@CheckOutActivity,
                            getString(R.string.something_went_wrong),
                            3
                        )
                    }
                }

                override fun onFailure(call: Call<GetAddressesTypeResponse>, t: Throwable) {
                    // A network failure is only logged, so the grid keeps its empty placeholder
                    // adapter.
                    t.printStackTrace()
                    Log.e("getAddressesType", "" + Unit)
                }
            })
        } else {

            showToast(this, getString(R.string.internet_connection), 0)
        }
    }

    /**
     * Called by the contact fragment after a save. It toggles the contact card, so from the open
     * state it closes the card, writes the summary and calls updateContactDetails.
     */
    override fun successfullySavedContactDetails() {
        toggleContactDetailsView()
    }

    /**
     * The single payment method. Its name is the text the confirmation screen receives as the
     * payment method.
     */
    enum class PaymentMethod {
        Peach
    }

    private fun loadPaymentButton(paymentMethod: PaymentMethod) {
    }

    /**
     * Launch helper for this screen. The extras it writes are the ones initViews reads, so the key
     * names must stay in step.
     */
    companion object {
        fun startActivity(
            activity: BaseActivity?,
            cartTotal: Double,
            leaveAtMyDoorDelivery: String,
            coupon: String,
            discount: Double,
            deliveryFeeTotal: Double
        ) {
            // A null activity starts nothing.
            if (activity != null) {
                val intent = Intent(activity, CheckOutActivity::class.java)
                intent.putExtra("cartTotal", cartTotal)
                intent.putExtra("LEAVE_AT_MY_DOOR_DELIVERY", leaveAtMyDoorDelivery)
                intent.putExtra("coupon", coupon)
                intent.putExtra("discount", discount)
                intent.putExtra("deliveryFeeTotal", deliveryFeeTotal)
                Functions.fireIntent(activity, intent, true)
            }
        }
    }
}

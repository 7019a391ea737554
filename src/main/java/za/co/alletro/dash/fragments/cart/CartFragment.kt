/*
 * Shows the shopping cart inside the dashboard activity, with its products, totals, coupon,
 * delivery address and next delivery slot. When the view is created it fills in the address,
 * attaches the list adapter and, if the device is online, starts two requests at once: one for
 * open delivery dates and one for the cart. The dates response picks the first open date and asks
 * for its time slots, which add a time range to the next-slot label. The cart response fills the
 * adapter and totals, caches the cart through SharedPrefManager and stores the cart ID through
 * PrefUtils; the delete and store-distance requests later read that ID back. Adapter and dialog
 * callbacks change quantities, substitutes and notes through the activity's addToCart and
 * removeFromCart. The fields selectedProduct, selectedSubstituteProduct and currentProductNote
 * carry the chosen product from one callback to the next, so a product must be selected before its
 * substitute or note arrives.
 */
package za.co.alletro.dash.fragments.cart

import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.za.alletro.dash.model.responseModels.BaseResponse

import java.text.SimpleDateFormat
import java.util.Date

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import serviceController.CartService

import za.co.alletro.dash.R
import za.co.alletro.dash.adapters.CartAdapter
import za.co.alletro.dash.custom.AddToCartDialog
import za.co.alletro.dash.custom.CustomToast
import za.co.alletro.dash.fragments.BottomAlertFragment
import za.co.alletro.dash.helper.FireBaseAnalytics
import za.co.alletro.dash.helper.Functions.DialogOptionsSelectedListener
import za.co.alletro.dash.helper.Functions.formatNumber
import za.co.alletro.dash.helper.Functions.isConnected
import za.co.alletro.dash.helper.Functions.openAlertDialog
import za.co.alletro.dash.helper.Functions.showAlertDialogWithTwoOption
import za.co.alletro.dash.helper.Functions.showToast
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.helper.SharedPrefManager
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.requestModels.ApplyCouponRequest
import za.co.alletro.dash.model.requestModels.StoreDistanceReq
import za.co.alletro.dash.model.requestModels.cart.AvailableDateSlotRequest
import za.co.alletro.dash.model.requestModels.cart.DeleteCartRequest
import za.co.alletro.dash.model.requestModels.cart.GetCartRequest
import za.co.alletro.dash.model.requestModels.cart.TimeSlotRequest
import za.co.alletro.dash.model.responseModels.Product
import za.co.alletro.dash.model.responseModels.SubstitutesAndProductNotes
import za.co.alletro.dash.model.responseModels.cart.ApplyCouponResponse
import za.co.alletro.dash.model.responseModels.cart.AvailableDateSlotResponse
import za.co.alletro.dash.model.responseModels.cart.CartModel
import za.co.alletro.dash.model.responseModels.cart.DeleteCartResponse
import za.co.alletro.dash.model.responseModels.cart.GetCartResponse
import za.co.alletro.dash.model.responseModels.cart.TimeSlotResponse
import za.co.alletro.dash.ui.AddAddressActivity
import za.co.alletro.dash.ui.CheckOutActivity
import za.co.alletro.dash.ui.DashboardActivity
import za.co.alletro.dash.ui.SignInActivity

/**
 * The host may be null, and then the activity the fragment is attached to is used. The fragment
 * receives clicks from the cart list, substitution choices from AddToCartDialog and instruction
 * text from AddSpecialInstructionsFragment.
 */
class CartFragment(host: DashboardActivity? = null) : Fragment(),
    CartAdapter.ClickListener,
    AddToCartDialog.ClickListeners,
AddSpecialInstructionsFragment.AddSpecialInstructions
{

    // A fragment the framework recreates has no host and uses the activity it is attached to.
    val dashboardActivity: DashboardActivity by lazy { host ?: activity as DashboardActivity }

    // Created in initViews; the later uses with !! assume initViews has already run.
    var cartAdapter: CartAdapter? = null
    // The last cart that getCartItems received with status "200". It stays null until then, and
    // checkout shows an error toast while it is null.
    var cartData: CartModel? = null
    // Replaced on each "200" time-slot response with a non-empty list; only its first entry is
    // shown.
    var timeSlotResponseList: List<TimeSlotResponse> = ArrayList()

    // The cart product the user last chose to give a substitute or a note. The substitute and note
    // callbacks below read it with !!.
    private var selectedProduct: Product? = null
    // Set in onSubSelected and then read by substituteAddedCallBack and
    // onSubstituteOptionSelected.
    private var selectedSubstituteProduct: Product? = null
    // Starts as an empty string, so substituteAddedCallBack leaves the adapter label unchanged
    // until a real option has been chosen.
    private var selectedSubstitutionOption: String? = ""
    // Holds only the dates whose is_open is not 0, in the order the server sent them. It is
    // cleared on each successful dates response.
    var availableDates: MutableList<AvailableDateSlotResponse> = mutableListOf()

    companion object {
        // Passes the activity in as host, so dashboardActivity does not need the fragment to be
        // attached yet.
        fun newInstance(dashboardActivity: DashboardActivity): CartFragment {
            return CartFragment(dashboardActivity)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cart, container, false)
    }

    // initViews starts the network requests and initListeners wires the buttons; both need the
    // inflated view, which requireView gives from this point on.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initListeners()
    }

    private fun initViews() {
        // The re-order notice is shown at most once, because showReOrderBottomAlertFragment() clears
        // the flag right after showing it.
        if (PrefUtils.getIsReOrder(dashboardActivity)!!){
           showReOrderBottomAlertFragment()
        }
        // The list stays hidden until getCartItems confirms that the cart has products.
        requireView().findViewById<RecyclerView>(R.id.rvCart).visibility = View.GONE
        dashboardActivity.hideNavBar()
        // Address order: the saved address string comes first. If it is empty, the saved default
        // address is used, formatted as address1, a space, address2, then suburb, city and
        // postcode separated by commas. If there is no default either, the add-address screen
        // opens. For example "12 Main", "Unit 3", "Park", "Town" and "2000" give "12 Main Unit 3,
        // Park, Town, 2000".
        if (PrefUtils.getADDRESS(dashboardActivity) == "") {
            if(PrefUtils.getDefaultAddress(dashboardActivity) == null){
                AddAddressActivity.startActivity(dashboardActivity)
            }else{
                val defaultAddress = PrefUtils.getDefaultAddress(dashboardActivity)
                val address = defaultAddress!!.address1.toString() + " " + defaultAddress!!.address2.toString()+ ", "+ defaultAddress?.suburb+", "+ defaultAddress?.city+", "+ defaultAddress?.postcode
                requireView().findViewById<TextView>(R.id.txtUserAddress).text = address
            }
        } else {
            requireView().findViewById<TextView>(R.id.txtUserAddress).text = PrefUtils.getADDRESS(dashboardActivity)
        }
        requireView().findViewById<RecyclerView>(R.id.rvCart).layoutManager = LinearLayoutManager(dashboardActivity)
        cartAdapter = CartAdapter(dashboardActivity)
        cartAdapter!!.setClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.rvCart).adapter = cartAdapter
        // The dates request and the cart request run side by side. The dates request builds its
        // cart ID from the cached cart, which is the one from an earlier fetch and not the one
        // this fetch is about to return.
        if (isConnected(dashboardActivity)) {
            if (!dashboardActivity.isFinishing) {
                availableDateSlots()
                getCartItems()
            }
        } else {
            showToast(dashboardActivity, getString(R.string.internet_connection), 0)
        }
    }

    private fun initListeners() {
        view?.findViewById<ImageView>(R.id.exitCartView)?.setOnClickListener {
            // Leaving the cart restarts the dashboard and passes it "Cart".
            DashboardActivity.startActivity(dashboardActivity, "Cart")
        }
            view?.findViewById<TextView>(R.id.txtDeleteCart)?.setOnClickListener {
                // The cart is deleted only after the user confirms with "Yes"; the progress
                // indicator is shown before the request, and deleteCart's callbacks close it.
                showAlertDialogWithTwoOption(
                    dashboardActivity,
                    "Yes",
                    "No",
                    "Are you sure you want to delete this cart?",
                    object : DialogOptionsSelectedListener {
                        override fun onSelect(isYes: Boolean) {
                            if (isYes) {
                                dashboardActivity.showProgress()
                                deleteCart()
                            }
                        }
                    })
            }

            // To apply a coupon the device must be online, the activity must not be finishing and
            // the user must be logged in. A guest gets a login alert, and dismissing it opens
            // sign-in.
            view?.findViewById<CardView>(R.id.applyCouponCard)?.setOnClickListener {
                if (isConnected(dashboardActivity)) {
                    if (!dashboardActivity.isFinishing) {
                        if (PrefUtils.isUserLoggedIn(dashboardActivity)!!) {
                            applyCoupon()
                        } else {
                            showLoginBottomAlertFragment(
                                "Login Required",
                                "Please login to apply coupon"
                            )
                        }
                    }
                } else {
                    showToast(dashboardActivity, getString(R.string.internet_connection), 0)
                }
            }
            view?.findViewById<TextView>(R.id.txtStartShopping)?.setOnClickListener {
                DashboardActivity.startActivity(dashboardActivity, "Cart")
            }

        view?.findViewById<ConstraintLayout>(R.id.clCheckout)?.setOnClickListener {
            // Checkout needs a logged-in user and a loaded cart. The store distance is sent before
            // checkout opens, without waiting for a reply. Checkout receives the cart total, the
            // leave-at-door flag, the coupon code, the discount and the delivery fee from
            // cartData.
            if (PrefUtils.isUserLoggedIn(dashboardActivity)!!) {
                if (cartData != null) {
                    setStoreDistance()
                    CheckOutActivity.startActivity(
                        dashboardActivity,
                        cartData!!.cart_total,
                        cartData!!.leave_at_my_door,
                        cartData!!.coupon_code.toString(),
                        cartData!!.coupon_discount,
                        cartData!!.delivery_fee
                    )
                    // Analytics gets an empty string instead of a null coupon code.
                    FireBaseAnalytics.initiatedCheckOut(
                        dashboardActivity,
                        cartData!!.cart_total,
                        cartData!!.coupon_code ?: "",
                        cartData!!.coupon_discount,
                        dashboardActivity.firebaseAnalytics
                    )
                } else {
                    showToast(dashboardActivity, getString(R.string.something_went_wrong), 3)
                }
            } else {
                showLoginBottomAlertFragment(
                    "Login Required",
                    "Please login to checkout"
                )
            }
        }

        // A new layout listener is added each time the coupon field gains focus. Each listener
        // removes itself after its first layout pass in which the scroll view has a non-zero
        // height.
        requireView().findViewById<EditText>(R.id.edtCoupon).setOnFocusChangeListener { _, focused ->
            if (focused) {
                // Once the scroll view is laid out, scroll it down to its last child
                requireView().findViewById<NestedScrollView>(R.id.nsvCart).viewTreeObserver.addOnGlobalLayoutListener(
                    object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            val scrollViewHeight = requireView().findViewById<NestedScrollView>(R.id.nsvCart).height
                            if (scrollViewHeight > 0) {
                                requireView().findViewById<NestedScrollView>(R.id.nsvCart).viewTreeObserver.removeOnGlobalLayoutListener(this)
                                val lastView = requireView().findViewById<NestedScrollView>(R.id.nsvCart).getChildAt(requireView().findViewById<NestedScrollView>(R.id.nsvCart).childCount - 1)
                                // Example: the last child's bottom is 1500 px and the bottom
                                // padding is 20 px, so the target is 1520. With scrollY 600 and
                                // height 800 the visible bottom is 1400, so delta is 120 and the
                                // view scrolls down by 120 px. A negative delta scrolls it up.
                                val lastViewBottom = lastView.bottom + requireView().findViewById<NestedScrollView>(R.id.nsvCart).paddingBottom
                                val nestedScrollViewBottom = requireView().findViewById<NestedScrollView>(R.id.nsvCart).scrollY + scrollViewHeight
                                val delta = lastViewBottom - nestedScrollViewBottom
                                requireView().findViewById<NestedScrollView>(R.id.nsvCart).smoothScrollBy(0, delta)
                            }
                        }
                    })
            }
        }
        }

    private fun setStoreDistance() {
        val storeDistanceReq = StoreDistanceReq()

        if (PrefUtils.getStoreDistance(dashboardActivity) != null && PrefUtils.getStoreDistance(
                dashboardActivity
            ) != ""
        ) {
            val distance = PrefUtils.getStoreDistance(dashboardActivity)
            storeDistanceReq.distance = distance!!.toDouble()
        } else {
            storeDistanceReq.distance = 0.0
        }
        storeDistanceReq.cartID = PrefUtils.getCARTID(dashboardActivity)!!
        storeDistanceReq.duration = PrefUtils.getStoreDuration(dashboardActivity)

        RetroFitService.getService().setStoreDistance(storeDistanceReq)
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                }

                override fun onResponse(
                    call: Call<BaseResponse<Any>>,
                    response: Response<BaseResponse<Any>>
                ) {
                }

            })
    }

    // Requests the delivery dates for the cached cart and the current mall, keeps the open ones,
    // labels them and then asks for the first one's time slots.
    private fun availableDateSlots() {

        val cartData: CartModel? = SharedPrefManager.getCartData(dashboardActivity)
        val request =
            AvailableDateSlotRequest()
        // The cart ID is null when no cart is cached.
        request.cartID = if (cartData != null) cartData.cartID.toString() else null
        request.mallID = dashboardActivity.getMallID()
        RetroFitService.getService().availableDates(PrefUtils.getSESSION(dashboardActivity),request)
            .enqueue(object : Callback<BaseResponse<List<AvailableDateSlotResponse>>> {
                override fun onFailure(call: Call<BaseResponse<List<AvailableDateSlotResponse>>>, t: Throwable) {
                    dashboardActivity.closeProgress()
                    t.printStackTrace()
                    Log.e("availableDates", "" + Unit)
                }

                override fun onResponse(call: Call<BaseResponse<List<AvailableDateSlotResponse>>>, response: Response<BaseResponse<List<AvailableDateSlotResponse>>>) {
                    dashboardActivity.closeProgress()
                    if (response.body() != null) {
                        // The generic type is not checked at runtime, so a mismatched element
                        // type shows up only later, when an element is read.
                        val baseResponse = response.body()
                        // The status decides the outcome. "200" with details fills the dates.
                        // "201" or "403" ends the session. Any other status is ignored. A body
                        // with no status opens the generic alert dialog, unless the activity is
                        // finishing.
                        if (baseResponse?.status != null) {
                            if (baseResponse.details != null && baseResponse.status == "200") {
                                availableDates.clear()
                                var details: List<AvailableDateSlotResponse>? =
                                    baseResponse.details as MutableList<AvailableDateSlotResponse>
                                // Only open dates are kept; a date with is_open equal to 0 is
                                // dropped.
                                if (details?.isNotEmpty()!!) {
                                    for (i in details.indices) {
                                        if (details[i].is_open != 0) {
                                            availableDates.add(details[i])
                                        }
                                    }
                                }
                                // The server sends dates as yyyy-MM-dd, and the labels use the
                                // full weekday name, a two-digit day and a short month name.
                                val inFormat = SimpleDateFormat("yyyy-MM-dd")
                                val outFormat = SimpleDateFormat("dd MMM")
                                val outFormatNextDay = SimpleDateFormat("EEEE, dd MMM")

                                // The label shows the first open date, the one whose slots
                                // getTimeSlot appends below.
                                for (i in availableDates.indices) {
                                    val newDate: Date = availableDates.get(i).date?.let {
                                        inFormat.parse(
                                            it
                                        )
                                    }!!
                                    // Today gets an empty label, tomorrow gets "tomorrow " and any
                                    // later date gets, for example, "Friday, 14 Jun ". The
                                    // trailing space lets getTimeSlot add "at …" straight after
                                    // it.
                                    if (DateUtils.isToday(newDate.time)) {
                                        availableDates[i].displayDate = ""

                                    } else if (DateUtils.isToday(newDate.time - DateUtils.DAY_IN_MILLIS)) {
                                        availableDates[i].displayDate = "tomorrow "
                                    } else {
                                        availableDates[i].displayDate =
                                            outFormatNextDay.format(newDate) + " "
                                    }
                                    view?.findViewById<TextView>(R.id.txtNextTimeSlot)?.text =
                                        "Next delivery slot " + availableDates[0].displayDate
                                }
                                // The time slots are requested only while the fragment is visible.
                                // With no open dates the label is reset and an empty date is sent,
                                // which getTimeSlot replaces with today's date.
                                if(availableDates.size > 0) {
                                    if (isVisible) {
                                        getTimeSlot(availableDates[0].date)
                                    }
                                }else{
                                    if (isVisible) {
                                        view?.findViewById<TextView>(R.id.txtNextTimeSlot)?.text = "Next delivery slot "
                                        getTimeSlot("")
                                    }
                                }
                            }else if (baseResponse.status == "201" || baseResponse.status == "403") {
                                if (isVisible) {
                                    showToast(
                                        dashboardActivity,
                                        getString(R.string.session_time_out),
                                        3
                                    )
                                    PrefUtils.setSessionValid(dashboardActivity, false)
                                    SharedPrefManager.setCartData(dashboardActivity, null)
                                    PrefUtils.setADDRESS(dashboardActivity, "")
                                    SignInActivity.startActivity(
                                        dashboardActivity,
                                        "checkout"
                                    )
                                    dashboardActivity.finish()
                                }
                            }
                        }else{
                            if (!dashboardActivity.isFinishing) {
                                openAlertDialog(dashboardActivity)
                            }

                        }
                    }
                }

            })
    }

    // Asks for the time slots of one date and adds the first slot's time range to the next-slot
    // label that availableDateSlots wrote. A blank date is replaced by today's date as yyyy-MM-dd;
    // a null date makes the !! throw.
    private fun getTimeSlot(dateOriginal: String?) {

        var date = dateOriginal
        if (date!!.isNotBlank()) {
            date = date
        } else {
            date = SimpleDateFormat("yyyy-MM-dd").format(Date())
        }

        val cartData: CartModel? = SharedPrefManager.getCartData(dashboardActivity)
        val request =
            TimeSlotRequest()
        // Without a cached cart this request sends an empty cart ID, while the dates request sends
        // null.
        request.cartID = if (cartData != null) cartData.cartID.toString() else ""
        request.date = date!!
        request.mallID = dashboardActivity.getMallID().toString()
        request.storeID = dashboardActivity.getBaseStoreID()

        RetroFitService.getService().getTimeSlots(PrefUtils.getSESSION(dashboardActivity), request)
            .enqueue(object : Callback<BaseResponse<List<TimeSlotResponse>>> {
                override fun onFailure(call: Call<BaseResponse<List<TimeSlotResponse>>>, t: Throwable) {
                    t.printStackTrace()
                    Log.e("TimeSlotResponse", "" + Unit)
                }

                override fun onResponse(call: Call<BaseResponse<List<TimeSlotResponse>>>, response: Response<BaseResponse<List<TimeSlotResponse>>>) {

                    if (response.body() != null) {
                        val baseResponse = response.body()
                        if (baseResponse?.status != null) {
                            // Only "200" with a non-empty list changes the label. The current
                            // label text is kept and "at <from> - <to>" is added, with both times
                            // passed through removeLastChars with 3. For example, "Next delivery
                            // slot tomorrow " becomes "Next delivery slot tomorrow at <from> -
                            // <to>".
                            if (baseResponse.status == "200") {
                                if (baseResponse.details?.isNotEmpty() == true) {

                                    timeSlotResponseList =
                                        baseResponse.details as MutableList<TimeSlotResponse>

                                    view?.findViewById<LinearLayout>(R.id.llNextTimeSlot)?.visibility = View.VISIBLE
                                    if(timeSlotResponseList.isNotEmpty()){
                                        var delivery_from =
                                            timeSlotResponseList[0].delivery_from
                                        var delivery_to = timeSlotResponseList[0].delivery_to
                                        view?.findViewById<TextView>(R.id.txtNextTimeSlot)?.text = "${requireView().findViewById<TextView>(R.id.txtNextTimeSlot).text}at ${dashboardActivity.removeLastChars(
                                            delivery_from,3)} - ${dashboardActivity.removeLastChars(delivery_to,3)}"
                                    }
                                } else {
                                    // A "200" with no slots replaces the whole label, including
                                    // the date part.
                                    view?.findViewById<TextView>(R.id.txtNextTimeSlot)?.text = "Sorry, all our timeslots are full for today."
                                }
                            } else {
                                // Here only "201" ends the session. It logs the user out, clears
                                // the cart ID and the address, opens sign-in and finishes the
                                // activity; "403" is ignored in this request.
                                if (baseResponse.status == "201") {
                                    showToast(
                                        dashboardActivity,
                                        getString(R.string.session_time_out),
                                        3
                                    )
                                    PrefUtils.setLoggedIn(dashboardActivity, false)
                                    PrefUtils.setCARTID(dashboardActivity, "")
                                    PrefUtils.setADDRESS(dashboardActivity, "")
                                    SignInActivity.startActivity(
                                        dashboardActivity,
                                        "checkout"
                                    )
                                    dashboardActivity.finish()
                                }
                            }
                        }
                    }

                }

            })
    }


    // Sends the typed coupon code. A blank field shows an "Invalid Coupon" alert instead, and
    // dismissing that alert clears the field.
    private fun applyCoupon() {
        if (!requireView().findViewById<EditText>(R.id.edtCoupon).text.toString().isBlank()) {

            val couponRequest = ApplyCouponRequest()
            couponRequest.couponCode = requireView().findViewById<EditText>(R.id.edtCoupon).text.toString()
            dashboardActivity.showProgress()
            RetroFitService.getService()
                .applyCoupon(PrefUtils.getSESSION(dashboardActivity), couponRequest)
                .enqueue(object : Callback<ApplyCouponResponse?> {
                    override fun onFailure(call: Call<ApplyCouponResponse?>, t: Throwable) {
                        dashboardActivity.closeProgress()
                        t.printStackTrace()
                        Log.e("APPLY_COUPON", "" + Unit)
                    }

                    override fun onResponse(
                        call: Call<ApplyCouponResponse?>,
                        response: Response<ApplyCouponResponse?>
                    ) {
                        // A null body counts as a reply only when the HTTP code is 403. The
                        // progress indicator is closed on every path.
                        if (response.body() != null || response.code() == 403) {
                            dashboardActivity.closeProgress()
                            // Success needs HTTP 200 and a body status of "200". The checkout
                            // total and the discount are filled in at once from the coupon
                            // response, and then the cart is fetched again, which writes the
                            // server's totals over them.
                            if (response.code().toString() == "200" && response.body()?.status == "200") {
                                showToast(dashboardActivity, response.body()!!.message, 1)
                                if (response.body() != null) {
                                    val applyCouponResponse = response.body()!!
                                    view?.findViewById<TextView>(R.id.txtCheckOutTotal)?.text = "R " + formatNumber(applyCouponResponse.newSubTotal)
                                    view?.findViewById<TextView>(R.id.txtCouponDiscount)?.visibility = View.VISIBLE
                                    view?.findViewById<TextView>(R.id.txtCouponDiscountValue)?.visibility = View.VISIBLE
                                    view?.findViewById<TextView>(R.id.txtCouponDiscountValue)?.text = "R " + formatNumber(applyCouponResponse.discount)
                                    getCartItems()
                                    FireBaseAnalytics.appliedCoupon(
                                        dashboardActivity,
                                        applyCouponResponse.discount,
                                        requireView().findViewById<EditText>(R.id.edtCoupon)!!.text.toString(),
                                        dashboardActivity.firebaseAnalytics
                                    )
                                }
                            } else {
                                // HTTP 200 with any other body status shows the server's message.
                                // HTTP 201 or 403 goes to the activity's expired-session handling.
                                // Anything else shows the HTTP message.
                                if (response.code().toString() == "200") {
                                    showToast(dashboardActivity, response.body()!!.message, 3)
                                } else if (response.code().toString() == "201" || response.code().toString() == "403") {
                                    dashboardActivity.expiredSessionResponse()
                                }else
                                    showToast(
                                        dashboardActivity,
                                        if (response.message() != null) response.message() else getString(
                                            R.string.something_went_wrong
                                        ),
                                        3
                                    )
                            }
                        } else {
                            dashboardActivity.closeProgress()
                            showToast(
                                dashboardActivity,
                                getString(R.string.something_went_wrong),
                                3
                            )
                        }
                    }
                })
        } else {
            showLoginBottomAlertFragment(
                "Invalid Coupon",
                "Please enter a valid coupon."
            )
        }
    }

    // Fetches the cart for the session and redraws the whole screen from it. The type is "U" for a
    // logged-in user and "A" otherwise. The progress indicator is shown here and closed in both
    // callbacks.
    private fun getCartItems() {
        dashboardActivity.showProgress()
        val getCartRequest = GetCartRequest()
        getCartRequest.customerID = PrefUtils.getSESSION(dashboardActivity)
        if (PrefUtils.isUserLoggedIn(dashboardActivity)!!) {
            getCartRequest.type = "U"
        } else {
            getCartRequest.type = "A"
        }
        CartService.getCart(PrefUtils.getSESSION(dashboardActivity), getCartRequest, object : CartService.OnGetCart {
            override fun onGetCart(it: GetCartResponse) {
                dashboardActivity.closeProgress()
                // On success the cart ID and the full cart are cached before the view is updated,
                // so later requests read the new cart.
                if (it.status == "200" && it.details !=null) {
                    PrefUtils.setCARTID(dashboardActivity, it.details!!.cartID.toString())
                    SharedPrefManager.setCartData(
                        dashboardActivity,
                        it.details!!
                    )
                    cartData = it.details!!
                    // A cart with at least one product fills the list, the item count, the basket
                    // total, the delivery fee and the checkout total, which comes from net_total.
                    if (cartData != null && cartData!!.products != null && cartData!!.products!!.isNotEmpty()) {
                        view?.findViewById<RecyclerView>(R.id.rvCart)?.visibility = View.VISIBLE
                        cartAdapter!!.setProducts(cartData!!.products!!)
                        view?.findViewById<TextView>(R.id.txtBasketTotal)?.text = "R " + formatNumber(cartData!!.cart_total)
                        view?.findViewById<TextView>(R.id.txtDeleteCart)?.text = cartData!!.products!!.size.toString() + " items"
                        view?.findViewById<TextView>(R.id.txtDeliveryFeeTotal)?.text = "R " + formatNumber(cartData!!.delivery_fee)
                        view?.findViewById<TextView>(R.id.txtCheckOutTotal)?.text = "R " + formatNumber(cartData!!.net_total)
                        // The coupon row appears only when the discount is not exactly 0.0, and
                        // the coupon field is then filled with the applied code.
                        if (cartData!!.coupon_discount != 0.0) {
                            view?.findViewById<TextView>(R.id.txtCouponDiscount)?.visibility = View.VISIBLE
                            view?.findViewById<TextView>(R.id.txtCouponDiscountValue)?.visibility = View.VISIBLE
                            view?.findViewById<TextView>(R.id.txtCouponDiscountValue)?.text = "R " + formatNumber(cartData!!.coupon_discount)
                            view?.findViewById<EditText>(R.id.edtCoupon)?.setText(cartData!!.coupon_code)
                        } else {
                            view?.findViewById<TextView>(R.id.txtCouponDiscount)?.visibility = View.GONE
                            view?.findViewById<TextView>(R.id.txtCouponDiscountValue)?.visibility = View.GONE
                        }
                        view?.findViewById<View>(R.id.empty_cart_layout)?.visibility = View.GONE
                        view?.findViewById<NestedScrollView>(R.id.nsvCart)?.visibility = View.VISIBLE
                        view?.findViewById<ConstraintLayout>(R.id.clCheckout)?.visibility = View.VISIBLE
                        FireBaseAnalytics.viewedCart(
                            dashboardActivity,
                            dashboardActivity.firebaseAnalytics
                        )
                    } else {
                        // A cart with no products shows the empty state and clears the cached
                        // cart. A stored substitutes-and-notes record is replaced with a new
                        // SubstitutesAndProductNotes, so no substitutes or notes remain for the
                        // old items.
                        view?.findViewById<View>(R.id.empty_cart_layout)?.visibility = View.VISIBLE
                        view?.findViewById<NestedScrollView>(R.id.nsvCart)?.visibility = View.GONE
                        view?.findViewById<ConstraintLayout>(R.id.clCheckout)?.visibility = View.GONE
                        SharedPrefManager.setCartData(dashboardActivity, null)
                        if(PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity) != null){
                            val substitutesAndProductNotes = SubstitutesAndProductNotes()
                            PrefUtils.setSubstitutesAndProductNoteData(dashboardActivity,substitutesAndProductNotes )
                        }
                    }
                } else {
                    // "201" or "403" hands over to the activity's expired-session handling and
                    // then finishes the activity.
                    if (it.status == "201" || it.status == "403") {
                        dashboardActivity.expiredSessionResponse()
                        dashboardActivity.finish()
                    } else if(it.status == "204"){
                        // "204" is handled the same way as a cart with no products.
                        view?.findViewById<View>(R.id.empty_cart_layout)?.visibility = View.VISIBLE
                        view?.findViewById<NestedScrollView>(R.id.nsvCart)?.visibility = View.GONE
                        view?.findViewById<ConstraintLayout>(R.id.clCheckout)?.visibility = View.GONE
                        SharedPrefManager.setCartData(dashboardActivity, null)
                        if(PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity) != null){
                            val substitutesAndProductNotes = SubstitutesAndProductNotes()
                            PrefUtils.setSubstitutesAndProductNoteData(dashboardActivity,substitutesAndProductNotes )
                        }
                    }else {
                        // Any other status also shows the empty state, but it resets the cart item
                        // count to 0 and keeps the substitutes-and-notes record.
                        view?.findViewById<View>(R.id.empty_cart_layout)?.visibility = View.VISIBLE
                        view?.findViewById<NestedScrollView>(R.id.nsvCart)?.visibility = View.GONE
                        view?.findViewById<ConstraintLayout>(R.id.clCheckout)?.visibility = View.GONE
                        SharedPrefManager.setCartData(dashboardActivity, null)
                        PrefUtils.setCartItem(context, 0)
                    }
                }
            }

            override fun onError() {
                // A failed request closes the progress indicator and shows a generic error; the
                // screen stays as it was.
                dashboardActivity.closeProgress()
                showToast(dashboardActivity, getString(R.string.something_went_wrong), 3)
            }
        })
    }

    // Deletes the stored cart. The stored cart ID must be a whole number: an empty ID, which the
    // session-expiry paths store, makes Integer.valueOf throw NumberFormatException.
    internal fun deleteCart() {
        dashboardActivity.showProgress()
        val deleteRequest = DeleteCartRequest()
        deleteRequest.cartID = Integer.valueOf(PrefUtils.getCARTID(dashboardActivity))
        if (PrefUtils.isUserLoggedIn(dashboardActivity)!!) {
            deleteRequest.type = "U"
        } else {
            deleteRequest.type = "A"
        }
        RetroFitService.getService().deleteCart(PrefUtils.getSESSION(dashboardActivity), deleteRequest)
            .enqueue(object : Callback<DeleteCartResponse?> {
                override fun onFailure(call: Call<DeleteCartResponse?>, t: Throwable) {
                    dashboardActivity.closeProgress()
                    t.printStackTrace()
                    Log.e("DELETE_CART", "" + Unit)
                }
                override fun onResponse(
                    call: Call<DeleteCartResponse?>,
                    response: Response<DeleteCartResponse?>
                ) {
                    dashboardActivity.closeProgress()
                    if (response.body() != null || response.code() == 403) {
                        // Only the HTTP code is checked here, not a status inside the body. After
                        // a delete the cached cart is cleared and the cart is fetched again, which
                        // then shows the empty state, and the tab badge is refreshed.
                        if (response.code().toString() == "200") {
                            SharedPrefManager.setCartData(dashboardActivity, null)
                            getCartItems()
                            dashboardActivity.getCartCount()
                        } else if (response.code().toString() == "201" || response.code().toString() == "403") {
                            showToast(
                                dashboardActivity,
                                getString(R.string.session_time_out),
                                3
                            )
                            PrefUtils.setLoggedIn(dashboardActivity, false)
                            PrefUtils.setCARTID(dashboardActivity, "")
                            PrefUtils.setADDRESS(dashboardActivity, "")
                            SignInActivity.startActivity(
                                dashboardActivity,
                                "HomePage"
                            )
                            dashboardActivity.finish()
                        }else showToast(
                            dashboardActivity,
                            if (response.message() != null) response.message() else getString(
                                R.string.something_went_wrong
                            ),
                            3
                        )
                    } else {
                        // With no body and any code other than 403, the HTTP message is shown.
                        showToast(
                            dashboardActivity,
                            if (response.message() != null) response.message() else getString(
                                R.string.something_went_wrong
                            ),
                            3
                        )
                    }
                }
            })
    }


    // Builds the substitution dialog for the product with this fragment as its listener. The
    // choices come back through onSubstituteOptionSelected and onSubSelected.
    private fun showSubstitutionDialog(product: Product,currentSubOption: String?){
        AddToCartDialog(
            dashboardActivity,
            this,
            true,
            product,
            currentSubOption
        )
    }

    // The !! on the fragment manager throws if the fragment is no longer attached to an activity.
    // The sheet reports the text back through onAddInstructions.
    private fun showAddInstructionsDialog(product: Product){
        selectedProduct = product
        val instructionsFragment = AddSpecialInstructionsFragment(
            dashboardActivity,
            product,
            this
        )
        instructionsFragment.show(
            activity?.supportFragmentManager!!, instructionsFragment.tag
        )
    }

    // What happens on dismissal depends on the title. "Invalid Coupon" clears the coupon field,
    // and any other title opens sign-in with an empty source.
    private fun showLoginBottomAlertFragment(title: String?, description: String?) {
        val loginAlertFragment = BottomAlertFragment(title, description, object : BottomAlertFragment.DismissListener {
            override fun onDismiss() {
                if (title.equals("Invalid Coupon")) {
                    view?.findViewById<EditText>(R.id.edtCoupon)?.text?.clear()
                } else {
                    SignInActivity.startActivity(dashboardActivity, "")
                }
            }
        })
        loginAlertFragment.show(dashboardActivity.supportFragmentManager, loginAlertFragment.tag)
    }


    // The cart is fetched again once the change has been made, so the refreshed cart includes it.
    override fun onIncrementQuantity(product: Product, qty:Int,incrementQuantityForProductCallBack:() -> Unit) {
        // The quantity from the adapter is passed to addToCart as it is.
        dashboardActivity.addToCart(product,qty,{ incrementQuantityForProductCallBack(); getCartItems() })
    }

    override fun onDecrementQuantity(product: Product,qty:Int,decrementQuantityForProductCallBack:()-> Unit) {
        // Removes one unit, whatever qty the adapter passes.
        dashboardActivity.removeFromCart(product,1) { decrementQuantityForProductCallBack(); getCartItems() }
    }

    override fun onDeleteProduct(product: Product, qty: Int, deleteProductCallBack: () -> Unit) {
        // Removes the whole quantity the adapter passes.
        dashboardActivity.removeFromCart(product,qty) { deleteProductCallBack(); getCartItems() }
    }

    override fun onSubstitutionOption(product: Product,currentSubOption: String) {
        // The product is recorded first, so the dialog's later callbacks act on it.
        selectedProduct = product
        showSubstitutionDialog(product,currentSubOption)
    }

    override fun onAddInstructions(product: Product) {
        selectedProduct = product
        showAddInstructionsDialog(product)
    }

    override fun onAddToWishlist(product: Product) {}

    override fun onRemoveFromWishlist(product: Product) {}


    override fun onBackClick(qty:Int) {
        print("testing")
    }

    // Choosing to pick a substitute now leaves the list unchanged, because the product choice
    // follows in onSubSelected. Any other option relabels the product in the adapter and removes
    // the substitute stored for selectedProduct, if both are set.
    override fun onSubstituteOptionSelected(option: String) {
        selectedSubstitutionOption = option
        if(option != getString(R.string.i_ll_choose_a_substitute_now)){
            cartAdapter!!.setSubstitutionOptionForProduct(option)
            selectedProduct?.let { product -> selectedSubstituteProduct?.let { removeSubstituteAssociatedWithProduct(product, it) } }
        }
    }

    // Removes the first stored original with the original product's ID and the first stored
    // substitute with the substitute's ID. It then saves a new record that keeps the existing
    // notes. Nothing changes when no record is stored.
    private fun removeSubstituteAssociatedWithProduct(originalProduct: Product, substituteProduct: Product) {
        if (PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity) != null) {
            val originalList = PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity)?.originalSubstitutedProducts
            if(!originalList.isNullOrEmpty()){
                val valueToRemove = originalList.firstOrNull { it!!.ID == originalProduct.ID }
                if (valueToRemove != null) {
                    originalList.remove(valueToRemove)
                }
            }
            val substituteList = PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity)?.substituteProducts
            if(!substituteList.isNullOrEmpty()){
                val valueToRemoveSubstitute = substituteList.firstOrNull { it!!.ID == substituteProduct.ID }
                if (valueToRemoveSubstitute != null) {
                    substituteList.remove(valueToRemoveSubstitute)
                }
            }
            val substitutesAndProductNotes = SubstitutesAndProductNotes()
            substitutesAndProductNotes.originalSubstitutedProducts = originalList
            substitutesAndProductNotes.productsWithNotes = PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity)?.productsWithNotes
            substitutesAndProductNotes.substituteProducts = substituteList
            PrefUtils.setSubstitutesAndProductNoteData(dashboardActivity,substitutesAndProductNotes)
        }
    }

    // Runs when addToCart has added the substitute. Both selectedProduct and
    // selectedSubstituteProduct must be set, or the !! throws. The original gets the substitute's
    // ID and is added to the originals. Any substitute already linked to the same original is
    // replaced. For example, if original 10 had substitute 20 and 30 is chosen, the entry with
    // originalProductID "10" is removed and 30 is added.
    private val substituteAddedCallBack:()->Unit = {
        showToast(dashboardActivity, "Substitute Chosen", 1, CustomToast.LENGTH_LONG)
        if(cartAdapter != null && selectedSubstitutionOption!=null){
            if(!selectedSubstitutionOption.isNullOrBlank()){
                cartAdapter!!.setSubstitutionOptionForProduct("Substitute Chosen")
            }
        }
        if(PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity) != null){
            val originalList = PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity)?.originalSubstitutedProducts
            selectedProduct!!.localSubstituteProductID = selectedSubstituteProduct!!.ID.toString()
            originalList?.add(selectedProduct)
            val substituteList = PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity)?.substituteProducts
            if(!substituteList.isNullOrEmpty()){
                val valueToRemove = substituteList.firstOrNull { it!!.originalProductID == selectedProduct!!.ID.toString() }
                if (valueToRemove != null) {
                    substituteList.remove(valueToRemove)
                }
            }
            substituteList?.add(selectedSubstituteProduct)
            val substitutesAndProductNotes = SubstitutesAndProductNotes()
            substitutesAndProductNotes.originalSubstitutedProducts = originalList
            substitutesAndProductNotes.productsWithNotes = PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity)?.productsWithNotes
            substitutesAndProductNotes.substituteProducts = substituteList
            PrefUtils.setSubstitutesAndProductNoteData(dashboardActivity,substitutesAndProductNotes)
        }

    }

    // Runs when addToCart has saved the note. It labels the product in the adapter, copies
    // currentProductNote onto selectedProduct and adds it to the stored products with notes. The
    // substitute lists are kept as they are.
    private val addProductNoteCallBack:()->Unit = {
        cartAdapter!!.setProductNoteForProduct("Instructions added")
        if(PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity) != null){
            val productNoteList = PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity)?.productsWithNotes
            selectedProduct!!.note = currentProductNote
            productNoteList?.add(selectedProduct)
            val substitutesAndProductNotes = SubstitutesAndProductNotes()
            substitutesAndProductNotes.originalSubstitutedProducts = PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity)?.originalSubstitutedProducts
            substitutesAndProductNotes.substituteProducts = PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity)?.substituteProducts
            substitutesAndProductNotes.productsWithNotes = productNoteList
            PrefUtils.setSubstitutesAndProductNoteData(dashboardActivity,substitutesAndProductNotes)
        }
    }

    // Links the chosen substitute to the product being replaced by storing the original's ID as a
    // string. Then it adds the substitute through the activity with substituteAddedCallBack.
    override fun onSubSelected(product: Product) {
        selectedSubstituteProduct = product
        selectedSubstituteProduct?.originalProductID = selectedProduct?.ID.toString()
        dashboardActivity.addToCart(product,0,substituteAddedCallBack,true,false,"")
    }

    // Set in onAddInstructions and read by addProductNoteCallBack.
    private var currentProductNote:String = ""

    // The note is attached to selectedProduct, not to the product argument. currentProductNote is
    // set only after addToCart is called, so addProductNoteCallBack sees the new text only if it
    // runs after this method returns.
    override fun onAddInstructions(instructions: String,product: Product) {
        if(selectedProduct!=null){
            dashboardActivity.addToCart(selectedProduct!!,0,addProductNoteCallBack,false,true,instructions)
        }
        currentProductNote = instructions
    }

    // Dismissing this notice does nothing; it exists only to tell the user that the cart has
    // changed.
    private fun showReOrderBottomAlertFragment() {
        val loginAlertFragment = BottomAlertFragment("Cart", "Please note that the products in your cart have updated based on the store stock levels",
            object : BottomAlertFragment.DismissListener {
                override fun onDismiss() {
                }
            })
        loginAlertFragment.show(
            dashboardActivity.supportFragmentManager, loginAlertFragment.tag
        )
        PrefUtils.setIsReOrder(dashboardActivity, false)
    }

}

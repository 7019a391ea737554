/*
 * Shows one current order's details. A caller starts it through startActivity, which puts the
 * order ID and status into the intent. onCreate then loads the layout, and initViews fills the
 * header from those extras and the saved address. initViews also binds the product list and, when
 * online, requests the order details. The asynchronous response replaces the header values and
 * fills the address, dates, totals and products. The back key and the exit icon both leave for the
 * dashboard instead of the previous screen.
 */
package za.co.alletro.dash.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.alletro.dash.R
import za.co.alletro.dash.adapters.orders.CurrentOrderDetailsProductsAdapter
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.requestModels.orders.OrderDetailsRequest
import za.co.alletro.dash.model.responseModels.orders.CurrentOrderDetailsResponse

class CurrentOrderDetailsActivity : BaseActivity() {

    /**
     * Read from the intent in initViews, so it must not be touched before onCreate runs. The same
     * value is sent for the details request and for reorder.
     */
    private lateinit var orderID: String
    /**
     * Shown exactly as the caller passed it; the response never changes it.
     */
    private lateinit var orderStatus: String
    /**
     * Stays null until a 200 response arrives and is kept only while the views are being filled.
     */
    private var currentOrderDetailsResponse: CurrentOrderDetailsResponse? = null
    /**
     * Created in initViews and given the product list only on a successful response.
     */
    private var orderedProductsAdapterCurrent: CurrentOrderDetailsProductsAdapter? = null

    companion object {
        /**
         * A null activity makes this a no-op. The extra keys must match the ones initViews reads.
         */
        fun startActivity(activity: BaseActivity?, orderID: String, orderStatus : String) {
            activity?.let {
                val intent = Intent(it, CurrentOrderDetailsActivity::class.java)
                intent.putExtra("orderID", orderID)
                intent.putExtra("orderStatus", orderStatus)
                Functions.fireIntent(it, intent, true)
            }

        }
    }

    /**
     * The content view must be set before initViews and initListeners, because both look up views
     * by ID.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_current_order_details)

        initViews()
        initListeners()

        // The chat-bubble preference is set to true every time this screen is created.
        PrefUtils.setShowChatBubble(this,true)
    }

    private fun initViews() {
        // A missing extra becomes an empty string, which is still sent in the details request.
        orderID = intent.getStringExtra("orderID") ?: ""
        orderStatus = intent.getStringExtra("orderStatus") ?: ""
        findViewById<TextView?>(R.id.txtOrderStatus)?.text = orderStatus
        // This is a placeholder; a 200 response overwrites it with the ID the server returns.
        findViewById<TextView?>(R.id.txtOrderNumber)?.text = orderID
        // The address saved in preferences is shown until the response supplies the order's own
        // address.
        findViewById<TextView?>(R.id.txtDeliveryAddress)?.text = PrefUtils.getADDRESS(this)
        orderedProductsAdapterCurrent = CurrentOrderDetailsProductsAdapter(this)
        findViewById<RecyclerView?>(R.id.rvOrderItems)?.layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView?>(R.id.rvOrderItems)?.adapter = orderedProductsAdapterCurrent


        // Progress is shown only when a request is actually sent, so each closeProgress in the
        // callback has a matching showProgress. When offline, a toast appears and the intent
        // values stay on screen with an empty list.
        if (Functions.isConnected(this)) {
            showProgress()
            getOrderDetails(orderID)
        } else {
            Functions.showToast(this@CurrentOrderDetailsActivity, getString(R.string.network_error), 0)
        }
    }

    /**
     * Back always opens the dashboard with the "OrderConfirmation" tag and then finishes, just
     * like the exit icon.
     */
    override fun onBackPressed() {
        DashboardActivity.startActivity(this@CurrentOrderDetailsActivity, "OrderConfirmation")
        finish()
    }

    private fun initListeners() {
        findViewById<ImageView?>(R.id.exitOrdersView)?.setOnClickListener {
            DashboardActivity.startActivity(this@CurrentOrderDetailsActivity, "OrderConfirmation")
            finish()
        }

        // Progress is shown before the order ID is handed to reOrder.
        findViewById<TextView?>(R.id.txtReOrderItems)?.setOnClickListener {
            showProgress()
            reOrder(orderID)
        }
    }

    /**
     * The session from preferences goes with the request. enqueue returns at once, and Retrofit on
     * Android delivers the callbacks on the main thread, so they can touch views.
     */
    private fun getOrderDetails(orderID: String) {
        val orderDetailsRequest = OrderDetailsRequest()
        orderDetailsRequest.orderID = orderID

        RetroFitService.getService().getCurrentOrderDetails(PrefUtils.getSESSION(this), orderDetailsRequest)
                .enqueue(object : Callback<CurrentOrderDetailsResponse> {
                    // A network or parsing failure closes progress but shows the user no message.
                    override fun onFailure(call: Call<CurrentOrderDetailsResponse>, t: Throwable) {
                        closeProgress()
                        t.printStackTrace()
                        Log.e("CURRENT_ORDER_DETAILS", Unit.toString())
                    }

                    override fun onResponse(call: Call<CurrentOrderDetailsResponse>, response: Response<CurrentOrderDetailsResponse>) {
                        closeProgress()
                        // onResponse runs for any HTTP status, but body() is null for non-2xx
                        // codes, so a 403 is let in without one; any other response with no body
                        // shows the generic error.
                          if (response.body() != null || response.code() == 403) {
                            // The status code is matched as a string. A 200 fills the screen, 201
                            // and 403 are both treated as an expired session, and any other code
                            // shows a toast.
                            when(response.code().toString()) {
                                "200" -> {
                                    currentOrderDetailsResponse = response.body()
                                    // When details is null nothing is updated and no message is
                                    // shown.
                                    currentOrderDetailsResponse?.details?.let {
                                        findViewById<TextView?>(R.id.txtOrderNumber)?.text = it.ID
                                        // A discount of 15.5 shows the discount row with "R " and
                                        // the formatted amount. Exactly 0.0 hides the row.
                                        if(it.discountAmount != 0.0) {
                                            findViewById<RelativeLayout?>(R.id.rlDiscount)?.visibility = View.VISIBLE
                                            findViewById<TextView?>(R.id.txtDiscountValue)?.text = "R ${Functions.formatNumber(it.discountAmount)}"
                                        } else {
                                            findViewById<RelativeLayout?>(R.id.rlDiscount)?.visibility = View.GONE
                                        }


                                        // Gives a string such as "12 Main Rd Unit 4 , Durban". A
                                        // null part is printed as the word "null" by the string
                                        // template.
                                        val address = "${currentOrderDetailsResponse?.details!!.address1} ${currentOrderDetailsResponse?.details!!.address2} , ${currentOrderDetailsResponse?.details!!.city}"
                                        findViewById<TextView?>(R.id.txtDeliveryAddress)?.text = address
                                        try {
                                            // The order's delivery date in the device's short
                                            // locale format.
                                            findViewById<TextView?>(R.id.txtDeliveryDate)?.text = DateFormat.getDateInstance(DateFormat.SHORT).format(SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(it.date))
                                        } catch (ee: Exception) {
                                            ee.printStackTrace()
                                        }

                                        // The times come as 24-hour "HH:mm:ss" and are shown as
                                        // "hh:mm a", as the orders list shows them. A time in any
                                        // other shape fails to parse and is shown raw by the catch.
                                        val df = SimpleDateFormat("HH:mm", Locale.ENGLISH)
                                        // Example: "14:30:00" is parsed by df, which reads only
                                        // the leading "14:30", and is shown as "02:30 PM".
                                        val shown = SimpleDateFormat("hh:mm a", Locale.ENGLISH)
                                        try {
                                            val startTime = df.parse(currentOrderDetailsResponse?.details?.startTime)
                                            val endTime = df.parse(currentOrderDetailsResponse?.details?.endTime)
                                            findViewById<TextView?>(R.id.txtDeliveryTime)?.text = "${shown.format(startTime)} - ${shown.format(endTime)}"
                                        } catch (ee: Exception) {
                                            ee.printStackTrace()
                                            // If either time is missing this shows "null" in its
                                            // place, for example "null - 17:00".
                                            findViewById<TextView?>(R.id.txtDeliveryTime)?.text = "${currentOrderDetailsResponse?.details?.startTime} - ${currentOrderDetailsResponse?.details?.endTime}"
                                        }

                                        // The order total is the net amount, while the items line
                                        // shows the subtotal before discount.
                                        findViewById<TextView?>(R.id.txtOrderTotal)?.text = "R ${Functions.formatNumber(it.netAmount)}"
                                        findViewById<TextView?>(R.id.txtItemsTotalPrice)?.text = "R ${Functions.formatNumber(it.subTotal)}"

                                        it.products?.let {
                                            orderedProductsAdapterCurrent?.setProducts(it)
                                            // The count is the list size, so one product reads "1
                                            // items".
                                            findViewById<TextView?>(R.id.txtNumberOfItems)?.text = "${it.size.toString()} items"
                                        }

                                    }

                                }

                                "201", "403" -> {
                                    // A 403 arrives here even without a body, because the check
                                    // above admits it.
                                    expiredSessionResponse()
                                }

                                else -> {
                                    // For these codes the HTTP reason phrase is shown, and the
                                    // string resource is used only when message() is null.
                                    Functions.showToast(
                                            this@CurrentOrderDetailsActivity,
                                            response.message() ?: getString(R.string.something_went_wrong),
                                            3
                                    )
                                }
                            }
                          } else {
                            // Reached for any response other than a 403 that has no body, for
                            // example a 500.
                            Functions.showToast(this@CurrentOrderDetailsActivity, getString(R.string.something_went_wrong), 3)
                          }
                    }

                })
    }

}

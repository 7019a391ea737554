/*
 * Shows one past order, fetched from the server by its ID, and lets the user place the same order
 * again. The launcher passes the ID in the "orderID" extra. onCreate reads it, and initViews
 * attaches an empty ConcatAdapter to the list and, when the device is connected, starts the
 * details request. A 200 response that carries an order fills the header, address and summed
 * total, then appends one adapter for each item section that has items. Both requests send the
 * PrefUtils session token, treat 201 or 403 as an expired session and close the progress shown
 * before them in every callback.
 */
package za.co.alletro.dash.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.alletro.dash.R
import za.co.alletro.dash.adapters.orders.CompletedOrderDetailsAdapter
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.requestModels.orders.OrderDetailsRequest
import za.co.alletro.dash.model.requestModels.orders.ReOrderRequest
import za.co.alletro.dash.model.responseModels.MessageStatusResponse
import za.co.alletro.dash.model.responseModels.Product
import za.co.alletro.dash.model.responseModels.orders.CompletedOrderDetailResponse
import za.co.alletro.dash.model.responseModels.orders.CompletedOrderDetails

/**
 * Screen state lives in the fields below, which the async callbacks fill in after onCreate has
 * returned.
 */
class PreviousOrderDetailsActivity : BaseActivity() {

    private var completedOrderDetailsResponse: CompletedOrderDetailResponse? = null
    private var completedOrderDetailsAdapter: CompletedOrderDetailsAdapter? = null
    /**
     * Stays attached to the list for the activity's whole life; sections are appended to it in the
     * order the response handler adds them.
     */
    private val sectionsAdapter = ConcatAdapter()
    /**
     * Set only in onCreate, to the extra or to an empty string when the extra is absent.
     */
    private var orderID: String? = null

    // START ACTIVITY ----------------------------------------------------------------------------
    companion object {
        /**
         * A null activity makes this do nothing.
         */
        fun startActivity(activity: BaseActivity?, orderID: String) {
            if (activity != null) {
                val intent = Intent(activity, PreviousOrderDetailsActivity::class.java)
                // The key must match the one read in onCreate.
                intent.putExtra("orderID", orderID)
                Functions.fireIntent(activity, intent, true)
            }
        }
    }

    // ON CREATE ---------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_completed_order_details)
        // Because of the empty-string fallback, orderID is non-null from here on, which the
        // re-order listener's !! relies on.
        orderID = intent.getStringExtra("orderID") ?: ""

        initViews()
        initListeners()
    }

    // INIT VIEWS --------------------------------------------------------------------------------
    private fun initViews() {
        if (orderID != null) {
            val txtOderId: TextView? = findViewById(R.id.txtOderId)
            // Shows the raw ID until a successful response replaces it with the "Order #" form.
            txtOderId?.text = orderID
        } else {
            Functions.showToast(this, getString(R.string.something_went_wrong), 3)
            DashboardActivity.startActivity(this, "OrderDetails")
            finish()
        }
        // The list is attached before the request starts; each section in the response adds its
        // own adapter to it.
        completedOrderDetailsAdapter = CompletedOrderDetailsAdapter(this)

        // The layout manager and adapter must be set before any section is appended, or the list
        // has nothing to draw.
        val rvOrderItemsType: RecyclerView? = findViewById(R.id.rvOrderItemsType)
        rvOrderItemsType?.layoutManager = LinearLayoutManager(this)
        rvOrderItemsType?.adapter = sectionsAdapter

        // When offline, no request is made and no progress is shown, so the list stays empty.
        if(Functions.isConnected(this)) {
            showProgress()
            // orderID is already a String here, so toString returns it unchanged.
            getCompletedOrderDetails(orderID.toString())
        }else {
            Functions.showToast(this, getString(R.string.network_error), 0)
        }
    }

    // INIT LISTENERS ----------------------------------------------------------------------------
    private fun initListeners() {
        val imgExitOrderDetailsView: AppCompatImageView? = findViewById(R.id.imgExitOrderDetailsView)
        // Opens the dashboard with its own tag and finishes, so this screen does not stay behind
        // it.
        imgExitOrderDetailsView?.setOnClickListener {
            DashboardActivity.startActivity(this, "CompletedOrderDetails")
            finish()
        }

        val txtReOrder: TextView? = findViewById(R.id.txtReOrder)
        txtReOrder?.setOnClickListener {
            // The progress shown here is closed in either callback of reOrder.
            showProgress()
            reOrder(orderID!!)
        }
    }

    // ------------------------------------------GET COMPLETED ORDER DETAILS API------------------
    private fun getCompletedOrderDetails(orderId: String) {
        // The request carries only the order ID; the session token travels as a separate argument.
        val orderDetailsRequest = OrderDetailsRequest()
        orderDetailsRequest.orderID = orderId

        val call = RetroFitService.getService().getCompletedOrderDetails(
            PrefUtils.getSESSION(this),
            orderDetailsRequest
        )
        // The callbacks run later, after initViews has returned, so the views they touch must
        // already be inflated.
        call.enqueue(object: Callback<CompletedOrderDetailResponse> {
            override fun onFailure(call: Call<CompletedOrderDetailResponse>, t: Throwable) {
                // Closing progress first in both callbacks ends the spinner on every outcome.
                closeProgress()
                t.printStackTrace()
                Log.e("COMPLETED_ORDER_DETAILS", Unit.toString())
            }

            override fun onResponse(call: Call<CompletedOrderDetailResponse>, response: Response<CompletedOrderDetailResponse>) {
                closeProgress()
                // An error code comes without a body; it still reaches the session-expiry and
                // error-message branches below.
                if(response.body() != null || !response.isSuccessful){
                    // Codes are compared as strings, so only exactly 200 counts as success; for
                    // example, 204 falls through to the toast branch.
                    if(response.code().toString() == "200") {
                        // A 200 is successful, so it passes the check above only with a non-null
                        // body, which this !! relies on.
                        completedOrderDetailsResponse = response.body()!!
                        // A missing order leaves the views as initViews set them and adds no
                        // sections.
                        if(completedOrderDetailsResponse != null && completedOrderDetailsResponse!!.order != null) {
                            print(completedOrderDetailsResponse)

                            val txtOderId: TextView? = findViewById(R.id.txtOderId)
                            txtOderId?.text = "Order #${completedOrderDetailsResponse!!.order!!.orderID}"

                            val txtAddressDetails: TextView? = findViewById(R.id.txtAddressDetails)
                            txtAddressDetails?.text = completedOrderDetailsResponse!!.order!!.deliveryLocation

                            val details = completedOrderDetailsResponse!!.order!!.orderDetails

                            // A null or empty list of entries leaves the total text unchanged.
                            if(details?.isNotEmpty() == true) {
                                // Every order-detail entry (one per store) is summed. For example,
                                // subtotals 120.50 and 80.00 give "R " followed by formatNumber(200.50).
                                val txtTotalPrice: TextView? = findViewById(R.id.txtTotalPrice)
                                txtTotalPrice?.text = "R ${Functions.formatNumber(details.sumOf { it.subTotal })}"
                            }

                            // Each section gathers its items and total from every entry and is
                            // shown when any entry has items for it. The sections always run in the
                            // same order: found, out of stock, substituted, then partially found.
                            // Each one adds its own adapter and list, then calls setListType,
                            // setProductsList and setSectionTotal on it.
                            fun addSection(type: CompletedOrderDetailsAdapter.ListType, items: (CompletedOrderDetails) -> List<Product>?, sectionTotal: (CompletedOrderDetails) -> Double) {
                                // Items are joined in entry order, and a null list counts as
                                // empty. For example, found items [a, b] from one entry and null
                                // from another give [a, b].
                                val products = details.orEmpty().flatMap { items(it).orEmpty() }
                                // A section with no items gets no adapter, so it adds no rows at
                                // all.
                                if (products.isEmpty()) return
                                // The field is overwritten each time, so after the four calls it
                                // holds the last section that had items.
                                completedOrderDetailsAdapter = CompletedOrderDetailsAdapter(this@PreviousOrderDetailsActivity).also { sectionsAdapter.addAdapter(it) }
                                completedOrderDetailsAdapter!!.setListType(type)
                                completedOrderDetailsAdapter!!.setProductsList(products)
                                // details cannot be null here, because a non-empty product list
                                // needs at least one entry.
                                completedOrderDetailsAdapter!!.setSectionTotal(details!!.sumOf { sectionTotal(it) })
                            }
                            addSection(CompletedOrderDetailsAdapter.ListType.FOUND_ITEMS_VIEW, CompletedOrderDetails::foundItems, CompletedOrderDetails::foundTotal)
                            addSection(CompletedOrderDetailsAdapter.ListType.OUT_OF_STOCK_ITEMS_VIEW, CompletedOrderDetails::outOfStockItems, CompletedOrderDetails::outOfStockTotal)
                            addSection(CompletedOrderDetailsAdapter.ListType.SUBSTITUTED_ITEMS_VIEW, CompletedOrderDetails::substitutedItems, CompletedOrderDetails::substitutedTotal)
                            addSection(CompletedOrderDetailsAdapter.ListType.PARTIALLY_FOUND_ITEMS_VIEW, CompletedOrderDetails::partialItems, CompletedOrderDetails::partialTotal)
                        }
                    } else if(response.code().toString() == "201" || response.code().toString() == "403") {
                        // Both 201 and 403 go to the shared expired-session handling rather than
                        // to the error toast.
                        expiredSessionResponse()
                    }else {
                        Functions.showToast(this@PreviousOrderDetailsActivity, response.message() ?: getString(R.string.something_went_wrong), 3)
                    }
                }
            }
        })
    }
}

// ------------------------------------------RE-ORDER-----------------------------------------
/** Puts the order's items in the cart again; on success the dashboard opens with "ReOrder". */
internal fun BaseActivity.reOrder(orderID: String) {
    // The store and mall IDs come from the BaseActivity this runs on; the mall ID is sent as text.
    val reOrderRequest = ReOrderRequest()
    reOrderRequest.orderID = orderID
    reOrderRequest.storeID = getBaseStoreID()
    reOrderRequest.mallID = getMallID().toString()

    val call = RetroFitService.getService().reOrder(
        PrefUtils.getSESSION(this),
        reOrderRequest)
    // The callbacks refer to the receiver activity, so any BaseActivity can call this, not only
    // this screen.
    call.enqueue(object: Callback<MessageStatusResponse> {
        override fun onFailure(call: Call<MessageStatusResponse>, t: Throwable) {
            closeProgress()
            t.printStackTrace()
            Log.e("REORDER", "failed to reOrder $Unit")
        }

        override fun onResponse(call: Call<MessageStatusResponse>, response: Response<MessageStatusResponse>) {
            closeProgress()
            // A null body always shows the generic toast, even for 201 or 403, so a bodiless
            // expired-session reply never reaches expiredSessionResponse.
            if(response.body() != null){
                // A re-order counts as successful only when the HTTP code is 200 and the
                // body's own status is also "200". Any other body status shows its message.
                if(response.code().toString() == "200") {
                    if(response.body()?.status == "200") {
                        // The flag is stored before the dashboard is started with the "ReOrder"
                        // tag.
                        PrefUtils.setIsReOrder(this@reOrder, true)
                        DashboardActivity.startActivity(this@reOrder, "ReOrder")
                    } else {
                        // The body's own message is shown as is when its status is not "200".
                        Functions.showToast(this@reOrder, response.body()!!.message, 3)
                    }
                }else if(response.code().toString() == "201" || response.code().toString() == "403") {
                    expiredSessionResponse()
                }else {
                    // For codes other than 200, 201 and 403, the toast shows the HTTP status
                    // message, or the generic text when that is null.
                    Functions.showToast(this@reOrder, response.message() ?: getString(R.string.something_went_wrong), 3)
                }
            }else{
                Functions.showToast(this@reOrder, getString(R.string.something_went_wrong), 3)
            }
        }
    })
}

/*
 * Shows the orders still in progress in rvOrders and turns row taps into actions. The list is
 * loaded through the shared loadOrders with getCurrentOrders in three cases: when the view is
 * created, on resume when the refresh flag is set, and after a successful cancel. Cancelling takes
 * two steps. onCancelOrder remembers the order in selectedOrder and builds CancelOrderDialog with
 * this fragment as its callback. Then onCancelOrderReasonSelected sends the cancel request for
 * that order. View, chat and track taps only start other activities.
 */
package za.co.alletro.dash.fragments.orders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.alletro.dash.R
import za.co.alletro.dash.adapters.orders.CurrentOrdersAdapter
import za.co.alletro.dash.custom.CancelOrderDialog
import za.co.alletro.dash.helper.FireBaseAnalytics
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.requestModels.orders.CancelOrderRequest
import za.co.alletro.dash.model.responseModels.MessageStatusResponse
import za.co.alletro.dash.model.responseModels.orders.CancelReason
import za.co.alletro.dash.model.responseModels.orders.Order
import za.co.alletro.dash.ui.CurrentOrderDetailsActivity
import za.co.alletro.dash.ui.DashboardActivity
import za.co.alletro.dash.ui.TrackOrderActivity
import za.co.alletro.dash.ui.chat.ChatActivity

/**
 * Lists the orders still in progress. Cancel asks for a reason first; view, track and chat open
 * their screens.
 */
class CurrentOrdersFragment(
    private val dashboardActivity: DashboardActivity,
    private val position: Int
) : Fragment(), CurrentOrdersAdapter.ClickListener, CancelOrderDialog.OnCancelReasonSelected {

    /**
     * Set in onViewCreated, so it is null only before the view exists.
     */
    private var currentOrdersAdapter: CurrentOrdersAdapter? = null

    /**
     * The order whose cancel was tapped, until a reason is picked for it.
     */
    private var selectedOrder: Order? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_current_orders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        currentOrdersAdapter = CurrentOrdersAdapter(dashboardActivity)
        currentOrdersAdapter!!.setClickListener(this)
        view.findViewById<RecyclerView>(R.id.rvOrders).layoutManager = LinearLayoutManager(dashboardActivity)
        view.findViewById<RecyclerView>(R.id.rvOrders).adapter = currentOrdersAdapter
        // onResume runs after this and loads again only if the refresh flag is set.
        loadOrders()
    }

    /**
     * A push about an order sets the refresh flag; the list is reloaded once for it.
     */
    override fun onResume() {
        super.onResume()
        if (PrefUtils.getRefreshOrdersView(dashboardActivity)) {
            // The flag is cleared before loading, so a later resume does not reload for the same
            // push. A failed load does not set it back.
            PrefUtils.setRefreshOrdersView(dashboardActivity, false)
            loadOrders()
        }
    }

    private fun loadOrders() {
        // Uses the same loader and page settings as completed orders; only the request function
        // differs.
        loadOrders(dashboardActivity, RetroFitService.getService()::getCurrentOrders) {
            currentOrdersAdapter?.setOrdersData(it)
        }
    }

    private fun cancelOrder(order: Order, reason: CancelReason) {
        // Progress is closed at the start of both callbacks.
        dashboardActivity.showProgress()
        val request = CancelOrderRequest()
        // The order's ID and the reason's text are the two values sent in the cancel request.
        request.orderID = order.ID
        request.cancelReason = reason.reason
        RetroFitService.getService()
            .cancelOrder(PrefUtils.getSESSION(dashboardActivity), request)
            .enqueue(object : Callback<MessageStatusResponse> {
                override fun onFailure(call: Call<MessageStatusResponse>, t: Throwable) {
                    dashboardActivity.closeProgress()
                    Functions.showToast(dashboardActivity, getString(R.string.something_went_wrong), 3)
                }

                override fun onResponse(
                    call: Call<MessageStatusResponse>,
                    response: Response<MessageStatusResponse>
                ) {
                    dashboardActivity.closeProgress()
                    val responseBody = response.body()
                    if (responseBody != null) {
                        // Success needs both the HTTP code and the body's own status to be "200".
                        // An HTTP 200 with any other body status skips the session check and shows
                        // the server's message as an error toast.
                        if (response.code().toString() == "200" && responseBody.status == "200") {
                            Functions.showToast(dashboardActivity, responseBody.message, 1)
                            // Analytics gets the order object as it was before the reload.
                            FireBaseAnalytics.orderCancelled(dashboardActivity, order, dashboardActivity.firebaseAnalytics)
                            // Reloads instead of removing the row locally, so the list shows what
                            // the server now reports.
                            loadOrders()
                        } else if (response.code().toString() == "201" || response.code().toString() == "403") {
                            dashboardActivity.expiredSessionResponse()
                        } else {
                            Functions.showToast(dashboardActivity, responseBody.message, 3)
                        }
                    } else {
                        Functions.showToast(dashboardActivity, getString(R.string.something_went_wrong), 3)
                    }
                }
            })
    }

    override fun onCancelOrder(order: Order) {
        // Kept until a reason comes back. A later cancel tap replaces it, so the reason applies to
        // the most recently tapped order.
        selectedOrder = order
        // The dialog instance is not kept. Its reason arrives through onCancelOrderReasonSelected.
        CancelOrderDialog(dashboardActivity, this)
    }

    override fun onCancelOrderReasonSelected(reason: CancelReason) {
        // With no remembered order, the reason is ignored.
        selectedOrder?.let { cancelOrder(it, reason) }
    }

    override fun onViewOrder(orderId: String, orderStatus: String) {
        CurrentOrderDetailsActivity.startActivity(dashboardActivity, orderId, orderStatus)
    }

    /**
     * Each order's chat with its shopper is the messaging channel named after the order.
     */
    override fun onAppChatClicked(orderNumber: String) {
        // orderNumber fills the channel id and the next two arguments. The last flag is false
        // here, while completed orders pass true.
        ChatActivity.startActivity(dashboardActivity, "messaging:$orderNumber", orderNumber, orderNumber, false)
    }

    override fun onTrackDriverClicked(deliveryTaskID: String) {
        // Passes the fixed label "Orders" along with the delivery task id.
        TrackOrderActivity.startActivity(dashboardActivity, "Orders", deliveryTaskID)
    }
}

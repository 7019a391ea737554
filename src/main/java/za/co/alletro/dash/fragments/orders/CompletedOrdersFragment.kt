/*
 * Shows completed orders in rvOrders through CompletedOrdersAdapter and handles its row taps.
 * onViewCreated builds the adapter, registers this fragment as its click listener and calls the
 * shared loadOrders with getCompletedOrders. That fills the list once each time the view is
 * created. The callbacks open the order details, the chat screen with its last flag set to true,
 * or the invoice link. Only the invoice needs its own request, and it uses the same progress and
 * session handling as the list load.
 */
package za.co.alletro.dash.fragments.orders

import android.content.Intent
import android.net.Uri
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
import za.co.alletro.dash.adapters.orders.CompletedOrdersAdapter
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.responseModels.orders.Order
import za.co.alletro.dash.model.responseModels.orders.TaxInvoiceResponse
import za.co.alletro.dash.ui.DashboardActivity
import za.co.alletro.dash.ui.PreviousOrderDetailsActivity
import za.co.alletro.dash.ui.chat.ChatActivity

/**
 * Lists finished and cancelled orders; each opens its details, its read-only chat history or its
 * tax invoice.
 */
class CompletedOrdersFragment(
    private val dashboardActivity: DashboardActivity,
    private val position: Int
) : Fragment(), CompletedOrdersAdapter.ClickListener {

    /**
     * Set in onViewCreated, so it is null only before the view exists.
     */
    private var completedOrdersAdapter: CompletedOrdersAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_completed_orders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        completedOrdersAdapter = CompletedOrdersAdapter(dashboardActivity)
        completedOrdersAdapter!!.setClickListener(this)
        view.findViewById<RecyclerView>(R.id.rvOrders).layoutManager = LinearLayoutManager(dashboardActivity)
        view.findViewById<RecyclerView>(R.id.rvOrders).adapter = completedOrdersAdapter
        // The method reference fits loadOrders' (session, body) -> Call parameter. The lambda
        // receives the orders, which is an empty list when the response had none.
        loadOrders(dashboardActivity, RetroFitService.getService()::getCompletedOrders) {
            completedOrdersAdapter?.setOrdersData(it)
        }
    }

    override fun onViewOrder(orderId: String) {
        // orderId is passed through unchanged.
        PreviousOrderDetailsActivity.startActivity(dashboardActivity, orderId)
    }

    /**
     * Each order's chat with its shopper is the messaging channel named after the order.
     */
    override fun onViewChatHistory(orderId: String) {
        ChatActivity.startActivity(dashboardActivity, "messaging:$orderId", orderId, orderId, true)
    }

    /**
     * The invoice comes back as a link, which is opened in the browser.
     */
    override fun onDownloadTaxInvoice(orderId: String) {
        // Progress is shown before the request and closed first in both callbacks, whatever the
        // outcome.
        dashboardActivity.showProgress()
        RetroFitService.getService()
            .getTaxInvoice(PrefUtils.getSESSION(dashboardActivity), orderId)
            .enqueue(object : Callback<TaxInvoiceResponse> {
                override fun onFailure(call: Call<TaxInvoiceResponse>, t: Throwable) {
                    dashboardActivity.closeProgress()
                    Functions.showToast(dashboardActivity, getString(R.string.something_went_wrong), 3)
                }

                override fun onResponse(
                    call: Call<TaxInvoiceResponse>,
                    response: Response<TaxInvoiceResponse>
                ) {
                    dashboardActivity.closeProgress()
                    val invoice = response.body()?.details
                    // Both a 200 code and a non-blank details link are needed. A 200 with an empty
                    // details field falls to the generic error toast.
                    if (response.code().toString() == "200" && !invoice.isNullOrBlank()) {
                        // The system picks the app that views this URI.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(invoice)))
                    } else if (response.code().toString() == "201" || response.code().toString() == "403") {
                        dashboardActivity.expiredSessionResponse()
                    } else {
                        Functions.showToast(dashboardActivity, getString(R.string.something_went_wrong), 3)
                    }
                }
            })
    }
}

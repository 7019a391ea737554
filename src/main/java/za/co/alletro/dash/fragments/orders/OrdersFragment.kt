/*
 * Hosts the orders tab and the list loader its two pages share. OrdersFragment adds two tabs and
 * gives the ViewPager an OrderPagerAdapter along with the tab count. It links pager and tabs both
 * ways, so a swipe moves the tab and a tab tap moves the page. loadOrders is an extension on
 * Fragment, so each page calls it with its own request function and a callback that fills its
 * adapter. It also sets the visibility of rvOrders and txtNoOrders in the calling fragment's view.
 */
package za.co.alletro.dash.fragments.orders

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.alletro.dash.R
import za.co.alletro.dash.adapters.orders.OrderPagerAdapter
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.model.requestModels.orders.GetCurrentOrdersRequest
import za.co.alletro.dash.model.responseModels.orders.CurrentOrdersResponse
import za.co.alletro.dash.model.responseModels.orders.Order
import za.co.alletro.dash.ui.DashboardActivity

/**
 * The orders tab: current and completed orders in two pages, with the tab strip and pager kept in
 * step.
 */
class OrdersFragment(private val dashboardActivity: DashboardActivity) : Fragment() {

    /**
     * The page to open on; may be set before the view exists.
     */
    private var selectedTab = 0

    companion object {
        /**
         * Only a factory over the constructor; nothing is put in the fragment's arguments.
         */
        fun newInstance(dashboardActivity: DashboardActivity) = OrdersFragment(dashboardActivity)
    }

    /**
     * Before the view exists, only selectedTab is stored and onViewCreated applies it. After that,
     * the pager moves at once. For example, setSelectedTab(1) before creation opens on the second
     * page.
     */
    fun setSelectedTab(position: Int) {
        selectedTab = position
        view?.findViewById<ViewPager>(R.id.viewPager)?.currentItem = position
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_orders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tabLayout = view.findViewById<TabLayout>(R.id.tabLayout)
        val viewPager = view.findViewById<ViewPager>(R.id.viewPager)
        // The order of these calls fixes the indices: tab 0 is labelled current orders and tab 1
        // completed. tabCount, which is 2 here, is passed to the pager adapter.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.current_orders))
        tabLayout.addTab(tabLayout.newTab().setText(R.string.completed_orders))
        viewPager.adapter = OrderPagerAdapter(dashboardActivity, childFragmentManager, tabLayout.tabCount)
        // Both listeners are needed. The first moves the tab indicator on swipes, and the second
        // moves the pager on tab taps.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(viewPager))
        // Applied after the adapter is set, so the stored index refers to an existing page.
        viewPager.currentItem = selectedTab
    }
}

/**
 * Loads an orders page's list, as both pages do: progress while the request runs, then the orders
 * or the no-orders text; an expired session (201 or 403) opens sign-in again.
 */
internal fun Fragment.loadOrders(
    dashboardActivity: DashboardActivity,
    request: (String, GetCurrentOrdersRequest) -> Call<CurrentOrdersResponse>,
    show: (List<Order>) -> Unit
) {
    // With no connection, a toast shows and the function returns before progress appears. No
    // request is made, and the list keeps whatever it had.
    if (!Functions.isConnected(dashboardActivity)) {
        Functions.showToast(dashboardActivity, getString(R.string.internet_connection), 0)
        return
    }
    dashboardActivity.showProgress()
    val body = GetCurrentOrdersRequest()
    // Only the first 50 orders are requested; no later page is fetched here.
    body.perPage = 50
    body.pageNumber = 1
    // request is called with the session string and this body, for example getCurrentOrders or
    // getCompletedOrders as a method reference.
    request(PrefUtils.getSESSION(dashboardActivity), body)
        .enqueue(object : Callback<CurrentOrdersResponse> {
            override fun onFailure(call: Call<CurrentOrdersResponse>, t: Throwable) {
                dashboardActivity.closeProgress()
                // A network failure only logs: no toast, and the list stays as it was. Because
                // this@loadOrders is the Fragment receiver, the tag is the calling fragment's
                // class name.
                Log.e(this@loadOrders.javaClass.simpleName, "" + t.message)
            }

            override fun onResponse(
                call: Call<CurrentOrdersResponse>,
                response: Response<CurrentOrdersResponse>
            ) {
                dashboardActivity.closeProgress()
                val responseBody = response.body()
                if (responseBody != null) {
                    if (response.code().toString() == "200") {
                        // A null orders field counts as empty, so the no-orders text shows.
                        val orders = responseBody.orders ?: emptyList()
                        show(orders)
                        // view is read when the response arrives. If the fragment's view is gone
                        // by then, the safe calls skip these visibility changes, although show has
                        // already run.
                        view?.findViewById<RecyclerView>(R.id.rvOrders)?.visibility =
                            if (orders.isEmpty()) View.GONE else View.VISIBLE
                        view?.findViewById<TextView>(R.id.txtNoOrders)?.visibility =
                            if (orders.isEmpty()) View.VISIBLE else View.GONE
                    } else if (response.code().toString() == "201" || response.code().toString() == "403") {
                        dashboardActivity.expiredSessionResponse()
                    } else {
                        // Any other code with a body shows the server's message as an error toast.
                        // A missing body gives the generic toast for any code, including 201 and
                        // 403.
                        Functions.showToast(dashboardActivity, responseBody.message, 3)
                    }
                } else {
                    Functions.showToast(dashboardActivity, getString(R.string.something_went_wrong), 3)
                }
            }
        })
}

package za.co.alletro.dash.fragments.orders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import za.co.alletro.dash.R
import za.co.alletro.dash.adapters.orders.OrderPagerAdapter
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
        fun newInstance(dashboardActivity: DashboardActivity) = OrdersFragment(dashboardActivity)
    }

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
        tabLayout.addTab(tabLayout.newTab().setText(R.string.current_orders))
        tabLayout.addTab(tabLayout.newTab().setText(R.string.completed_orders))
        viewPager.adapter = OrderPagerAdapter(dashboardActivity, childFragmentManager, tabLayout.tabCount)
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(viewPager))
        viewPager.currentItem = selectedTab
    }
}

/*
 * Supplies the order ViewPager with one fragment per tab, choosing current or completed orders
 * from the page position, while getCount limits the pages to totalTabs.
 */
package za.co.alletro.dash.adapters.orders

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import za.co.alletro.dash.fragments.orders.CompletedOrdersFragment
import za.co.alletro.dash.fragments.orders.CurrentOrdersFragment
import za.co.alletro.dash.ui.DashboardActivity

/**
 * Adapter for ViewPager To set two types of orders
 */

class OrderPagerAdapter(

    var context: DashboardActivity,
    fragmentManager: FragmentManager,
    private val totalTabs: Int) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        // With totalTabs 2, position 0 gives 0 % 2 == 0 and builds CurrentOrdersFragment; position
        // 1 gives 1 and builds CompletedOrdersFragment.
        return if (position % totalTabs == 0) {
            CurrentOrdersFragment(
                context, position)
        } else {
            CompletedOrdersFragment(context, position)
        }
    }

    override fun getCount(): Int {
        return totalTabs
    }
}

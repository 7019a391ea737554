/*
 * Shows the first-run images in a ViewPager and ends the flow from either button. Next advances
 * while the current page is before adapter.count - 1 and finishes from the last page.
 * finishOnBoarding records the flag, opens the address screen and then closes this screen, so Back
 * does not return here.
 */
package za.co.alletro.dash.ui.onboarding

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import za.co.alletro.dash.R
import za.co.alletro.dash.adapters.OnBoardingPagerAdapter
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.ui.AddressActivity
import za.co.alletro.dash.ui.BaseActivity

/**
 * First-run pages. Next moves on a page; on the last page, or with skip, onboarding is marked as
 * shown and the user goes on to enter an address.
 */
class OnBoardingActivity : BaseActivity() {

    companion object {
        /**
         * Does nothing when given null. The true flag starts the screen with the normal
         * transition.
         */
        fun startActivity(activity: BaseActivity?) {
            activity?.let {
                Functions.fireIntent(it, Intent(it, OnBoardingActivity::class.java), true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_on_boarding)

        val viewPager = findViewById<ViewPager>(R.id.onBoardingViewPager)
        val adapter = OnBoardingPagerAdapter(this)
        adapter.setImageResourceIDs(listOf(R.drawable.onboarding_1, R.drawable.onboarding_2))
        viewPager.adapter = adapter

        findViewById<TextView>(R.id.txtNext).setOnClickListener {
            // If the adapter reports two pages, Next on page 0 shows page 1, and Next on page 1 (1
            // is not below 2 - 1) finishes.
            if (viewPager.currentItem < adapter.count - 1) {
                viewPager.currentItem = viewPager.currentItem + 1
            } else {
                finishOnBoarding()
            }
        }
        findViewById<TextView>(R.id.txtSkip).setOnClickListener {
            finishOnBoarding()
        }
    }

    /**
     * The flag is saved before the address screen opens, so a crash after this point does not show
     * onboarding again.
     */
    private fun finishOnBoarding() {
        PrefUtils.setShownDealsOnBoarding(this)
        AddressActivity.startActivity(this)
        finish()
    }
}

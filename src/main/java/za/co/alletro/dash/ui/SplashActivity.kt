/*
 * Shows the splash layout, stores any notification carried by the launching intent, and after a
 * delay routes to the next screen. A notification arrives either as a JSON "payload" extra parsed
 * into OrdersNotification, or as separate "event", "orderID" and "deliveryTaskID" extras; in both
 * cases it is saved through PrefUtils. onCreate posts mRunnable on a Handler, mRunnable picks the
 * destination from login, onboarding and saved address state, and onDestroy removes the pending
 * runnable.
 */
package za.co.alletro.dash.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.google.gson.Gson
import za.co.alletro.dash.R
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.model.responseModels.SubstitutesAndProductNotes
import za.co.alletro.dash.model.responseModels.notifications.OrdersNotification
import za.co.alletro.dash.ui.onboarding.OnBoardingActivity

class SplashActivity : BaseActivity() {
    /**
     * Kept in a field so onDestroy can cancel the pending runnable.
     */
    private var mDelayHandler: Handler? = null

    override fun onStart() {
        super.onStart()
        // onStart runs on every return to the screen, so a payload from a newer intent set in
        // onNewIntent is stored here too. An intent that also carries an "event" extra keeps the
        // event that onCreate stored.
        if (intent.hasExtra("payload") && !intent.hasExtra("event")) {
            val remoteMessage = intent.getStringExtra("payload") ?: ""

            if(remoteMessage.isNotBlank()){
                val gson = Gson()
                var ordersNotification: OrdersNotification? = null
                try {
                    // A malformed payload leaves ordersNotification null, and that null is still
                    // passed to setNotificationData.
                    ordersNotification = gson.fromJson(remoteMessage, OrdersNotification::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                PrefUtils.setNotificationData(this, ordersNotification)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets the onStart that follows read the extras of the new
        // intent instead of the first one.
        this.setIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Functions.hideStatusBar(this)
        setContentView(R.layout.activity_splash)

        PrefUtils.setShowedClosedStoreMessage(this, false)

        intent = intent

        // Seeds an empty SubstitutesAndProductNotes only when none is saved, so existing data
        // survives a restart.
        if(PrefUtils.getSubstitutesAndProductNoteData(this) == null){
            PrefUtils.setSubstitutesAndProductNoteData(this, SubstitutesAndProductNotes())
        }

        if (intent.hasExtra("payload")) {
            val remoteMessage = intent.getStringExtra("payload") ?: ""

            if(remoteMessage.isNotBlank()){
                val gson = Gson()
                var ordersNotification: OrdersNotification? = null
                try {
                    ordersNotification = gson.fromJson(remoteMessage, OrdersNotification::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                PrefUtils.setNotificationData(this, ordersNotification)
            }
        }

        // Runs after the payload block, so when both extras are present the event-built
        // notification overwrites the parsed one.
        if(intent.hasExtra("event")){
            val ordersNotification = OrdersNotification()
            ordersNotification.event = intent.getStringExtra("event") ?: ""
            ordersNotification.orderID = intent.getStringExtra("orderID") ?: ""
            ordersNotification.deliveryTaskID = intent.getStringExtra("deliveryTaskID") ?: ""

            PrefUtils.setNotificationData(this, ordersNotification)
        }

        // Logged-in users wait 1000 ms; all others wait SPLASH_DELAY, which is 4000 ms.
        if (PrefUtils.isUserLoggedIn(this)) {
            mDelayHandler = Handler()
            mDelayHandler?.postDelayed(mRunnable, 1000)
        } else {
            mDelayHandler = Handler()
            mDelayHandler?.postDelayed(mRunnable, SPLASH_DELAY)
        }
    }

    private val mRunnable: Runnable = Runnable {
        // A logged-in user with no saved address or no mall stores goes to AddAddressActivity,
        // otherwise to the dashboard. A user who is not logged in sees onboarding until its flag
        // is set, then goes to AddressActivity or the dashboard by the same address test. Every
        // branch finishes this screen.
        if (!isFinishing) {
            if (PrefUtils.isUserLoggedIn(this@SplashActivity)) {
                if (PrefUtils.getADDRESS(this@SplashActivity) == "" ||
                        PrefUtils.getMall(this@SplashActivity)?.stores == null) {
                    AddAddressActivity.startActivity(this@SplashActivity)
                    finish()
                } else {
                    DashboardActivity.startActivity(this@SplashActivity, "Splash")
                    finish()
                }
            } else {
                //NEW-USER
                if(!PrefUtils.shownDealsOnBoarding(this)) {
                    OnBoardingActivity.startActivity(this@SplashActivity)
                    finish()
                }else{
                    if (PrefUtils.getADDRESS(this@SplashActivity) == "" ||
                            PrefUtils.getMall(this@SplashActivity)?.stores == null) {
                        AddressActivity.startActivity(this@SplashActivity)
                        finish()
                    } else {
                        DashboardActivity.startActivity(this@SplashActivity, "Splash")
                        finish()
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Removing the callback keeps mRunnable from starting another screen after this one is
        // destroyed.
        if (mDelayHandler != null) {
            mDelayHandler?.removeCallbacks(mRunnable)
        }
        super.onDestroy()
    }

    companion object {
        private const val SPLASH_DELAY: Long = 4000

        fun startActivity(activity: BaseActivity?) {
            activity?.let {
                Functions.fireIntent(it, SplashActivity::class.java, true, true)
            }
        }
    }
}

/*
 * Confirms a placed order and sends the user on to the dashboard. launchActivity starts it with
 * the order id, cart total and payment method, then finishes the caller. onCreate registers a
 * local push receiver that onDestroy unregisters, so the two must stay paired.
 */
package za.co.alletro.dash.ui

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import kotlinx.android.synthetic.main.activity_order_confirmation.*

import za.co.alletro.dash.R
import za.co.alletro.dash.fcm.PushBroadCastReceiver
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.helper.SharedPrefManager

class OrderConfirmationActivity : BaseActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_order_confirmation)
    setUpBroadCast()
    initViews()
    actionListener()
  }

  private var pushBroadcastReceiver: PushBroadCastReceiver? = null
  private var orderID = ""

  companion object {
    fun launchActivity(
      baseActivity: BaseActivity?,
      orderId: Long,
      cartTotal: String,
      paymentMethod: String
    ) {
      if (baseActivity != null) {
        val intent = Intent(baseActivity, OrderConfirmationActivity::class.java)
        intent.putExtra("cartTotal", cartTotal)
        intent.putExtra("paymentMethod", paymentMethod)
        intent.putExtra("orderId", orderId)
        Functions.fireIntent(baseActivity, intent, true)
        baseActivity.finish()
      }
    }
  }

  private fun actionListener() {
    txtViewOrder_Order.setOnClickListener {
      // The dashboard button is the way out of this screen, since back is overridden; this screen
      // finishes after starting the dashboard.
      DashboardActivity.startActivity(this, "OrderConfirmation")
      finish()
    }
  }

  private fun initViews() {
    // A launch without an id gets the default 0, so orderID becomes "0" rather than an empty
    // string.
    orderID = intent.getLongExtra("orderId", 0).toString()
  }

  // Back does not leave the screen; it only clears the stored cart.
  override fun onBackPressed() {
    SharedPrefManager.setCartData(this, null)
    PrefUtils.setCartItem(this, 0)
  }

  private fun setUpBroadCast() {
    pushBroadcastReceiver = PushBroadCastReceiver()
    val intentFilter = IntentFilter("")
    // Registered with the local manager, so the receiver gets only broadcasts sent within the app
    // through LocalBroadcastManager.
    LocalBroadcastManager.getInstance(this).registerReceiver(pushBroadcastReceiver!!, intentFilter)
  }

  override fun onDestroy() {
    // Relies on setUpBroadCast having run in onCreate; a null receiver here throws.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(pushBroadcastReceiver!!)
    super.onDestroy()
  }
}

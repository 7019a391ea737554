/*
 * Shows a push notification as a popup with its title and body, and stores any order data it
 * carries through PrefUtils. initViews reads the launching intent, parses a JSON payload or builds
 * the record from separate extras, then wires the OK button. Back only finishes this popup.
 */
package za.co.alletro.dash.ui

import android.os.Bundle

import com.google.gson.Gson

import kotlinx.android.synthetic.main.dialog_push_popup.*

import za.co.alletro.dash.R
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.model.responseModels.notifications.OrdersNotification

class NotificationPopupActivity : BaseActivity() {

    var title: String = ""
    var body: String = ""
    var type: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_push_popup)
        initViews()
    }

    private fun initViews() {

        if (intent != null) {
            this.title = intent.getStringExtra("title").toString()
            this.body = intent.getStringExtra("body").toString()
            this.type = intent.getStringExtra("type") ?: ""

            // A payload that fails to parse is caught and passed to setNotificationData as null.
            if (intent.hasExtra("payload")) {
                val payload = intent.getStringExtra("payload") ?: ""
                if (payload.isNotBlank()) {
                    val gson = Gson()
                    val notifications: OrdersNotification? = try {
                        gson.fromJson(payload, OrdersNotification::class.java)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }

                    PrefUtils.setNotificationData(this, notifications)
                }
            }

            // When an event extra exists, its record is saved after any payload, so these separate
            // extras take the place of the parsed payload; missing ones become empty strings.
            if (intent.hasExtra("event")) {
                val notifications = OrdersNotification()
                notifications.event = intent.getStringExtra("event") ?: ""
                notifications.orderID = intent.getStringExtra("orderID") ?: ""
                notifications.deliveryTaskID =
                    intent.getStringExtra("deliveryTaskID") ?: ""

                PrefUtils.setNotificationData(this, notifications)
            }
        }

        txtPushTitle.text = title
        txtPushBody.text = body

        txtBtnOk.setOnClickListener {
            // Only notifications carrying an event flag the orders view for refresh and open the
            // dashboard; in every case the popup then closes.
            if (intent.hasExtra("event")) {
                PrefUtils.setRefreshOrdersView(this, true)
                DashboardActivity.startActivity(this, "Notification")
                finish()
            }
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        finish()
    }
}

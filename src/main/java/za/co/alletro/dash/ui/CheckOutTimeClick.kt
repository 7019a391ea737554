/*
 * Handles a delivery-time tap by reading the slot at that position from the activity's list. It
 * stores the slot's timestamp both as a string and as-is, then shows the slot's from–to range on
 * the checkout screen.
 */
package za.co.alletro.dash.ui

import android.widget.TextView

import za.co.alletro.dash.R
import za.co.alletro.dash.adapters.DeliveryTimeAdapter

class CheckOutTimeClick(private var activity: CheckOutActivity) :
    DeliveryTimeAdapter.OnTimeClick {
    override fun onTimeClick(position: Int) {
        // The position must be within timeSlotResponseList, otherwise the lookup throws.
        activity.bookSlotTime =
            activity.timeSlotResponseList[position].timestamp
                .toString()
        activity.timeSlot = activity.timeSlotResponseList[position].timestamp
        activity.findViewById<TextView>(R.id.txtDeliveryTimeDescription).text =
            activity.timeSlotResponseList[position].delivery_from + " - " +
                    activity.timeSlotResponseList[position].delivery_to
    }

}

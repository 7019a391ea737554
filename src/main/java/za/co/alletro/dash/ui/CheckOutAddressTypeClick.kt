/*
 * Handles a tap on an address type during checkout: it stores the tapped position and name on the
 * activity, then shows the building-details row labelled "<name> Details *" for any type except
 * "Home", which hides that row.
 */
package za.co.alletro.dash.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import za.co.alletro.dash.R
import za.co.alletro.dash.adapters.GetAddressesTypeEditAdapter

class CheckOutAddressTypeClick(private var activity: CheckOutActivity) :
    GetAddressesTypeEditAdapter.OnItemClick {
    override fun onItemClick(pos: Int, name: String) {
        // The adapter position is stored as the type id.
        activity.addressTypeID = pos
        activity.addressType = name

        if (activity.addressType != "Home") {
            activity.findViewById<LinearLayout>(R.id.llBuldingName).visibility = View.VISIBLE
            activity.findViewById<TextView>(R.id.txtBuldingType).text = name + " Details *"

        } else {
            activity.findViewById<LinearLayout>(R.id.llBuldingName).visibility = View.GONE
        }
    }
}

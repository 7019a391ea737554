/*
 * Applies a tapped address type to AddAddressActivity: stores the list entry at pos and its name,
 * then reveals the address fields and save row. The activity's type list must be non-null and
 * cover pos, or the lookup throws. Views absent from the layout are skipped by the safe calls.
 */
package za.co.alletro.dash.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import za.co.alletro.dash.R
import za.co.alletro.dash.adapters.GetAddressesTypeEditAdapter

class AddressTypeItemClick(private val activity: AddAddressActivity) :
    GetAddressesTypeEditAdapter.OnItemClick {
    override fun onItemClick(pos: Int, name: String) {
        activity.selectedAddressType =
            activity.getAddressesTypeList!![pos]
        activity.addressType = name
        activity.findViewById<TextView>(R.id.txtAddressTypeDescription)?.visibility = View.GONE
        activity.findViewById<LinearLayout>(R.id.llAddressFields)?.visibility = View.VISIBLE
        activity.findViewById<LinearLayout>(R.id.llSaveAddress_loc)?.visibility = View.VISIBLE
        // The trimmed check lets "House " hide the name row too.
        if (name.trim() != "House") {
            activity.findViewById<LinearLayout>(R.id.llAddressTypeName)?.visibility = View.VISIBLE
            // Matching is exact; any other name, say "Farm", labels the row "Farm Details *".
            when (name) {
                "Complex/Estate" -> activity.findViewById<TextView>(R.id.txtAddressTypeName)?.text =
                    "Unit No & Complex/Estate Name"
                "Apartment" -> activity.findViewById<TextView>(R.id.txtAddressTypeName)?.text =
                    "Unit No & Building Name"
                "Office" -> activity.findViewById<TextView>(R.id.txtAddressTypeName)?.text =
                    "Unit No / Complex / Floor / Building"
                else -> activity.findViewById<TextView>(R.id.txtAddressTypeName)?.text =
                    "$name Details *"
            }
        } else {
            activity.findViewById<LinearLayout>(R.id.llAddressTypeName)?.visibility = View.GONE
        }
    }
}

/*
 * Implements the address-type click callback with an empty body, so taps change nothing.
 */
package za.co.alletro.dash.ui

import za.co.alletro.dash.adapters.GetAddressesTypeEditAdapter

class CheckOutAddressTypeNoOpClick : GetAddressesTypeEditAdapter.OnItemClick {
    override fun onItemClick(pos: Int, name: String) {
    }

}

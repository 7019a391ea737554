/*
 * Keeps its own list of the UserAddress objects given to setAddresses and binds each one to an
 * item_address row. A row shows the type label, the non-blank address parts joined by commas, and
 * a radio button that is checked when IsDefault is "1". Tapping a row that is not the default
 * rewrites the IsDefault flags in the held list, redraws every row and then tells the listener.
 * Edit and delete taps only pass the address, or its id, to the listener. The listener is
 * optional, so a tap before setAddressListener still updates the flags but calls nothing.
 */
package za.co.alletro.dash.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.co.alletro.dash.R
import za.co.alletro.dash.model.responseModels.profile.UserAddress
import za.co.alletro.dash.ui.BaseActivity

/**
 * The user's saved addresses; the default one (IsDefault "1") shows checked. Choosing another,
 * editing and deleting are passed to the listener.
 */
class AddressesAdapter(val context: BaseActivity) :
    RecyclerView.Adapter<AddressesAdapter.AddressVH>() {

    /**
     * Holds the same UserAddress objects the caller passed, because addAll copies references. The
     * IsDefault values rewritten on a click are therefore visible through the caller's objects
     * too.
     */
    private val addressesList: MutableList<UserAddress> = mutableListOf()
    private var addressListener: UserAddressListener? = null

    fun setAddressListener(addressListener: UserAddressListener) {
        this.addressListener = addressListener
    }

    /**
     * Replaces the whole list and redraws every row. An empty list leaves no rows.
     */
    fun setAddresses(addresses: List<UserAddress>) {
        addressesList.clear()
        addressesList.addAll(addresses)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddressVH {
        return AddressVH(
            LayoutInflater.from(context).inflate(R.layout.item_address, parent, false)
        )
    }

    override fun getItemCount(): Int = addressesList.size

    override fun onBindViewHolder(holder: AddressVH, position: Int) {
        val address = addressesList[position]
        holder.txtAddressName.text = address.addressType
        // Blank parts are dropped before joining, so there are no doubled commas. For example,
        // address1 "12 Main Rd", suburb "", city "Durban" and postcode "4001" give "12 Main Rd,
        // Durban, 4001".
        holder.txtAddress.text = listOf(address.address1, address.suburb, address.city, address.postcode)
            .filter { it.isNotBlank() }
            .joinToString(", ")
        holder.rbDefault.isChecked = address.IsDefault == "1"
        holder.rbDefault.setOnClickListener {
            // Choosing the address that is already the default changes nothing; choosing another
            // makes it the list's one default.
            if (address.IsDefault != "1") {
                // The identity check (===) marks only the tapped object, even if another entry has
                // equal fields. The full redraw is needed because the row that was checked before
                // can be anywhere in the list.
                addressesList.forEach { it.IsDefault = if (it === address) "1" else "0" }
                notifyDataSetChanged()
                addressListener?.onCheckedAddress(address)
            }
        }
        holder.imgEdit.setOnClickListener {
            addressListener?.onEditAddress(address)
        }
        holder.imgDelete.setOnClickListener {
            // The listener gets the id as a String, whatever type addressID holds.
            addressListener?.onDeleteAddress(address.addressID.toString())
        }
    }

    inner class AddressVH(view: View) : RecyclerView.ViewHolder(view) {
        var txtAddressName: TextView = view.findViewById(R.id.txtAddressName)
        var txtAddress: TextView = view.findViewById(R.id.txtAddress)
        var rbDefault: RadioButton = view.findViewById(R.id.rbDefault)
        var imgEdit: ImageView = view.findViewById(R.id.imgEdit)
        var imgDelete: ImageView = view.findViewById(R.id.imgDelete)
    }

    interface UserAddressListener {
        fun onCheckedAddress(address: UserAddress)
        fun onDeleteAddress(addressID: String)
        fun onEditAddress(address: UserAddress)
    }
}

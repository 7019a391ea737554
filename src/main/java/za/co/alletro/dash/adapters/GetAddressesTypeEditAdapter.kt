/*
 * Shows address types as tappable labels, marks one as selected, and reports the tapped position
 * and name through OnItemClick. Before any tap, row_index is -1 and the row whose ID equals
 * addressTypeID is the initial choice; isEditAddress decides whether that initial row is drawn as
 * selected. After a tap, row_index alone drives the highlight and addressTypeID is no longer
 * consulted.
 */
package za.co.alletro.dash.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import za.co.alletro.dash.R
import za.co.alletro.dash.model.responseModels.checkout.AddressType
import za.co.alletro.dash.ui.BaseActivity

class GetAddressesTypeEditAdapter(
    val context: BaseActivity,
    private val isEditAddress: Boolean,
    private val getAddressesTypeList: List<AddressType>,
    private val addressTypeID: Int,
    private val onItemClick: OnItemClick
) :
    RecyclerView.Adapter<GetAddressesTypeEditAdapter.EditDetailsVH>() {

    /**
     * -1 until the first tap. A tap sets it to the tapped row, and from then on the initial
     * addressTypeID match is no longer drawn.
     */
    var row_index = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditDetailsVH {
        val v =
            LayoutInflater.from(context).inflate(R.layout.item_edit_addresses_type, parent, false)
        return EditDetailsVH(v);
    }

    override fun getItemCount(): Int {
        return getAddressesTypeList.size
    }

    override fun onBindViewHolder(holder: EditDetailsVH, position: Int) {
        // adapterPos is read once per bind and captured by the click listener below, so a click
        // reports the position from this bind.
        val adapterPos = holder.adapterPosition

        holder.txtAddressType.text = getAddressesTypeList[adapterPos].name
        holder.txtAddressType.setOnClickListener {
            // row_index is updated and a full rebind is requested before the callback runs.
            row_index = adapterPos
            notifyDataSetChanged()
            onItemClick.onItemClick(adapterPos, getAddressesTypeList[adapterPos].name)
        }

        // When not editing, the initial match gets the same border and black text as unselected
        // rows, so nothing looks selected until a tap. A tapped row turns black with white text.
        if (!isEditAddress) {
            if (row_index == -1 && getAddressesTypeList[adapterPos].ID == addressTypeID) {
                holder.txtAddressType.setBackgroundResource(R.drawable.edit_text_border)
                holder.txtAddressType.setTextColor(
                    ContextCompat.getColor(
                        context, R.color.black
                    )
                )
            } else if (row_index == adapterPos) {
                holder.txtAddressType.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.black
                    )
                )
                holder.txtAddressType.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.white
                    )
                )
            } else {
                holder.txtAddressType.setBackgroundResource(R.drawable.edit_text_border)
                holder.txtAddressType.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.black
                    )
                )
            }
        } else {
            // In edit mode the initial match is drawn as selected. Example: IDs [1, 2, 3] with
            // addressTypeID 2, so row 1 starts black. Tapping row 0 sets row_index to 0, so row 0
            // turns black and row 1 reverts to the border.
            if (row_index == -1 && getAddressesTypeList[adapterPos].ID == addressTypeID) {
                holder.txtAddressType.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.black
                    )
                )
                holder.txtAddressType.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.white
                    )
                )
            } else if (row_index == adapterPos) {
                holder.txtAddressType.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.black
                    )
                )
                holder.txtAddressType.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.white
                    )
                )
            } else {
                holder.txtAddressType.setBackgroundResource(R.drawable.edit_text_border)
                holder.txtAddressType.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.black
                    )
                )
            }
        }
    }

    class EditDetailsVH(view: View) :
        RecyclerView.ViewHolder(view) {
        var txtAddressType: TextView = view.findViewById(R.id.txtAddressType)
    }

    interface OnItemClick {
        fun onItemClick(pos: Int, name: String)
    }
}

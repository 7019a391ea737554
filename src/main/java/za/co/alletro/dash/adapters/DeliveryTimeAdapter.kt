/*
 * Lists delivery time slots as from–to rows and highlights the one the user tapped. row_index
 * holds the selected position. A tap stores it, tells OnTimeClick, then redraws every row so that
 * only the selected row shows white text on black, while the rest get the bordered background and
 * black text.
 */
package za.co.alletro.dash.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import za.co.alletro.dash.R
import za.co.alletro.dash.model.responseModels.cart.TimeSlotResponse
import za.co.alletro.dash.ui.BaseActivity

class DeliveryTimeAdapter(
    val context: BaseActivity,
    val timeSlotList: List<TimeSlotResponse>,
    val onTimeClick: OnTimeClick
) :
    RecyclerView.Adapter<DeliveryTimeAdapter.TimeVH>() {

    /**
     * -1 means no slot is chosen yet, so every row starts unhighlighted. The selection lives only
     * in this adapter.
     */
    var row_index = -1
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeVH {
        val v =
            LayoutInflater.from(context).inflate(R.layout.item_delivery_time, parent, false)
        return TimeVH(v);
    }

    override fun getItemCount(): Int {
        return timeSlotList.size
    }

    override fun onBindViewHolder(holder: TimeVH, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.txtTimeFrom).visibility = View.VISIBLE
        holder.itemView.findViewById<TextView>(R.id.txtTimeTo).visibility = View.VISIBLE
        holder.itemView.findViewById<TextView>(R.id.txtTimeFrom)
            .setText(
                timeSlotList[position].delivery_from
            )
        holder.itemView.findViewById<TextView>(R.id.txtTimeTo).text =
            timeSlotList[position].delivery_to

        holder.itemView.setOnClickListener {
            // position is captured at bind time. The callback runs before notifyDataSetChanged, so
            // the listener already sees the new choice while the rows still show the old
            // highlight.
            row_index = position
            onTimeClick.onTimeClick(position)
            notifyDataSetChanged()

        }
        // Both branches set the background and all three text colours because holders are
        // recycled. For example, after tapping row 2 of 4, row 2 turns black with white text and
        // rows 0, 1 and 3 revert to the border and black text.
        if (row_index == position) {
            holder.itemView.findViewById<LinearLayout>(R.id.llDeliveryTime)
                .setBackgroundColor(ContextCompat.getColor(context, R.color.black))
            holder.itemView.findViewById<TextView>(R.id.txtTimeFrom)
                .setTextColor(ContextCompat.getColor(context, R.color.white))
            holder.itemView.findViewById<TextView>(R.id.txtTimeTo)
                .setTextColor(ContextCompat.getColor(context, R.color.white))
            holder.itemView.findViewById<TextView>(R.id.txtdash)
                .setTextColor(ContextCompat.getColor(context, R.color.white))
        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.llDeliveryTime)
                .setBackgroundResource(R.drawable.edit_text_border)
            holder.itemView.findViewById<TextView>(R.id.txtTimeFrom)
                .setTextColor(ContextCompat.getColor(context, R.color.black))
            holder.itemView.findViewById<TextView>(R.id.txtTimeTo)
                .setTextColor(ContextCompat.getColor(context, R.color.black))
            holder.itemView.findViewById<TextView>(R.id.txtdash)
                .setTextColor(ContextCompat.getColor(context, R.color.black))
        }
    }

    class TimeVH(view: View) : RecyclerView.ViewHolder(view)

    interface OnTimeClick {
        fun onTimeClick(pos: Int)
    }
}

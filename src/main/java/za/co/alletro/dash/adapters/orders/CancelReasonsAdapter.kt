/*
 * Shows cancel reasons as a RecyclerView of radio buttons, with at most one checked, and reports
 * the picked reason through CancelReasonSelected. setCancelReasons replaces the list and redraws
 * every row. Each holder's check listener unchecks the previously checked button, calls the
 * listener and records the checked position. bindReason reads that position to restore the checked
 * state when a row is bound again.
 */
package za.co.alletro.dash.adapters.orders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import za.co.alletro.dash.R
import za.co.alletro.dash.model.responseModels.orders.CancelReason
import za.co.alletro.dash.ui.BaseActivity

class CancelReasonsAdapter(private val baseActivity: BaseActivity) :
    RecyclerView.Adapter<CancelReasonsAdapter.CancelReasonsVH>() {

    var cancelReasonListener: CancelReasonSelected? = null
    private val cancelReasonsList = mutableListOf<CancelReason>()

    /**
     * -1 means nothing is picked yet; a row is drawn checked only when its adapterPosition equals
     * this value.
     */
    var lastCheckedPosition = -1
    var lastCheckedBtn: RadioButton? = null

    fun setOrderCancelReasonListener(cancelReasonListener: CancelReasonSelected) {
        this.cancelReasonListener = cancelReasonListener
    }

    fun setCancelReasons(cancelReasons: List<CancelReason>) {
        cancelReasonsList.clear()
        cancelReasonsList.addAll(cancelReasons)
        notifyDataSetChanged()
    }

    inner class CancelReasonsVH constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.findViewById<RadioButton>(R.id.rbReason)
                ?.setOnCheckedChangeListener { compoundButton, _ ->

                    if (null != lastCheckedBtn) {
                        // Unchecking the old button runs that row's listener too, but there its
                        // button is no longer checked, so it neither reports a reason nor moves
                        // lastCheckedPosition.
                        if (lastCheckedBtn!!.isChecked) lastCheckedBtn!!.isChecked = false
                    }

                    if (null != cancelReason && compoundButton.isChecked)
                        cancelReasonListener?.onCancelReasonSelected(cancelReason!!)
                    if (compoundButton.isChecked) lastCheckedPosition = adapterPosition

                    lastCheckedBtn = itemView.findViewById<RadioButton>(R.id.rbReason)

                }
        }

        var cancelReason: CancelReason? = null
        fun bindReason(cancelReason: CancelReason) {
            this.cancelReason = cancelReason
            itemView.findViewById<RadioButton>(R.id.rbReason).text = cancelReason.reason
            // Setting isChecked runs the listener above when the state changes, so binding the
            // selected row into an unchecked button reports its reason again; cancelReason is
            // assigned first so the new reason is the one reported.
            itemView.findViewById<RadioButton>(R.id.rbReason).isChecked =
                adapterPosition == lastCheckedPosition

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CancelReasonsVH {
        return CancelReasonsVH(
            LayoutInflater.from(baseActivity)
                .inflate(R.layout.item_cancel_reason, parent, false)
        )
    }

    override fun getItemCount() = cancelReasonsList.size


    override fun onBindViewHolder(holder: CancelReasonsVH, position: Int) {
        holder.bindReason(cancelReasonsList[holder.adapterPosition])
    }

    /**
     * Returning the position gives every row its own view type, so a pooled holder is only reused
     * for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    interface CancelReasonSelected {
        fun onCancelReasonSelected(reason: CancelReason)
    }
}

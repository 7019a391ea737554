/*
 * Lists past orders as cards, binding status, status colour, order number, delivery date and time,
 * and total, and passes taps to a ClickListener as order IDs. setOrdersData replaces the list and
 * redraws it. Each holder keeps the Order it was last bound to, so the click handlers set once in
 * its init report whichever order the row currently shows. Date and time strings are parsed with
 * one shared pattern and reformatted, and the raw text is shown when parsing fails.
 */
package za.co.alletro.dash.adapters.orders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Locale
import za.co.alletro.dash.R
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.model.responseModels.orders.Order
import za.co.alletro.dash.ui.BaseActivity

class CompletedOrdersAdapter(val context: BaseActivity) :
    RecyclerView.Adapter<CompletedOrdersAdapter.CompletedOrdersAdapterVH>() {

    private var completedOrdersList = mutableListOf<Order>()
    private var clickListener: ClickListener? = null

    fun setOrdersData(completedOrdersList: List<Order>) {
        this.completedOrdersList.clear()
        this.completedOrdersList.addAll(completedOrdersList)
        notifyDataSetChanged()
    }

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    inner class CompletedOrdersAdapterVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var order: Order? = null
        private val txtOrderStatus = itemView.findViewById<TextView>(R.id.txtOrderStatus)
        private val txtDeliveryDate = itemView.findViewById<TextView>(R.id.txtDeliveryDate)
        private val txtDeliveryTime = itemView.findViewById<TextView>(R.id.txtDeliveryTime)
        private val txtOrderNumber = itemView.findViewById<TextView>(R.id.txtOrderNumber)
        private val txtOrderTotal = itemView.findViewById<TextView>(R.id.txtOrderTotal)
        private val imgViewOrder = itemView.findViewById<ImageView>(R.id.imgViewOrder)
        private val orderStatusCard = itemView.findViewById<CardView>(R.id.orderStatusCard)
        private val txtViewChatHistory = itemView.findViewById<TextView>(R.id.txtChatHistory)
        private val txtDownloadTaxInvoice =
            itemView.findViewById<TextView>(R.id.txtDownloadTaxInvoice)

        /**
         * Handlers read order at tap time; before bindView runs, or when the order's ID is null, a
         * tap does nothing.
         */
        init {
            imgViewOrder?.setOnClickListener {
                order?.ID?.let { ID ->
                    clickListener?.onViewOrder(ID)
                }
            }

            // Tapping the total opens the same order view as tapping the image.
            txtOrderTotal?.setOnClickListener {
                order?.ID?.let { ID ->
                    clickListener?.onViewOrder(ID)
                }
            }

            txtViewChatHistory?.setOnClickListener {
                order?.ID?.let { orderID ->
                    clickListener?.onViewChatHistory(orderID)
                }
            }

            txtDownloadTaxInvoice?.setOnClickListener {
                order?.ID?.let { orderID ->
                    clickListener?.onDownloadTaxInvoice(orderID)
                }
            }
        }

        fun bindView(order: Order) {
            this.order = order

            txtOrderStatus.text = order.status

            // Statuses are matched ignoring case; any other status leaves the card colour and
            // image visibility as the view last had them.
            if (order.status.equals("completed", true)) {
                orderStatusCard.setCardBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorCompleteOrder
                    )
                )
                imgViewOrder.visibility = View.VISIBLE
            }

            if (order.status.equals("cancelled", true)) {
                orderStatusCard.setCardBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorCancelledOrder
                    )
                )
                imgViewOrder.visibility = View.GONE
            }

            txtOrderNumber.text = order.ID

            // The full date-time string is reduced to its date part; any exception while parsing
            // shows order.date unchanged.
            try {
                txtDeliveryDate.text = OUTPUT_DATE_FORMAT.format(INPUT_DATE_FORMAT.parse(order.date))
            } catch (e: Exception) {
                e.printStackTrace()
                txtDeliveryDate.text = order.date
            }

            // deliveryTime must use the same full date-time pattern; only the clock part is shown
            // in 12-hour form, so 14:05:00 becomes 02:05 PM.
            try {
                txtDeliveryTime.text =
                    OUTPUT_TIME_FORMAT.format(INPUT_DATE_FORMAT.parse(order.deliveryTime))
            } catch (e: Exception) {
                e.printStackTrace()
                txtDeliveryTime.text = order.deliveryTime
            }

            // Functions.formatNumber formats the total, and "R " is placed in front.
            txtOrderTotal.text = "R ${Functions.formatNumber(order.total)}"

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CompletedOrdersAdapterVH {
        return CompletedOrdersAdapterVH(
            LayoutInflater.from(context)
                .inflate(R.layout.item_completed_order, parent, false)
        )
    }

    override fun getItemCount() = completedOrdersList.size


    override fun onBindViewHolder(holder: CompletedOrdersAdapterVH, position: Int) {
        holder.bindView(completedOrdersList[position])
    }

    /**
     * Each position gets its own view type, so a pooled holder is only reused for the same
     * position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Every callback receives the ID of the order bound to the tapped row.
     */
    interface ClickListener {
        fun onViewOrder(orderId: String)
        fun onViewChatHistory(orderId: String)
        fun onDownloadTaxInvoice(orderId: String)
    }

    companion object {
        /**
         * These formatters are shared by all holders; SimpleDateFormat keeps mutable state, so
         * they suit use from one thread, such as the UI thread that binds rows.
         */
        private val INPUT_DATE_FORMAT: SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        private val OUTPUT_DATE_FORMAT: SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        /**
         * Locale.ENGLISH keeps the AM and PM markers in English whatever the device locale.
         */
        private val OUTPUT_TIME_FORMAT: SimpleDateFormat = SimpleDateFormat("hh:mm a", Locale.ENGLISH)
    }

}

/*
 * Lists the user's current orders as cards, each showing a status icon and text, the order number,
 * the delivery date and a delivery time window, with actions to cancel, view, chat and track the
 * driver. setOrdersData replaces the list and redraws it. Each bind stores its order in the
 * holder. The click handlers are attached once when the holder is built; when tapped, they read
 * the stored order and forward it to the ClickListener set through setClickListener. Dates arrive
 * as "yyyy-MM-dd HH:mm" text and are reformatted with formatters shared through the companion
 * object, falling back to the raw text when parsing fails.
 */
package za.co.alletro.dash.adapters.orders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import java.text.SimpleDateFormat
import java.util.Locale
import za.co.alletro.dash.R
import za.co.alletro.dash.model.responseModels.orders.Order
import za.co.alletro.dash.ui.BaseActivity

class CurrentOrdersAdapter(val context: BaseActivity) :
    RecyclerView.Adapter<CurrentOrdersAdapter.CurrentOrderAdapterVH>() {
    private var ordersList: MutableList<Order> = arrayListOf()
    /**
     * Null until setClickListener is called. Taps before then do nothing, because every handler
     * calls the listener with ?.
     */
    private var clickListener: ClickListener? = null

    companion object {
        /**
         * Shared by every adapter and holder. The input format parses order dates, and the two
         * output formats split them into a date and a 12-hour time with an AM/PM marker.
         */
        private val INPUT_DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)
        private val OUTPUT_DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        private val OUTPUT_TIME_FORMAT = SimpleDateFormat("hh:mm a", Locale.ENGLISH)
    }

    fun setOrdersData(ordersList: List<Order>) {
        this.ordersList.clear()
        this.ordersList.addAll(ordersList)
        notifyDataSetChanged()
    }

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CurrentOrderAdapterVH {
        val view = LayoutInflater.from(context).inflate(R.layout.item_current_order, parent, false)
        return CurrentOrderAdapterVH(view)
    }

    override fun getItemCount(): Int {
        return ordersList.size
    }

    override fun onBindViewHolder(holder: CurrentOrderAdapterVH, position: Int) {
        val order = ordersList[position]
        holder.bindView(order)
    }

    /**
     * Each position is its own view type, so a holder is reused only for a row at the same
     * position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    inner class CurrentOrderAdapterVH(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The last order bound to this holder. The click handlers read it at tap time, so they act
         * on the row's current order.
         */
        private var order: Order? = null
        private val txtOrderStatus = view.findViewById<TextView>(R.id.txtOrderStatus)
        private val txtDeliveryDate = view.findViewById<TextView>(R.id.txtDeliveryDate)
        private val txtDeliveryTime = view.findViewById<TextView>(R.id.txtDeliveryTime)
        private val txtOrderNumber = view.findViewById<TextView>(R.id.txtOrderNumber)
        private val cancelOrderTxt = view.findViewById<TextView>(R.id.txtCancelOrder)
        private val viewOrderTxt = view.findViewById<TextView>(R.id.txtViewOrder)
        private val imgAppChat = view.findViewById<ImageView>(R.id.imageWhatsApp)
        private val imgOrderStatus = view.findViewById<SimpleDraweeView>(R.id.imgOrderStatus)
        private val txtTrackDriver = view.findViewById<TextView>(R.id.txtTrackDriver)

        /**
         * Listeners are set once per holder. The null checks let the same holder work with layouts
         * that omit any of these views.
         */
        init {
            if (cancelOrderTxt != null) {
                cancelOrderTxt.setOnClickListener {
                    order?.let {
                        // Orders with a blank ID are ignored for cancel, and the same check guards
                        // view below.
                        if (!it.ID.isBlank()) {
                            clickListener?.onCancelOrder(it)
                        }
                    }
                }
            }

            if (viewOrderTxt != null) {
                viewOrderTxt.setOnClickListener {
                    order?.let {
                        if (!it.ID.isBlank()) {
                            clickListener?.onViewOrder(it.ID, it.status)
                        }
                    }
                }
            }

            if (imgAppChat != null) {
                imgAppChat.setOnClickListener {
                    order?.let { clickListener?.onAppChatClicked(it.ID) }
                }
            }

            if (txtTrackDriver != null)
                txtTrackDriver.setOnClickListener {
                    // Uses order!!, so a tap before the first bindView throws.
                    clickListener?.onTrackDriverClicked(order!!.deliveryTaskID)
                }
        }

        fun bindView(order: Order) {
            this.order = order
            // The raw status is shown first. The when below swaps in a string resource for some
            // statuses, while "Shopping Completed" and unlisted statuses keep the raw text.
            if (txtOrderStatus != null)
                txtOrderStatus.text = order.status

            if (txtOrderNumber != null) {
                txtOrderNumber.text = order.ID
            }
            // Only these statuses change the icon and visibilities. "Shopping Started" and
            // "Shopper Started" are handled alike. For any other status, the icon and the cancel
            // and track views keep whatever a previous bind left.
            when (order.status) {
                "Shopping Started" -> {
                    imgOrderStatus.setActualImageResource(R.drawable.ic_packing)
                    txtOrderStatus?.text = context.getString(R.string.packing_order)
                    cancelOrderTxt?.visibility = View.GONE
                }

                "Shopping Completed" -> {
                    imgOrderStatus.setActualImageResource(R.drawable.ic_packing)
                    cancelOrderTxt?.visibility = View.GONE
                }

                "Driver Started", "On the way" -> {
                    imgOrderStatus?.setActualImageResource(R.drawable.ic_enroute)
                    txtOrderStatus?.text = context.getString(R.string.enroute_order)
                    cancelOrderTxt?.visibility = View.GONE
                    // Track driver is made visible only here, and no branch hides it again.
                    txtTrackDriver?.visibility = View.VISIBLE
                }

                "Shopper Started" -> {
                    imgOrderStatus.setActualImageResource(R.drawable.ic_packing)
                    txtOrderStatus?.text = context.getString(R.string.packing_order)
                    cancelOrderTxt?.visibility = View.GONE
                }

                "processing" -> {
                    imgOrderStatus?.setActualImageResource(R.drawable.ic_processing)
                    txtOrderStatus?.text = context.getString(R.string.processing_order)
                    cancelOrderTxt.visibility = View.VISIBLE
                }
            }
            try {
                // Keeps only the yyyy-MM-dd part of the order date. On a parse error, the raw date
                // string is shown instead.
                txtDeliveryDate.text = OUTPUT_DATE_FORMAT.format(INPUT_DATE_FORMAT.parse(order.date))
            } catch (e: Exception) {
                e.printStackTrace()
                txtDeliveryDate?.text = order.date
            }
            try {
                // Builds the window by joining the order date's first ten characters (its
                // yyyy-MM-dd part) with startTime and then endTime, parsing each as a full
                // date-time and printing it as 12-hour time. For example, startTime "14:00" and
                // endTime "16:30" give "02:00 PM - 04:30 PM". A date shorter than ten characters
                // or an unparsable time falls to the catch, which shows the raw times.
                txtDeliveryTime.text = StringBuilder()
                    .append(
                        OUTPUT_TIME_FORMAT.format(
                            INPUT_DATE_FORMAT.parse(
                                StringBuilder().append(
                                    order.date.substring(0, 10)
                                ).append(" ").append(order.startTime).toString()
                            )
                        )
                    )
                    .append(" - ")
                    .append(
                        OUTPUT_TIME_FORMAT.format(
                            INPUT_DATE_FORMAT.parse(
                                StringBuilder().append(
                                    order.date.substring(
                                        0,
                                        10
                                    )
                                ).append(" ").append(order.endTime).toString()
                            )
                        )
                    ).toString()
            } catch (e: Exception) {
                e.printStackTrace()
                txtDeliveryTime?.text = order.startTime + " - " + order.endTime
            }
        }
    }

    /**
     * Delivers row actions to the screen.
     */
    interface ClickListener {
        fun onCancelOrder(order: Order)
        /**
         * Receives the order ID and its raw status, not the display label.
         */
        fun onViewOrder(orderId: String, orderStatus: String)
        /**
         * The argument passed is the order's ID.
         */
        fun onAppChatClicked(orderNumber: String)
        /**
         * Receives the delivery task ID of the last order bound to the row.
         */
        fun onTrackDriverClicked(deliveryTaskID: String)
    }


}

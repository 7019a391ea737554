/*
 * Renders one order-details section as a single row: a title chosen by listType, a formatted
 * section total, and a nested list filled by a fresh OrderDetailsItemTypeAdapter with the products
 * and the same listType. setProductsList copies the products and calls notifyDataSetChanged, while
 * setListType and setSectionTotal only store their values. So those two must be called before
 * setProductsList, or before the first layout, for the row to show them.
 */
package za.co.alletro.dash.adapters.orders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import za.co.alletro.dash.R
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.model.responseModels.Product
import za.co.alletro.dash.ui.BaseActivity

class CompletedOrderDetailsAdapter(private val baseActivity: BaseActivity) :
    RecyclerView.Adapter<CompletedOrderDetailsAdapter.StoreVH>() {

    private var productsList = mutableListOf<Product>()
    private var listType = ListType.FOUND_ITEMS_VIEW
    private var sectionTotal = 0.0
    private var orderDetailsItemTypeAdapter: OrderDetailsItemTypeAdapter? = null

    fun setListType(listType: ListType) {
        this.listType = listType
    }

    fun setProductsList(productsList: List<Product>) {
        this.productsList.clear()
        this.productsList.addAll(productsList)
        notifyDataSetChanged()
    }

    fun setSectionTotal(total: Double) {
        this.sectionTotal = total
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreVH {
        return StoreVH(
            LayoutInflater.from(baseActivity)
                .inflate(R.layout.item_current_order_details, parent, false)
        )
    }

    class StoreVH constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The non-null assertions require item_current_order_details to contain all three ids, or
         * creating the holder throws.
         */
        val sectionRV = itemView.findViewById<RecyclerView>(R.id.rvSection)!!
        val sectionTitle = itemView.findViewById<TextView>(R.id.sectionTitle)!!
        val sectionTotalPrice = itemView.findViewById<TextView>(R.id.sectionTotalPrice)!!
    }

    override fun onBindViewHolder(holder: StoreVH, position: Int) {

        when (listType) {
            // The title counts products for three section types; the partially found section shows
            // no count.
            ListType.FOUND_ITEMS_VIEW -> holder.sectionTitle.text = "Found Items (${productsList.size})"
            ListType.SUBSTITUTED_ITEMS_VIEW -> holder.sectionTitle.text = "Substituted Items (${productsList.size})"
            ListType.OUT_OF_STOCK_ITEMS_VIEW -> holder.sectionTitle.text = "Out Of Stock Items (${productsList.size})"
            ListType.PARTIALLY_FOUND_ITEMS_VIEW -> holder.sectionTitle.text = "Partially Found Items"
        }

        // Every bind builds a new inner adapter and overwrites this field, so the field always
        // refers to the adapter of the latest bind.
        orderDetailsItemTypeAdapter = OrderDetailsItemTypeAdapter(baseActivity)
        // The shared total is prefixed with "R " and is not derived from productsList.
        holder.sectionTotalPrice.text = "R ${Functions.formatNumber(sectionTotal)}"
        holder.sectionRV.layoutManager = LinearLayoutManager(baseActivity)
        holder.sectionRV.adapter = orderDetailsItemTypeAdapter

        orderDetailsItemTypeAdapter?.setProductsData(productsList, listType)

    }

    /**
     * All rows share one type, taken from listType: 1 to 4 in declaration order.
     */
    override fun getItemViewType(position: Int): Int {
        return listType.viewType
    }

    enum class ListType(val viewType: Int) {
        FOUND_ITEMS_VIEW(1),
        SUBSTITUTED_ITEMS_VIEW(2),
        OUT_OF_STOCK_ITEMS_VIEW(3),
        PARTIALLY_FOUND_ITEMS_VIEW(4)
    }

    /**
     * Always exactly one row, even with an empty product list; a found-items section then reads
     * "Found Items (0)".
     */
    override fun getItemCount() = 1

}

/*
 * Lists the products of one item group on an order details screen, showing each product's name,
 * unit price, image and ordered quantity. setProductsData replaces the products and records which
 * ListType the group is. When that type is PARTIALLY_FOUND_ITEMS_VIEW, each row also shows how
 * many units were out of stock. Each holder caches its views when it is created and skips any view
 * the layout lacks.
 */
package za.co.alletro.dash.adapters.orders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import za.co.alletro.dash.R
import za.co.alletro.dash.adapters.orders.CompletedOrderDetailsAdapter.ListType
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.model.responseModels.Product
import za.co.alletro.dash.ui.BaseActivity

class OrderDetailsItemTypeAdapter(val context: BaseActivity) :
    RecyclerView.Adapter<OrderDetailsItemTypeAdapter.StoreVH>() {
    /**
     * Null until setProductsData runs, and read by every holder during bind.
     */
    private var listType: ListType? = null

    private val orderItemTypeProductsList: MutableList<Product> = arrayListOf()

    fun setProductsData(orderItemTypeProductsList: List<Product>, listType: ListType) {
        this.orderItemTypeProductsList.clear()
        this.orderItemTypeProductsList.addAll(orderItemTypeProductsList)
        this.listType = listType
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreVH {
        val view = LayoutInflater.from(context).inflate(R.layout.item_current_order_details_product, parent, false)
        return StoreVH(view)
    }

    override fun getItemCount(): Int {
        return orderItemTypeProductsList.size
    }

    override fun onBindViewHolder(holder: StoreVH, position: Int) {
        val product = orderItemTypeProductsList[holder.adapterPosition]
        holder.bindProduct(product)
    }

    /**
     * Each position is its own view type, so a holder is reused only for a row at the same
     * position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    inner class StoreVH(view: View) : RecyclerView.ViewHolder(view) {
        private val txtProductName = view.findViewById<TextView>(R.id.txtProductName)
        private val imgProduct = view.findViewById<SimpleDraweeView>(R.id.imgProduct)
        private val txtProductPrice = view.findViewById<TextView>(R.id.txtProductPrice)
        private val txtItemQuantity = view.findViewById<TextView>(R.id.txtItemQuantity)
        private val txtPartialOutOfStock = view.findViewById<TextView>(R.id.txtPartialOutOfStock)

        fun bindProduct(product: Product) {
            if (txtProductName != null)
                txtProductName.text = product.name
            if (txtProductPrice != null)
                // Shows the unit price only, not multiplied by quantity.
                txtProductPrice.text = "R" + Functions.formatNumber(product.price)
            if (imgProduct != null)
                imgProduct.setImageURI(product.imageURL)
            if (txtItemQuantity != null)
                // For example, an orderQuantity of 5 shows "X5".
                txtItemQuantity.text = "X" + product.orderQuantity
            // For other list types, the out-of-stock text is left as the layout or an earlier bind
            // set it. With 5 ordered and 3 supplied, the row shows "Out of Stock X 2".
            if (listType != null && listType == ListType.PARTIALLY_FOUND_ITEMS_VIEW) {
                if (txtPartialOutOfStock != null)
                    txtPartialOutOfStock.text = "Out of Stock X " + (product.orderQuantity - product.suppliedQuantity)
            }
        }
    }
}

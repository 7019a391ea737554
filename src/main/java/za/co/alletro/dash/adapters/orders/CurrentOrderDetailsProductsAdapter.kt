/*
 * Shows the products of a current order as rows, each with an image, a quantity, a name and a line
 * total. setProducts copies in the list, replacing the whole contents and redrawing every row.
 * onBindViewHolder then hands one product to the row's holder, which looks up its views and fills
 * them on each bind.
 */
package za.co.alletro.dash.adapters.orders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import za.co.alletro.dash.R
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.model.responseModels.Product
import za.co.alletro.dash.ui.BaseActivity

class CurrentOrderDetailsProductsAdapter(val context: BaseActivity) :
    RecyclerView.Adapter<CurrentOrderDetailsProductsAdapter.AllStoresVH>() {
    /**
     * Owned by the adapter. Callers' lists are copied into it, so later changes to a caller's list
     * show only after another setProducts call.
     */
    private val productsAdapterList: MutableList<Product> = arrayListOf()

    fun setProducts(productsAdapterList: List<Product>) {
        this.productsAdapterList.clear()
        this.productsAdapterList.addAll(productsAdapterList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllStoresVH {
        val view = LayoutInflater.from(context).inflate(R.layout.item_ordered_item, parent, false)
        return AllStoresVH(view)
    }

    override fun getItemCount(): Int {
        return productsAdapterList.size
    }

    override fun onBindViewHolder(holder: AllStoresVH, pos: Int) {
        val position = holder.adapterPosition
        if (productsAdapterList[position] != null) {
            val product = productsAdapterList[position]
            holder.bindProduct(product)
        }
    }

    /**
     * Each position is its own view type, so RecyclerView reuses a holder only for a row at the
     * same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    inner class AllStoresVH(view: View) : RecyclerView.ViewHolder(view) {
        private var product: Product? = null
        fun bindProduct(product: Product) {
            this.product = product

            itemView.findViewById<SimpleDraweeView>(R.id.imgProduct).setImageURI(product.imageURL)

            // The line total is unit price times quantity. For example, price 12.5 and quantity 3
            // pass 37.5 to formatNumber, and the result gets an "R" prefix. A null quantity throws
            // here.
            itemView.findViewById<TextView>(R.id.txtProductPrice).text =
                "R" + Functions.formatNumber(product.price.times(product.quantity!!))

            itemView.findViewById<TextView>(R.id.txtProductQuantity).text =
                product.quantity.toString()

            itemView.findViewById<TextView>(R.id.txtProductName).text = "x ${product.name}"
        }
    }
}

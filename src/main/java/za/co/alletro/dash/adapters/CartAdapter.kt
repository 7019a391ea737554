/*
 * Shows the cart's products in a RecyclerView and passes quantity, delete, substitution and
 * instruction taps to a ClickListener supplied by the host. Quantities are kept in cartProductMap,
 * keyed by product ID and rebuilt by setProducts. Each quantity or delete call to the listener
 * carries a callback; when the host invokes it, the adapter updates the map and the row, then
 * rebinds all rows. selectedItemView remembers which row opened a substitution or instructions
 * choice, so setSubstitutionOptionForProduct and setProductNoteForProduct can write the result
 * into that row. When a quantity drops to zero, the substitute tied to that product is removed
 * from the SubstitutesAndProductNotes stored through PrefUtils.
 */
package za.co.alletro.dash.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import za.co.alletro.dash.R
import za.co.alletro.dash.custom.CustomToast
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.model.responseModels.Product
import za.co.alletro.dash.model.responseModels.SubstitutesAndProductNotes
import za.co.alletro.dash.ui.DashboardActivity

class CartAdapter(val dashboardActivity: DashboardActivity) : RecyclerView.Adapter<CartAdapter.AllStoresVH>() {


    /**
     * Rows in display order. Entries may be null; a null entry still takes a row but is never
     * bound.
     */
    private val cartProductsAdapterList: MutableList<Product?> = mutableListOf()
    /**
     * Product ID to quantity. The tap handlers read and update this map, not the list, so a
     * product with ID 5 and quantity 2 becomes {5: 2}.
     */
    private val cartProductMap: MutableMap<Int?, Int?> = mutableMapOf()

    /**
     * The row that last opened a substitution or instructions choice. It is cleared once the
     * result has been written into it.
     */
    private var selectedItemView: View? = null

    /**
     * Read by the increment callback. When true, an increment reports a substitute selection
     * instead of raising the quantity.
     */
    private var isSubstituteOption: Boolean = false

    private var clickListener: ClickListener? = null


    /**
     * Implemented by the host. The quantity and delete methods receive a callback that the host
     * invokes so the adapter applies the change to its own state.
     */
    interface ClickListener {
        fun onIncrementQuantity(product: Product, qty: Int, incrementQuantityForProductCallBack: () -> Unit)
        fun onDecrementQuantity(product: Product, qty: Int, decrementQuantityForProductCallBack: () -> Unit)
        fun onDeleteProduct(product: Product, qty: Int, deleteProductCallBack: () -> Unit)
        fun onSubstitutionOption(product: Product, currentSubOption: String)
        fun onSubSelected(product: Product)
        fun onAddInstructions(product: Product)
        fun onAddToWishlist(product: Product)
        fun onRemoveFromWishlist(product: Product)
    }

    /**
     * A later entry with the same ID overwrites an earlier one. A non-null product whose quantity
     * is null throws here.
     */
    private fun setProductQuantityToMap(cartProducts: List<Product?>) {
        cartProductMap.clear()
        for (cartItem in cartProducts) {
            if (cartItem != null) {
                cartProductMap[cartItem.ID] = cartItem.quantity!!
            }
        }
    }

    /**
     * The map is rebuilt before the list so that the rebind triggered by notifyDataSetChanged
     * reads current counts.
     */
    fun setProducts(productsAdapterList: List<Product?>) {
        setProductQuantityToMap(productsAdapterList)
        cartProductsAdapterList.clear()
        cartProductsAdapterList.addAll(productsAdapterList)
        notifyDataSetChanged()
    }

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    /**
     * Does nothing when no row is selected. The selection is used once, so a second call without a
     * new tap changes nothing.
     */
    fun setSubstitutionOptionForProduct(substOption: String) {
        selectedItemView?.apply {
            val txtSubstitutionOptions = findViewById<TextView>(R.id.txtSubstitutionOptions)
            txtSubstitutionOptions.text = substOption
            selectedItemView = null
        }
    }

    /**
     * Works like the substitution setter: it fills the selected row's instructions text, then
     * clears the selection.
     */
    fun setProductNoteForProduct(productNote: String) {
        selectedItemView?.apply {
            val txtAddInstructions = findViewById<TextView>(R.id.txtAddInstructions)
            txtAddInstructions.text = productNote
            selectedItemView = null
        }
    }

    /**
     * Listeners are attached once per holder and read the product field at tap time, so they act
     * on whichever product was bound last.
     */
    inner class AllStoresVH(view: View) : RecyclerView.ViewHolder(view) {

        private var product: Product? = null

        init {

            itemView.apply {
                findViewById<AppCompatImageView>(R.id.btnIncrement)?.setOnClickListener {
                    addToCart()
                }

                findViewById<AppCompatImageView>(R.id.btnDecrement)?.setOnClickListener {
                    decrementItemQty()
                }

                findViewById<ImageView>(R.id.imgDeleteProduct)?.setOnClickListener {

                    // Sends the map's current quantity with the delete. A product missing from the
                    // map is ignored.
                    if (product != null && cartProductMap[product?.ID] != null) {
                        clickListener?.onDeleteProduct(product!!, cartProductMap[product?.ID]!!, deleteProductCallBack)

                    }


                }

                findViewById<TextView>(R.id.txtSubstitutionOptions)?.setOnClickListener {

                    val currentSubOption =
                        findViewById<TextView>(R.id.txtSubstitutionOptions)?.text.toString()
                    if (product != null) {
                        // The listener is dereferenced with !!, so setClickListener must be called
                        // before this row can be tapped.
                        clickListener!!.onSubstitutionOption(product!!, currentSubOption)
                        // Set after the listener call, so a result delivered later is written into
                        // this row.
                        selectedItemView = itemView
                    }

                }

                findViewById<TextView>(R.id.txtAddInstructions).setOnClickListener {
                    if (product != null) {
                        clickListener!!.onAddInstructions(product!!)
                    }
                    // Unlike the substitution handler, this selects the row even when no product
                    // is bound.
                    selectedItemView = itemView
                }


            }
        }

        /**
         * Stores the product so the handlers created in init act on it.
         */
        fun bindProduct(product: Product) {
            this.product = product

            itemView.apply {
                findViewById<SimpleDraweeView>(R.id.imgProduct)?.setImageURI(product.imageURL)
                findViewById<TextView>(R.id.txtQtyProduct)?.text = product.quantity.toString()
                val qty = product.quantity
                val price = product.price

                // The row shows the line total, not the unit price: a price of 12.5 and a quantity
                // of 3 give 37.5, which is formatted by Functions.formatNumber and prefixed with
                // R. A null quantity throws.
                val totalProductPrice = price * qty!!
                findViewById<TextView>(R.id.txtProductPrice)?.text =
                    "R" + Functions.formatNumber(totalProductPrice)
                findViewById<TextView>(R.id.txtProductName)?.text = product.name


                // show instructions added if there is any
                if (product.note.isNotBlank()) {
                    findViewById<TextView>(R.id.txtAddInstructions)?.text = dashboardActivity.getString(R.string.instructions_added)
                }

                // show substitute chosen
                if (PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity) != null) {
                    val originalSubstitutedProducts =
                        PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity)?.originalSubstitutedProducts
                    originalSubstitutedProducts?.forEach {
                        val isProductChosenAsSubstitute = it?.ID == product.ID
                        if (isProductChosenAsSubstitute) {
                            findViewById<TextView>(R.id.txtSubstitutionOptions)?.text = dashboardActivity.getString(R.string.substitute_chosen)
                        }

                    }

                }


            }


        }


        @Synchronized
        private fun addToCart() {
            // Proposes the new quantity without changing the map. With 2 in the map, the listener
            // receives 3, and the map changes only when the host invokes the increment callback.
            var productQty: Int? = cartProductMap[product?.ID]

            val qty: Int = (productQty ?: 0) + 1

            clickListener?.onIncrementQuantity(product!!, qty, incrementQuantityForProductCallBack)

        }

        @Synchronized
        private fun incrementItemQty() {

            // Recomputed from the map at callback time rather than reusing the value sent to the
            // listener.
            var qty: Int = (cartProductMap[product?.ID] ?: 0) + 1

            cartProductMap[product!!.ID] = qty
            product?.quantity = qty
            displayCartQuantity()
        }

        @Synchronized
        private fun decrementItemQty() {
            // At 0 the host is not called and the row is only refreshed.
            var qty: Int = cartProductMap[product!!.ID] ?: 0


            if (qty > 0) {
                clickListener?.onDecrementQuantity(product!!, qty, decrementQuantityForProductCallBack)
            } else {
                displayCartQuantity()
            }


        }


        // update the quantity in each product view
        private fun displayCartQuantity() {
            // A product missing from the map counts as 0, which takes the branch that removes its
            // substitute.
            val count = cartProductMap[product?.ID] ?: 0


            if (count > 0) {
                itemView.findViewById<TextView>(R.id.txtQtyProduct).text = count.toString()
                itemView.findViewById<TextView>(R.id.txtQtyProduct).visibility = View.VISIBLE
                itemView.findViewById<AppCompatImageView>(R.id.btnDecrement).visibility = View.VISIBLE
                itemView.findViewById<AppCompatImageView>(R.id.btnIncrement).visibility = View.VISIBLE
            } else {
                val substituteProducts = PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity)?.substituteProducts
                if (substituteProducts != null && substituteProducts.isNotEmpty()) {
                    val substituteProduct = substituteProducts.find {
                        // Substitute entries store the original product's ID as a string, so the
                        // ID is converted before comparing.
                        it!!.originalProductID == product!!.ID.toString()
                    }
                    if (substituteProduct != null) {
                        removeSubstituteAssociatedWithProduct(product!!, substituteProduct!!)
                    }
                }


            }
            // Rebinds every row, not only this one.
            notifyDataSetChanged()
        }


        /**
         * Lowers the map count by one. For example, 1 becomes 0, and displayCartQuantity then
         * drops the product's substitute.
         */
        private val decrementQuantityForProductCallBack: () -> Unit = {
            var qty: Int = (cartProductMap[product!!.ID] ?: 0) - 1

            cartProductMap[product!!.ID] = qty
            product?.quantity = qty
            displayCartQuantity()
        }

        /**
         * While isSubstituteOption is true, a confirmed increment shows a toast and reports the
         * selection, and the quantity stays unchanged.
         */
        private val incrementQuantityForProductCallBack: () -> Unit = {

            if (isSubstituteOption) {
                Functions.showToast(dashboardActivity, "Substitute Chosen", 1, CustomToast.LENGTH_LONG)
                clickListener!!.onSubSelected(product!!)
            } else {
                incrementItemQty()
            }


        }

        /**
         * Only rebinds. The adapter's list and map keep the deleted product until setProducts is
         * called again.
         */
        private val deleteProductCallBack: () -> Unit = {
            notifyDataSetChanged()
        }


    }


    /**
     * Removes the original product from originalSubstitutedProducts and the substitute from
     * substituteProducts, both matched by ID. It then saves a new SubstitutesAndProductNotes built
     * from the edited lists.
     */
    private fun removeSubstituteAssociatedWithProduct(originalProduct: Product, substituteProduct: Product) {
        if (PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity) != null) {
            val originalSubstitutedProducts =
                PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity)?.originalSubstitutedProducts
            if (!originalSubstitutedProducts.isNullOrEmpty()) {
                var originalProductForSubstitute = originalSubstitutedProducts.find { it!!.ID == originalProduct.ID }
                if (originalProductForSubstitute != null) {
                    originalSubstitutedProducts.remove(originalProductForSubstitute)
                }
            }

            val substituteProducts =
                PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity)?.substituteProducts
            if (!substituteProducts.isNullOrEmpty()) {
                val substituteProductObj = substituteProducts.find { it!!.ID == substituteProduct.ID }
                if (substituteProductObj != null) {
                    substituteProducts.remove(substituteProductObj)
                }
            }

            val substitutesAndProductNotes =
                SubstitutesAndProductNotes().apply {
                    this.originalSubstitutedProducts = (
                        originalSubstitutedProducts
                    )
                    // Notes are read again from preferences so that saving the edited substitutes
                    // keeps them unchanged.
                    productsWithNotes = (
                        PrefUtils.getSubstitutesAndProductNoteData(
                            dashboardActivity
                        )
                            .productsWithNotes
                    )
                    this.substituteProducts = substituteProducts
                }

            // The removals only last once this object is saved here.
            PrefUtils.setSubstitutesAndProductNoteData(dashboardActivity, substitutesAndProductNotes)

        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllStoresVH {
        val inflaterView = LayoutInflater.from(dashboardActivity).inflate(R.layout.item_cart, parent, false)
        return AllStoresVH(inflaterView)
    }

    /**
     * Each position is its own view type, so a holder is not reused for a different position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemCount(): Int {
        return cartProductsAdapterList.size
    }


    override fun onBindViewHolder(holder: AllStoresVH, pos: Int) {
        // Uses the holder's adapter position rather than the pos argument.
        var position = holder.adapterPosition
        if (cartProductsAdapterList[position] != null) {
            val item = cartProductsAdapterList[position]!!
            holder.bindProduct(item)
        }
    }


}

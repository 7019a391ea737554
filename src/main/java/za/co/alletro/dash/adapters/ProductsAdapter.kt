/*
 * Shows products as RecyclerView rows with image, price, name, stock state and a cart quantity
 * stepper. Cart quantities are kept in cartProductMap, keyed by product ID. setCartData fills it,
 * and each row reads it through displayCartQuantity. The add and increment taps do not change the
 * map themselves. They hand the ClickListener a proposed quantity and a callback, and only running
 * that callback updates the map and redraws the row. The decrement tap works the same way. Row
 * taps and add-button taps send events to Algolia Insights when the product has a query ID. In
 * substitute mode, the add button reports the product to SubstituteListener instead.
 */
package za.co.alletro.dash.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.algolia.instantsearch.insights.Insights
import com.algolia.instantsearch.insights.event.EventObjects
import com.facebook.drawee.view.SimpleDraweeView

import za.co.alletro.dash.R
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.model.responseModels.Product
import za.co.alletro.dash.ui.BaseActivity

/**
 * context is used for inflating rows, reading strings and colours, and as the source for PrefUtils
 * session and substitute data.
 */
class ProductsAdapter(val context: BaseActivity) : RecyclerView.Adapter<ProductsAdapter.ProductsVH>() {

    // ----------------------------------------------------------------------
    // VARIABLES
    // ----------------------------------------------------------------------

    private val productsAdapterList: MutableList<Product?> = mutableListOf()
    private var clickListener: ClickListener? = null
    /**
     * Maps product ID to cart quantity. It is changed by setCartData, incrementItemQty and the
     * decrement callback, and displayCartQuantity reads it.
     */
    internal val cartProductMap: MutableMap<Int, Int> = mutableMapOf()
    /**
     * This flag is only read in onBindViewHolder, and setCardElevation does not call notify, so a
     * change shows only on rows bound afterwards.
     */
    private var elevateCard = false
    private var isSubstituteOption = false
    /**
     * This is the product being replaced. bindProduct compares stored originals against its ID, so
     * it must be set before binding in substitute mode whenever stored substitute data exists.
     */
    private var productWithSubstitute: Product? = null
    private var substituteListener: SubstituteListener? = null
    interface SubstituteListener {
        fun onSubSelected(product: Product)
    }


    /**
     * Replaces the whole map and skips null entries. If two entries share an ID, the later
     * quantity wins. No notify is issued, so visible rows update only when rebound.
     */
    fun setCartData(cartProducts: List<Product?>) {
        cartProductMap.clear()
        cartProducts.forEach { cartProduct ->
            cartProduct?.let {
                cartProductMap[it.ID] = it.quantity!!
            }
        }
    }

    fun setProducts(productsAdapterList: List<Product>) {
        this.productsAdapterList.clear()
        this.productsAdapterList.addAll(productsAdapterList)
        notifyDataSetChanged()
    }

    fun clearProductsList() {
        this.productsAdapterList.clear()
        notifyDataSetChanged()
    }

    /**
     * This does not refresh rows; the new value takes effect at the next bind.
     */
    fun setCardElevation(elevateCard: Boolean) {
        this.elevateCard = elevateCard
    }

    /**
     * A substitute listener is required whenever substitute mode is on, because the add button
     * calls it with a non-null assertion.
     */
    fun setIsSubstituteOption(isSubstitute: Boolean, substituteListener: SubstituteListener) {
        this.isSubstituteOption = isSubstitute
        this.substituteListener = substituteListener

    }

    fun setProductWithSubstitute(productWithSubstitute: Product) {
        this.productWithSubstitute = productWithSubstitute
    }

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductsVH {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_product, parent, false)
        return ProductsVH(itemView)
    }

    override fun getItemCount(): Int {
        return this.productsAdapterList.size
    }

    override fun onBindViewHolder(holder: ProductsVH, pos: Int) {
        val position = holder.adapterPosition
        // Set card elevation if required
        if (elevateCard) {
            // Elevation is only ever raised here and never reset when the flag is false.
            holder.itemView.findViewById<CardView>(R.id.productCardView)?.cardElevation = 3f
        }

        // Label the button for substitute selection
        if (isSubstituteOption) {
            // This label is set before bindProduct runs, which can then replace it with the chosen
            // label.
            holder.itemView.findViewById<Button>(R.id.btnAddToCart).text =
                context.getString(R.string.substitute)
        }

        if (productsAdapterList[position] != null) {
            holder.bindProduct(this.productsAdapterList[position]!!)
        }

    }

    // Each position gets its own view type, so holders are never reused across items
    override fun getItemViewType(position: Int): Int {
        return position
    }

    // ----------------------------------------------------------------------
    // VIEW HOLDER
    // ----------------------------------------------------------------------

    inner class ProductsVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Set by bindProduct and null until the first bind. Every click handler asserts or checks
         * it.
         */
        private var product: Product? = null

        init {
            itemView.setOnClickListener {
                // Track product click event for analytics
                if (product != null) {
                    // Replaces any character other than letters, digits or spaces with '-' and
                    // caps the result at 64 characters; for example, "a:b@c" becomes "a-b-c". The
                    // add-button handler below applies the replacement without the cap.
                    val userToken = PrefUtils.getSESSION(context).replace(Regex("[^A-Za-z0-9 ]"), "-")
                    val cleanedUserToken = if (userToken.length > 64) {
                        userToken.substring(0, 64)
                    } else {
                        userToken
                    }
                    // Insights is given the row's current adapter position as a one-element list.
                    val positions = listOf(adapterPosition)
                    product?.let { item ->
                        if (item.queryID.isNotBlank()) {
                            try {
                                // The user token is set on the shared "ww-products" instance
                                // before each event, so the event is tied to this session.
                                Insights
                                    .shared("ww-products")
                                    .setUserToken(cleanedUserToken)

                                Insights
                                    .shared("ww-products")
                                    .clickedAfterSearch(
                                        "Product clicked",
                                        item.queryID!!,
                                        EventObjects.IDs(item.ID.toString()),
                                        positions
                                    )
                            } catch (e: Exception) {
                                // Any Insights failure is printed and swallowed, so onClickProduct
                                // below still runs.
                                print(e)
                            }
                        }
                    }
                    this@ProductsAdapter.clickListener?.onClickProduct(this.product!!)
                }
            }

            itemView.findViewById<Button>(R.id.btnAddToCart).setOnClickListener { btnAddToCart ->
                val userToken = PrefUtils.getSESSION(context).replace(Regex("[^A-Za-z0-9 ]"), "-")

                // Sends a conversion event only when the product came from a search with a
                // non-blank query ID.
                product!!.let { item ->
                    if (item.queryID.isNotBlank()) {
                        Insights
                            .shared("ww-products")
                            .setUserToken(userToken)

                        Insights
                            .shared("ww-products")
                            .convertedAfterSearch(
                                "Product added to cart",
                                item.queryID,
                                EventObjects.IDs(item.ID.toString())
                            )
                    }
                }

                // In substitute mode, the product is passed straight to the substitute listener.
                // Otherwise it goes through addToCart, which asks the ClickListener to confirm.
                if (this@ProductsAdapter.isSubstituteOption)
                    substituteListener!!.onSubSelected(product!!)
                else
                    addToCart()
            }


            // Increment uses the same confirm-then-callback path as the add button.
            itemView.findViewById<AppCompatImageView>(R.id.btnIncrement)
                .setOnClickListener { btnIncrement ->
                    addToCart()
                }

            itemView.findViewById<AppCompatImageView>(R.id.btnDecrement)
                .setOnClickListener { btnDecrement ->
                    decrementItemQty()
                }
        }

        // ----------------------------------------------------------------------
        // BIND PRODUCT
        // ----------------------------------------------------------------------

        fun bindProduct(product: Product) {
            this.product = product
            val substituteProducts =
                PrefUtils.getSubstitutesAndProductNoteData(context).substituteProducts
            val originalSubstitutedProducts =
                PrefUtils.getSubstitutesAndProductNoteData(context).originalSubstitutedProducts


            // The button shows "chosen" when this product is a stored substitute and its original
            // is productWithSubstitute. For example, product 42 is listed, an original has
            // localSubstituteProductID "42" and ID 7, and productWithSubstitute has ID 7.
            if (!substituteProducts.isNullOrEmpty() && isSubstituteOption && !originalSubstitutedProducts.isNullOrEmpty()) {
                for (item in substituteProducts) {
                    if (item!!.ID == product.ID) {
                        val originalProduct =
                            originalSubstitutedProducts.find { item.ID.toString() == it!!.localSubstituteProductID }
                        if (originalProduct != null && originalProduct.ID == productWithSubstitute!!.ID) {
                            itemView.findViewById<Button>(R.id.btnAddToCart).text =
                                context.getString(R.string.chosen)
                        }
                    }
                }
            }

            itemView.findViewById<SimpleDraweeView>(R.id.imgProduct)
                .setImageURI(product.imageURL)
            // The price is prefixed with "R" and formatted by Functions.formatNumber.
            itemView.findViewById<TextView>(R.id.txtRate_Product).text =
                "R${Functions.formatNumber(product.price)}"
            itemView.findViewById<TextView>(R.id.txtContent_Product).text = product.name
            // Quantity controls are set before the stock check, which changes only the add
            // button's colour and enabled state, not its visibility.
            displayCartQuantity()

            // A quantity of 0 shows the out-of-stock card and greys out and disables the add
            // button.
            if (product.quantity == 0) {
                itemView.findViewById<CardView>(R.id.outOfStockCard).visibility = View.VISIBLE
                itemView.findViewById<Button>(R.id.btnAddToCart)
                    .setBackgroundColor(ContextCompat.getColor(context, R.color.gray))
                itemView.findViewById<Button>(R.id.btnAddToCart).isEnabled = false

            } else {
                itemView.findViewById<CardView>(R.id.outOfStockCard).visibility = View.GONE
                itemView.findViewById<Button>(R.id.btnAddToCart)
                    .setBackgroundColor(ContextCompat.getColor(context, R.color.black))
                itemView.findViewById<Button>(R.id.btnAddToCart).isEnabled = true
            }
        }

        // ----------------------------------------------------------------------
        // CALLBACKS
        // ----------------------------------------------------------------------

        private val incrementQuantityForProductCallBack: () -> Unit = {
            incrementItemQty()
        }

        /**
         * Runs only when the listener invokes it. It lowers the stored quantity by one but never
         * below zero, so going from 1 to 0 hides the stepper and shows the add button again.
         */
        private val decrementQuantityForProductCallBack: () -> Unit = {
            var qty = cartProductMap[product!!.ID] ?: 0
            if (qty > 0) {
                qty -= 1
                cartProductMap[product!!.ID] = qty
                displayCartQuantity()
            }
        }

        // ----------------------------------------------------------------------
        // CART LOGIC
        // ----------------------------------------------------------------------

        @Synchronized
        private fun addToCart() {
            // The map is not changed here. For example, a stored 2 becomes a proposed 3, and the
            // map holds 3 only if the listener runs the increment callback. With no listener set,
            // the tap does nothing.
            var qty: Int = (cartProductMap[product?.ID] ?: 0)
            qty += 1
            clickListener?.onIncrementQuantity(product!!, qty, incrementQuantityForProductCallBack, isSubstituteOption)
        }

        @Synchronized
        internal fun incrementItemQty() {
            // The map is read again when the callback runs, so the value written is whatever is
            // current then plus one.
            var qty: Int = (cartProductMap[product?.ID] ?: 0)
            qty += 1
            cartProductMap[product!!.ID] = qty
            displayCartQuantity()
        }

        @Synchronized
        private fun decrementItemQty() {
            // The current quantity is passed as is, not lowered by one. The listener decides
            // whether to run the decrement callback.
            clickListener?.onDecrementQuantity(
                product!!,
                cartProductMap[product!!.ID] ?: 0,
                decrementQuantityForProductCallBack
            )
        }

        // ----------------------------------------------------------------------
        // UI HANDLERS
        // ----------------------------------------------------------------------

        internal fun displayCartQuantity() {
            // A row with no cart entry counts as zero. INVISIBLE keeps each hidden control's space
            // in the layout, so the row's size does not change between states.
            val qty: Int = cartProductMap[product?.ID] ?: 0
            if (qty > 0) {
                itemView.findViewById<Button>(R.id.btnAddToCart).visibility =
                    View.INVISIBLE
                itemView.findViewById<TextView>(R.id.txtQtyProduct).text =
                    "$qty"
                itemView.findViewById<TextView>(R.id.txtQtyProduct).visibility =
                    View.VISIBLE
                itemView.findViewById<AppCompatImageView>(R.id.btnDecrement).visibility =
                    View.VISIBLE
                itemView.findViewById<AppCompatImageView>(R.id.btnIncrement).visibility =
                    View.VISIBLE

                // At quantity 1 the next decrement empties the cart line, so a dustbin icon is
                // shown instead of the minus icon.
                if (qty == 1) {
                    itemView.findViewById<AppCompatImageView>(R.id.btnDecrement)
                        .setImageResource(R.drawable.ic_dustbin)
                } else {
                    itemView.findViewById<AppCompatImageView>(R.id.btnDecrement)
                        .setImageResource(R.drawable.ic_remove)
                }
            } else {
                itemView.findViewById<Button>(R.id.btnAddToCart).visibility =
                    View.VISIBLE
                itemView.findViewById<TextView>(R.id.txtQtyProduct).visibility =
                    View.INVISIBLE
                itemView.findViewById<AppCompatImageView>(R.id.btnDecrement).visibility =
                    View.INVISIBLE
                itemView.findViewById<AppCompatImageView>(R.id.btnIncrement).visibility =
                    View.INVISIBLE
            }
        }
    }

    // ----------------------------------------------------------------------
    // CLICK LISTENER INTERFACE
    // ----------------------------------------------------------------------

    interface ClickListener {
        /**
         * onIncrementQuantity gets the proposed new quantity, and onDecrementQuantity gets the
         * current one. In each case, running the supplied callback commits the change to this
         * adapter's map.
         */
        fun onClickProduct(product: Product)
        fun onIncrementQuantity(
            product: Product,
            qty: Int,
            incrementQuantityForProductCallBack: () -> Unit,
            isSubstitute: Boolean
        )

        fun onDecrementQuantity(
            product: Product,
            qty: Int,
            decrementQuantityForProductCallBack: () -> Unit
        )

        fun onAddToWishlist(product: Product)
        fun onRemoveFromWishlist(product: Product)
    }
}

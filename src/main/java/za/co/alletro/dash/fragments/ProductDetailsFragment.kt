/*
 * Shows one product's details screen. It loads the details and a list of similar products from the
 * serverless service, mirrors the product's cart quantity, and lets the user pick a substitute or
 * save a note. Every cart change goes through the host DashboardActivity's addToCart or
 * removeFromCart, which is passed one of the lambdas below; those lambdas adjust qty and
 * cartProductMap and then call displayQuantity to redraw the controls. Substitute choices and
 * notes are kept through PrefUtils as one SubstitutesAndProductNotes record with three lists, and
 * each write rebuilds that record from the lists stored at that moment. product must be set before
 * the view is created, or the screen goes back to "ProductPage".
 */
package za.co.alletro.dash.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.fragment_product_details.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.alletro.dash.R
import za.co.alletro.dash.adapters.ProductsAdapter
import za.co.alletro.dash.custom.AddToCartDialog
import za.co.alletro.dash.custom.CustomToast
import za.co.alletro.dash.helper.FireBaseAnalytics
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.helper.SharedPrefManager
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.responseModels.Product
import za.co.alletro.dash.model.responseModels.ProductDetailsResponse
import za.co.alletro.dash.model.responseModels.ProductsListResponse
import za.co.alletro.dash.model.responseModels.SubstitutesAndProductNotes
import za.co.alletro.dash.model.responseModels.cart.CartModel
import za.co.alletro.dash.ui.DashboardActivity

/**
 * Acts as the click listener for the similar-products list (ProductsAdapter.ClickListener) and for
 * the substitute dialog (AddToCartDialog.ClickListeners), so both report back through the
 * overrides below.
 */
class ProductDetailsFragment(
    host: DashboardActivity? = null,
) : Fragment(), ProductsAdapter.ClickListener, AddToCartDialog.ClickListeners {

    // A fragment the framework recreates has no host and uses the activity it is attached to.
    private val dashboardActivity: DashboardActivity by lazy { host ?: activity as DashboardActivity }

    /**
     * Maps a product ID to the quantity this screen knows for it. Only this product's entry is
     * written here, and displayQuantity reads a missing key as 0.
     */
    private val cartProductMap = mutableMapOf<Int, Int>()
    /**
     * Cart snapshot read from SharedPrefManager in initViews. It is set only when the stored cart
     * has a products list, and otherwise stays null.
     */
    var cartModel: CartModel? = null
    var similarProductsAdapter: ProductsAdapter? = null
    /**
     * Running count of this product in the cart. updateProductQuantity seeds it from the cart, and
     * the callbacks change it by one per call. For example, a cart holding 2 becomes 3 after one
     * increment callback.
     */
    var qty = 0
    /**
     * Note text captured when Save is tapped. addProductNoteCallBack reads it with !!, so it must
     * be set before the note-only cart call is made.
     */
    private var productNote: String? = null
    /**
     * Set in onSubSelected. substituteAddedCallBack reads it, and so does displayQuantity when the
     * quantity reaches 0.
     */
    private var selectedSubstituteProduct: Product? = null
    /**
     * isSubstitute and substituteOption are set only when the "choose a substitute now" option is
     * picked. substituteAddedCallBack updates the label only when both are set.
     */
    private var isSubstitute = false
    private var substituteOption: String = ""
    /**
     * Must be assigned by the caller before the view is created. Nearly every method dereferences
     * it with !!.
     */
    var product: Product? = null

    companion object {
        /**
         * Passes the activity as the host, so dashboardActivity resolves without reading activity.
         */
        fun newInstance(dashboardActivity: DashboardActivity) =
            ProductDetailsFragment(dashboardActivity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_product_details, container, false)

    /**
     * Leaves for the product list when no product was supplied. Otherwise it logs the view to
     * analytics and then builds the views and listeners in that order.
     */
    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (product == null) {
            DashboardActivity.startActivity(dashboardActivity, "ProductPage")
            return
        }
        FireBaseAnalytics.productViewed(
            dashboardActivity,
            product!!,
            dashboardActivity.firebaseAnalytics
        )

        // Blanks the quantity text before initViews fills it from the cart, so no earlier value
        // shows.
        txtQtyProduct.text = ""
        initViews()
        initListeners()
    }

    /**
     * Reapplies the stored substitute and note state when the screen returns to the foreground.
     * runOnUiThread runs at once on the main thread, so the note field is cleared first and then
     * refilled with this product's stored note, if there is one.
     */
    override fun onResume() {
        super.onResume()
        dashboardActivity.runOnUiThread {
            edtSpecialInstructions?.text?.clear()
        }

        if (PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity) != null) {
            // The !! requires the stored record to hold a non-null originals list; a record with a
            // null list throws here.
            val originalSubstitutedProducts =
                PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity)
                    ?.originalSubstitutedProducts!!

            if (originalSubstitutedProducts.isNotEmpty()) {
                for (product in originalSubstitutedProducts) {
                    // Any entry with this product's ID marks the substitute as chosen. The loop
                    // does not stop, so duplicate entries only set the same text again.
                    if (product!!.ID == this.product?.ID) {
                        txtSubstitutionOption.text = getString(R.string.substitute_chosen)
                    }
                }
            }
            val productsWithNotes =
                PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity)?.productsWithNotes!!
            if (productsWithNotes.isNotEmpty()) {
                // Each match overwrites the field, so if two stored entries share this ID, the
                // note of the later one is what remains shown.
                for (product in productsWithNotes) {
                    if (product!!.ID == this.product?.ID) {
                        dashboardActivity.runOnUiThread {
                            edtSpecialInstructions?.setText(product.note)
                        }

                    }
                }
            }
        }

    }

    /**
     * Called once a substitute has been added through addToCart with the substitute flag set. If
     * the Add button is still visible, meaning this product is not yet in the cart, it also adds
     * one unit of the original. It then records the pairing in storage: it tags the original with
     * the substitute's ID, appends the original, replaces any earlier substitute for this product,
     * appends the new one, and writes everything back with the notes list unchanged.
     */
    private var substituteAddedCallBack: () -> Unit = {
        Functions.showToast(dashboardActivity, "Substitute Chosen", 1, CustomToast.LENGTH_LONG);
        if (isSubstitute && substituteOption.isNotBlank()) {
            txtSubstitutionOption.text = getString(R.string.substitute_chosen)
        }

        if (btnAddToCart.visibility == View.VISIBLE) {
            // The increment callback turns qty from 0 into 1 and swaps the Add button for the
            // stepper.
            dashboardActivity.addToCart(product!!, 1, incrementQuantityForProductCallBack)
        }

        if (PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity) != null) {
            val originalSubstitutedProducts =
                PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity)
                    ?.originalSubstitutedProducts
            // Links the original to its substitute. For example, product 12 with substitute 40
            // gets localSubstituteProductID "40".
            product!!.localSubstituteProductID = selectedSubstituteProduct!!.ID.toString()
            originalSubstitutedProducts?.add(product!!)


            val substitutedProducts =
                PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity)?.substituteProducts

            if (substitutedProducts != null && substitutedProducts.isNotEmpty()) {
                // Earlier substitutes are matched by the string form of this product's ID, which
                // onSubSelected wrote as originalProductID. Product 12 matches "12".
                val earlierSubstitute =
                    substitutedProducts.firstOrNull { it!!.originalProductID == this.product!!.ID.toString() }
                if (earlierSubstitute != null) {
                    substitutedProducts.remove(earlierSubstitute)
                }
            }
            substitutedProducts?.add(selectedSubstituteProduct)

            // The record is rebuilt from scratch, so the notes list is read again from storage and
            // carried over unchanged.
            val subsitutesAndProductNotes = SubstitutesAndProductNotes()
            subsitutesAndProductNotes.originalSubstitutedProducts = originalSubstitutedProducts
            subsitutesAndProductNotes.productsWithNotes = (
                PrefUtils.getSubstitutesAndProductNoteData(
                    dashboardActivity
                )?.productsWithNotes
            )
            subsitutesAndProductNotes.substituteProducts = substitutedProducts
            PrefUtils.setSubstitutesAndProductNoteData(dashboardActivity, subsitutesAndProductNotes)
        }
    }
    /**
     * Runs after the note-only cart call succeeds. It appends this product, carrying the note, to
     * the stored notes list and keeps the stored substitute and original lists.
     */
    private var addProductNoteCallBack: () -> Unit = {
        if (PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity) != null) {
            val productsWithNotes =
                PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity)?.productsWithNotes
            // productNote was set by the Save click just before the cart call, so it is non-null
            // here.
            product!!.note = productNote!!
            productsWithNotes?.add(product!!)
            val subsitutesAndProductNotes = SubstitutesAndProductNotes()
            subsitutesAndProductNotes.substituteProducts = (
                PrefUtils.getSubstitutesAndProductNoteData(
                    dashboardActivity
                )?.substituteProducts
            )
            subsitutesAndProductNotes.originalSubstitutedProducts = PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity)?.originalSubstitutedProducts
            subsitutesAndProductNotes.productsWithNotes = productsWithNotes
            PrefUtils.setSubstitutesAndProductNoteData(dashboardActivity, subsitutesAndProductNotes)
            Functions.showToast(
                dashboardActivity,
                "Instructions added successfully.",
                1
            );
        }
    }

    /**
     * Adds one to qty, stores it under this product's ID and redraws the controls.
     */
    private var incrementQuantityForProductCallBack: () -> Unit = {
        qty++
        cartProductMap[product!!.ID] = qty
        displayQuantity()
    }

    /**
     * Subtracts one. When qty reaches 0, displayQuantity shows the Add button again and clears any
     * chosen substitute.
     */
    private var decrementQuantityForProductCallBack: () -> Unit = {
        qty--;
        cartProductMap[product!!.ID] = qty
        displayQuantity()
    }

    /**
     * Wires the screen's taps. Add and plus both copy the note field into product.note and add one
     * unit, and minus removes one unit.
     */
    private fun initListeners() {
        exitProductDetailsView?.setOnClickListener {
            dashboardActivity.onBackPressed()
        }

        btnAddToCart?.setOnClickListener {
            // The current note text goes to the cart together with the first unit.
            product!!.note = edtSpecialInstructions?.text.toString()
            dashboardActivity.addToCart(product!!, 1, incrementQuantityForProductCallBack)
        }

        btnDecrement?.setOnClickListener {
            dashboardActivity.removeFromCart(
                product!!,
                1,
                decrementQuantityForProductCallBack
            )
        }

        btnIncrement?.setOnClickListener {
            product!!.note = edtSpecialInstructions?.text.toString()
            dashboardActivity.addToCart(product!!, 1, incrementQuantityForProductCallBack)
        }

        // Builds the substitute dialog with this fragment as its listener and passes the current
        // label text. The user's choice comes back through onSubstituteOptionSelected or
        // onSubSelected.
        addSubstitutionLayout?.setOnClickListener {
            AddToCartDialog(
                dashboardActivity,
                this,
                false,
                product,
                txtSubstitutionOption?.text.toString()
            )
        }

        edtSpecialInstructions?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            // The Save link shows only while the field holds non-blank text.
            override fun afterTextChanged(editable: Editable?) {
                if (editable.isNullOrBlank()) {
                    txtSaveInstructions.visibility = View.GONE
                } else {
                    txtSaveInstructions.visibility = View.VISIBLE
                }

            }
        })

        txtSaveInstructions?.setOnClickListener {
            val note = edtSpecialInstructions?.text.toString()

            // A blank note is ignored, so no cart call is made for it.
            if (note.isNotBlank()) {
                productNote = note

                // Quantity 0: only the note is sent with the product
                dashboardActivity.addToCart(
                    product!!,
                    0,
                    addProductNoteCallBack,
                    false,
                    true,
                    note
                )

            }
        }
    }

    /**
     * The "choose a substitute now" option only sets the flags, and the label changes later in
     * substituteAddedCallBack. Any other option is shown on the label at once.
     */
    override fun onSubstituteOptionSelected(option: String) {
        if (option == getString(R.string.i_ll_choose_a_substitute_now)) {
            substituteOption = option
            isSubstitute = true
        } else {
            txtSubstitutionOption.text = option
        }
    }

    /**
     * Tags the chosen substitute with this product's ID so that substituteAddedCallBack can find
     * and replace it later. It then adds one unit with the substitute flag set.
     */
    override fun onSubSelected(product: Product) {
        selectedSubstituteProduct = product
        product.originalProductID = this.product!!.ID.toString()
        dashboardActivity.addToCart(product, 1, substituteAddedCallBack, true)
    }

    override fun onBackClick(qty: Int) {}

    /**
     * Runs its steps in this order: clear the note, scroll to the top, seed the quantity from the
     * cart, start the details request, restore the stored substitute and note, set up the similar
     * list, then start the similar-products request.
     */
    private fun initViews() {
        dashboardActivity.runOnUiThread {
            edtSpecialInstructions?.text?.clear()
        }

        // post defers the scroll until after layout, so fullScroll acts on the measured content.
        nsvProductDetails?.post {
            nsvProductDetails.fullScroll(View.FOCUS_UP)
        }

        // The cart is read only when it has a products list, so with no cart qty stays 0 and the
        // Add button keeps showing.
        if (SharedPrefManager.getCartData(dashboardActivity)?.products != null) {
            cartModel = SharedPrefManager.getCartData(dashboardActivity)
            updateProductQuantity()
        }

        // The request is asynchronous, so its response is handled after the stored note below is
        // restored. A non-blank note from the server then replaces the stored one in the field.
        getProductDetails()
        if (PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity) != null) {
            val originalSubstitutedProducts =
                PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity)
                    ?.originalSubstitutedProducts!!

            if (originalSubstitutedProducts.isNotEmpty()) {
                for (product in originalSubstitutedProducts) {
                    if (product!!.ID == this.product!!.ID) {
                        txtSubstitutionOption.text = getString(R.string.substitute_chosen)
                    }
                }
            }
            val productsWithNotes =
                PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity)?.productsWithNotes!!
            if (productsWithNotes.isNotEmpty()) {
                for (product in productsWithNotes) {
                    if (product!!.ID == this.product!!.ID) {
                        dashboardActivity.runOnUiThread {
                            edtSpecialInstructions?.setText(product.note)
                        }

                    }
                }
            }
        }
        // The adapter reports back to this fragment, so taps on similar products reach
        // onClickProduct and the quantity overrides.
        similarProductsAdapter = ProductsAdapter(dashboardActivity)
        similarProductsAdapter!!.setClickListener(this)
        rvSimilarProducts.layoutManager =
            LinearLayoutManager(dashboardActivity, RecyclerView.HORIZONTAL, false)
        rvSimilarProducts.adapter = similarProductsAdapter

        if (cartModel != null) {
            if (cartModel!!.products != null) {
                // Hands the adapter the cart's products, but only when both the cart and its
                // products list are present.
                similarProductsAdapter!!.setCartData(cartModel!!.products!!)
            }
        }
        // The progress indicator is shown here and again in getProductDetails. Each request's
        // callbacks close it once.
        dashboardActivity.showProgress()
        getSimilarProducts(product!!.ID.toString())
    }


    /**
     * Asks for the details by store ID and product ID, both sent as strings, and fills the views
     * from the reply.
     */
    private fun getProductDetails() {
        dashboardActivity.showProgress()
        RetroFitService.getServerlessService().getProductDetails(
            product!!.storeID.toString(),
            product!!.ID.toString()
        ).enqueue(object : Callback<ProductDetailsResponse> {
            override fun onResponse(
                call: Call<ProductDetailsResponse>,
                response: Response<ProductDetailsResponse>
            ) {
                dashboardActivity.closeProgress()
                // A null body with any code other than 403 shows an error and returns to the
                // product list. A 403 with no body falls through to the session-expiry branch.
                if (response.body() == null && response.code() != 403) {
                    Functions.showToast(
                        dashboardActivity,
                        getString(R.string.something_went_wrong),
                        3
                    )
                    DashboardActivity.startActivity(dashboardActivity, "ProductPage")
                    return
                }
                // Code 200 fills the views, 201 and 403 are treated as an expired session, and any
                // other code shows the response message and returns to the product list.
                if (response.code().toString() == "200") {
                    val details = response.body()!!.details
                    if (details != null) {
                        productImg?.setImageURI(details.imageURL)
                        txtProductName?.text = details.name;
                        txtProductPrice?.text = "R" + Functions.formatNumber(details.price)
                        txtProductDescription?.text = details.description
                        if (details.note.isNotBlank()) {
                            edtSpecialInstructions?.setText(details.note)
                        }
                        // A stock quantity of 0 shows the out-of-stock card, greys the Add button
                        // and makes the substitution row unclickable. Any other quantity reverses
                        // all three.
                        if (details.quantity == 0) {
                            outOfStockCard?.visibility = View.VISIBLE
                            btnAddToCart.setBackgroundColor(
                                ContextCompat.getColor(
                                    dashboardActivity,
                                    R.color.gray
                                )
                            )
                            addSubstitutionLayout?.isClickable = false
                        } else {
                            outOfStockCard?.visibility = View.GONE
                            btnAddToCart.setBackgroundColor(
                                ContextCompat.getColor(
                                    dashboardActivity,
                                    R.color.black
                                )
                            )
                            addSubstitutionLayout?.isClickable = true
                        }
                        // The content becomes visible only after the details are filled in.
                        nsvProductDetails.visibility = View.VISIBLE
                    } else {
                        // A 200 reply without details shows an error and leaves through back
                        // navigation instead of returning to the product list.
                        Functions.showToast(
                            dashboardActivity,
                            getString(R.string.something_went_wrong),
                            3,
                            CustomToast.LENGTH_LONG
                        )
                        dashboardActivity.onBackPressed()
                    }
                } else if (response.code().toString() == "201" || response.code()
                        .toString() == "403"
                ) {
                    dashboardActivity.expiredSessionResponse()
                } else {
                    Functions.showToast(
                        dashboardActivity,
                        response.message() ?: getString(R.string.something_went_wrong),
                        3
                    )
                    DashboardActivity.startActivity(dashboardActivity, "ProductPage")
                }
            }

            // On a network failure the progress is closed and the error logged. The screen stays
            // where it is and shows no message.
            override fun onFailure(call: Call<ProductDetailsResponse>, t: Throwable) {
                dashboardActivity.closeProgress()
                t.printStackTrace()
                Log.e("PRODUCT_DETAILS", Unit.toString())
            }
        })
    }

    /**
     * Looks through the cart for this product's ID and copies its quantity into qty and
     * cartProductMap. If the product is not in the cart, qty stays at its current value.
     */
    @SuppressLint("SetTextI18n")
    private fun updateProductQuantity() {
        if (cartModel != null) {
            if (cartModel!!.products != null) {
                for (data in cartModel!!.products!!) {
                    if (data!!.ID == product!!.ID) {
                        cartProductMap[product!!.ID] = data.quantity!!
                        qty = data.quantity!!
                        displayQuantity()
                    }
                }
            }
        }
    }

    /**
     * Removes the stored original by its ID and the stored substitute by its ID, then writes the
     * record back with the notes list unchanged. The label goes back to the substitute options
     * only if the substitute was found.
     */
    private fun removeSubstituteAssociatedWithProduct(
        originalProduct: Product,
        similarProduct: Product
    ) {
        if (PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity) != null) {
            val originalSubstitutedProducts =
                PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity)
                    ?.originalSubstitutedProducts

            if (originalSubstitutedProducts != null && originalSubstitutedProducts.isNotEmpty()) {
                val storedOriginalProduct =
                    originalSubstitutedProducts.firstOrNull { it!!.ID == originalProduct.ID }

                if (storedOriginalProduct != null) {
                    originalSubstitutedProducts.remove(storedOriginalProduct)
                }
            }

            // This record is also read again here, so the substitutes list comes from storage and
            // not from the lists changed above.
            var substitutedProducts =
                PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity)?.substituteProducts

            if (substitutedProducts != null && substitutedProducts.isNotEmpty()) {
                val substituteProduct =
                    substitutedProducts.firstOrNull { it!!.ID == similarProduct.ID }
                if (substituteProduct != null) {
                    substitutedProducts.remove(substituteProduct)
                    txtSubstitutionOption.text =
                        getString(R.string.substitute_options)
                }
            }
            val subsitutesAndProductNotes = SubstitutesAndProductNotes()
            subsitutesAndProductNotes.originalSubstitutedProducts = originalSubstitutedProducts
            subsitutesAndProductNotes.productsWithNotes = (
                PrefUtils.getSubstitutesAndProductNoteData(
                    dashboardActivity
                )?.productsWithNotes
            )
            subsitutesAndProductNotes.substituteProducts = substitutedProducts
            PrefUtils.setSubstitutesAndProductNoteData(dashboardActivity, subsitutesAndProductNotes)
        }
    }


    /**
     * With a quantity above 0 the stepper replaces the Add button. At exactly 1 the minus button
     * shows a dustbin, since the next tap takes the product out. For example, 2 shows ic_remove, 1
     * shows ic_dustbin, and 0 brings back the Add button.
     */
    @SuppressLint("SetTextI18n")
    private fun displayQuantity() {
        val quantity = cartProductMap[product!!.ID] ?: 0
        if (quantity > 0) {
            btnAddToCart.visibility = View.INVISIBLE
            txtQtyProduct.visibility = View.VISIBLE
            btnDecrement.visibility = View.VISIBLE
            btnIncrement.visibility = View.VISIBLE
            txtQtyProduct.text = quantity.toString()
            if (quantity == 1) {
                btnDecrement.setImageResource(R.drawable.ic_dustbin)
                txtQtyProduct.text = quantity.toString()
            } else {
                btnDecrement.setImageResource(R.drawable.ic_remove)
                txtQtyProduct.text = quantity.toString()
            }
        } else {
            btnAddToCart.visibility = View.VISIBLE
            txtQtyProduct.visibility = View.INVISIBLE
            btnDecrement.visibility = View.INVISIBLE
            btnIncrement.visibility = View.INVISIBLE

            // Product no longer in cart: drop its chosen substitute as well
            if (selectedSubstituteProduct != null) {
                removeSubstituteAssociatedWithProduct(product!!, selectedSubstituteProduct!!)
            }
        }
    }


    /**
     * A tapped similar product opens its own details screen through the activity.
     */
    override fun onClickProduct(product: Product) {
        dashboardActivity.showProductDetailsFragment(product)
    }

    override fun onIncrementQuantity(
        product: Product,
        qty: Int,
        incrementQuantityForProductCallBack: () -> Unit,
        isSubstitute: Boolean,
    ) {
        // Forwards the adapter's quantity and callback. isSubstitute is not passed on.
        dashboardActivity.addToCart(product, qty, incrementQuantityForProductCallBack)
    }

    override fun onDecrementQuantity(
        product: Product,
        qty: Int,
        decrementQuantityForProductCallBack: () -> Unit
    ) {
        // Always removes one unit, whatever qty the adapter passes in.
        dashboardActivity.removeFromCart(product, 1, decrementQuantityForProductCallBack)
    }

    override fun onAddToWishlist(product: Product) {

    }

    override fun onRemoveFromWishlist(product: Product) {

    }

    /**
     * Fetches products similar to productID from the current product's store and fills the
     * horizontal list. Failures here only show a message and do not navigate away.
     */
    private fun getSimilarProducts(productID: String) {
        RetroFitService.getServerlessService()
            .getSimilarProducts(product!!.storeID.toString(), productID).enqueue(object :
                Callback<ProductsListResponse> {
                override fun onResponse(
                    call: Call<ProductsListResponse>,
                    response: Response<ProductsListResponse>,
                ) {
                    dashboardActivity.closeProgress()
                    if (response.body() == null && response.code() != 403) {
                        Functions.showToast(
                            dashboardActivity,
                            "Couldn't get similar items!",
                            3
                        )
                        return
                    }
                    if (response.code().toString() == "200") {
                        val details = response.body()!!.details
                        // Elevation is turned on for any 200 reply, even one with an empty list.
                        similarProductsAdapter!!.setCardElevation(true)
                        if (details != null) {
                            if (details.isNotEmpty()) {
                                // The adapter is told which product the listed items would stand
                                // in for before the list is set. This happens only for a non-empty
                                // list, so an empty reply leaves the adapter as it was.
                                similarProductsAdapter!!.setProductWithSubstitute(product!!)
                                similarProductsAdapter!!.setProducts(details.toMutableList())
                            }
                        }
                    } else if (response.code().toString() == "201"
                        || response.code().toString() == "403"
                    ) {
                        dashboardActivity.expiredSessionResponse()
                    } else {
                        Functions.showToast(
                            dashboardActivity,
                            "Couldn't get similar products!",
                            0
                        )
                    }
                }

                override fun onFailure(call: Call<ProductsListResponse>, t: Throwable) {
                    dashboardActivity.closeProgress()
                    t.printStackTrace()
                    Log.e("SimilarProducts", "" + Unit)
                }
            })
    }

}

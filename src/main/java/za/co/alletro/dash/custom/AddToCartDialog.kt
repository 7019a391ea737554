/*
 * Shows a full-screen dialog over DashboardActivity where the user picks how an out-of-stock
 * product should be handled. Three of the options report their label through
 * ClickListeners.onSubstituteOptionSelected and dismiss at once. "Choose a substitute now" opens a
 * horizontal product list instead. That list is filled first by a Retrofit similar-products call,
 * and then by product hits from a two-index InstantSearch searcher once the search box holds
 * non-blank text. Prices and stock come from the dialog's storeID, and cart changes from the list
 * go to the activity. The init block calls init(), which calls show(), so constructing the dialog
 * is enough to display it.
 */
package za.co.alletro.dash.custom

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.algolia.instantsearch.core.connection.ConnectionHandler
import com.algolia.instantsearch.core.searcher.connectView
import com.algolia.instantsearch.helper.searchbox.SearchBoxConnector
import com.algolia.instantsearch.helper.searchbox.connectView
import com.algolia.instantsearch.helper.searcher.SearcherMultipleIndex
import com.algolia.instantsearch.insights.Insights
import com.algolia.search.client.ClientSearch
import com.algolia.search.model.APIKey
import com.algolia.search.model.ApplicationID
import com.algolia.search.model.IndexName
import com.algolia.search.model.multipleindex.IndexQuery
import com.algolia.search.model.response.ResponseSearch
import com.algolia.search.model.response.ResponseSearches
import com.algolia.search.model.search.Query
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import io.ktor.client.features.logging.LogLevel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.alletro.dash.R
import za.co.alletro.dash.adapters.ProductsAdapter
import za.co.alletro.dash.adapters.search.SuggestionAdapter
import za.co.alletro.dash.fragments.search.CustomSearchBox
import za.co.alletro.dash.helper.AppConstants
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.requestModels.search.Categories
import za.co.alletro.dash.model.requestModels.search.Pricing
import za.co.alletro.dash.model.requestModels.search.Stock
import za.co.alletro.dash.model.requestModels.search.SuggestionItem
import za.co.alletro.dash.model.requestModels.search.Vendor
import za.co.alletro.dash.model.responseModels.Product
import za.co.alletro.dash.model.responseModels.ProductsListResponse
import za.co.alletro.dash.ui.DashboardActivity

/**
 * hideAddToCartBtn hides the clAddToCart section. The product is dereferenced with !! when the
 * substitute list opens, so it must be non-null by then. If currentSubOption equals the
 * substitute_chosen string, the dialog reopens straight into the substitute list. Implementing the
 * adapter and search-box interfaces lets this class receive cart changes, substitute picks and
 * typing.
 */
class AddToCartDialog(
    val dashboardActivity: DashboardActivity,
    private var clickListeners: ClickListeners,
    private var hideAddToCartBtn: Boolean = false,
    private var product: Product?,
    private var currentSubOption: String?
) : Dialog(dashboardActivity), ProductsAdapter.ClickListener,
    ProductsAdapter.SubstituteListener, CustomSearchBox.QueryTextListener {

    /**
     * onBackClick is only called from onBackPressed, always with 0. onSubstituteOptionSelected
     * receives the localized label text. onSubSelected receives the picked substitute, and the
     * dialog then dismisses.
     */
    interface ClickListeners {
        fun onBackClick(qty: Int)
        fun onSubstituteOptionSelected(option: String)
        fun onSubSelected(product: Product)
    }

    /**
     * init() replaces this placeholder with the inflated layout; the scale animations run on it.
     */
    var view = View(dashboardActivity)
    private var scalIn: Animation? = null
    private var scalOut: Animation? = null
    private var isSubstituteOption = false
    /**
     * Passed to Insights.register in initAlgolia.
     */
    private val configuration = Insights.Configuration(5000, 5000)

    /**
     * The order matters here. requestWindowFeature must come before setContentView. The window
     * flags and layout params need the window that setContentView sets up. initViews and
     * actionListener look up views from the inflated layout, so they come after it.
     */
    private fun init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        view = LayoutInflater.from(dashboardActivity)
            .inflate(R.layout.dialog_add_to_cart, null)
        setContentView(view)
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        // Copies the current window attributes and then widens them to full screen, with a
        // transparent background so only the layout's own content is drawn.
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(window!!.attributes)
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.CENTER
        window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window!!.attributes = layoutParams
        // Let touches outside the dialog reach onTouchEvent as ACTION_OUTSIDE
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        )
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        )
        // The thread policy applies to the thread that builds the dialog, and it stays set after
        // the dialog closes.
        val policy = StrictMode.ThreadPolicy
            .Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
        show()
        scalIn = AnimationUtils.loadAnimation(
            dashboardActivity,
            R.anim.scale_in_dialog
        )
        scalOut = AnimationUtils.loadAnimation(
            dashboardActivity,
            R.anim.scale_out_dialog
        )
        // Runs when the dialog is cancelled, for example by a touch outside it. It plays the
        // scale-out animation, whose listener below calls dismiss() when the animation ends.
        setOnCancelListener { view.startAnimation(scalOut) }
        scalOut!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                dismiss()
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        initViews()
        actionListener()
        // Returns true for every key, so every key event counts as handled. Back therefore
        // dismisses directly, with no animation, and Dialog.onBackPressed (and with it
        // onBackClick) is never reached from the back key.
        setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss()
            }
            true
        }
    }


    /**
     * One request searches both indices. Index 0 gives up to 20 suggestions; index 1 gives up to
     * 100 product hits with click analytics on. The callback in initAlgolia reads results[1], so
     * the order of this list must stay as it is.
     */
    private val searcher: SearcherMultipleIndex = SearcherMultipleIndex(
        client = ClientSearch(
            ApplicationID(AppConstants.getAlgoliaApplicationID()),
            APIKey(AppConstants.getAlgoliaApiKEY()),
            LogLevel.ALL
        ),
        queries = listOf(
            IndexQuery(
                IndexName("products_query_suggestions"),
                Query(hitsPerPage = 20)
            ),
            IndexQuery(
                IndexName("ww-products"),
                Query(hitsPerPage = 100, clickAnalytics = true, analytics = true)
            )
        ))

    /**
     * The connector feeds the search box text into the searcher. The handler collects the view
     * connections that initAlgolia adds.
     */
    private val searchBox = SearchBoxConnector(searcher)
    private val connection = ConnectionHandler(searchBox)
    private lateinit var searchBoxView: CustomSearchBox
    /**
     * Reused for every response and cleared at the start of each parse.
     */
    private var productsList = mutableListOf<Product>()

    var qty = 1
    var similarProductsAdapter: ProductsAdapter? = null
    /**
     * Overwritten by each parsed hit that carries a queryID, so after a parse it holds the value
     * from the last such hit.
     */
    private var queryID: String? = ""

    /**
     * A lambda that does nothing; SuggestionAdapter gets it as its callback.
     */
    private val showSearchResults: (String) -> Unit = {}

    /**
     * Calling toString on a nullable value gives the text "null" when the product or its storeID
     * is null. That text then matches no store id in the pricing and stock comparisons.
     */
    var storeID = product?.storeID.toString()

    /**
     * The delay after the last keystroke before the keyboard is hidden, in milliseconds.
     */
    private var typingDelay: Long = 2000
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the dialog, so
     * input_finish_checker runs on that thread.
     */
    private val handler = Handler()
    private var lastTextEdit: Long = 0

    /**
     * Kotlin runs initializers in the order they are written. Every property above is ready when
     * init() runs, but input_finish_checker below is not yet assigned. That is fine only because
     * init() never reaches onQueryTextChange.
     */
    init {

        init()
    }

    /**
     * Hides the soft keyboard once typing pauses. Example: an edit at t=10000 schedules this for
     * t=12000, and the check 12000 > 10000 + 2000 - 500 passes. Each new edit removes the pending
     * run, so only the run for the last edit fires.
     */
    private val input_finish_checker = Runnable {
        if (System.currentTimeMillis() > lastTextEdit + typingDelay - 500) {
            try {
                val view = currentFocus
                if (null != view) {
                    val imm =
                        dashboardActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(view.windowToken, 0)
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
                Unit.toString()
            }
        }
    }

    /**
     * Registers Insights for the product index with minBatchSize 1, so events go out in batches of
     * one. It then binds the dialog's SearchView to the search box connector and wires the
     * searcher's responses into the product list. searchAsync sends a first search right away,
     * while the query is still empty.
     */
    private fun initAlgolia() {
        Insights.register(
            context,
            AppConstants.getAlgoliaApplicationID(),
            AppConstants.getAlgoliaApiKEY(),
            "ww-products",
            configuration
        )
        val insights =
            Insights.shared()
        if (insights != null) {
            insights.minBatchSize = 1
        }
        val suggestionAdapter = SuggestionAdapter(showSearchResults)
        val searchView = findViewById<SearchView>(R.id.dialogSearchView)
        searchBoxView = CustomSearchBox(searchView, this)
        connection += searchBox.connectView(searchBoxView)
        // The transform always returns an empty list, so submitList never gets suggestions. The
        // response is used only for its side effects: parsing product hits and closing the
        // progress indicator.
        connection += searcher.connectView(suggestionAdapter::submitList) { responseSearches: ResponseSearches? ->
            if (responseSearches != null) {
                val suggestions = mutableListOf<SuggestionItem.Suggestion>()
                // Second index holds the product hits
                val hits = responseSearches.results[1].hits
                // If there are no product hits, the current list stays as it is, but the progress
                // indicator is still closed.
                if (hits.isNotEmpty()) {
                    parseProductsFromHits(hits)
                }
                dashboardActivity.closeProgress()
                suggestions
            } else {
                emptyList<SuggestionItem.Suggestion>()
            }
        }
        searcher.searchAsync()
    }

    /**
     * Builds one Product per hit that has a name. A missing objectID, imageURL, description,
     * pricing or stock field, or a non-numeric objectID or vendor id, throws inside the per-hit
     * try. That hit is then skipped while the others are kept.
     */
    private fun parseProductsFromHits( productHits: List<ResponseSearch.Hit>) {
        productsList.clear()
        productHits.forEach { responseSearchHit ->
            try {
                if (responseSearchHit.json.containsKey("name")) {
                    if (responseSearchHit.json.containsKey("queryID")) {
                        queryID =
                            responseSearchHit.json.getPrimitive("queryID").content

                    }
                    var name =
                        responseSearchHit.json.getPrimitive("name").content
                    val objectID =
                        responseSearchHit.json.getPrimitive("objectID").content
                    val imageURL =
                        responseSearchHit.json.getPrimitive("imageURL").content
                    val description =
                        responseSearchHit.json.getPrimitive("description").content
                    val pricingJson = responseSearchHit.json.getArray("pricing")
                    val gson = GsonBuilder().create()
                    // If the pricing array does not parse, the list is empty and the product keeps
                    // its default price.
                    val pricingList = try {
                        gson.fromJson(pricingJson.toString(), Array<Pricing>::class.java).toList()
                    } catch (e: Exception) {
                        System.out.print(e)
                        emptyList<Pricing>()
                    }
                    // A Vendor() default stands in when the vendor object is missing or does not
                    // parse. The vendorID below still goes through getId().toInt().
                    val vendor: Vendor = try {
                        val vendorObject = responseSearchHit.json.getObject("vendor")
                        Gson().fromJson(vendorObject.toString(), Vendor::class.java)
                    } catch (e:Exception) {
                        e.printStackTrace()
                        Vendor()
                    }
                    val productCategories = Categories()
                    val categories = try {
                        val categoriesObject = responseSearchHit.json.getObject("categories")
                        Gson().fromJson(categoriesObject.toString(), Categories::class.java)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Unit
                    }
                    val stockJson = responseSearchHit.json.getArray("stock")
                    val stockList = try {
                        gson.fromJson(stockJson.toString(), Array<Stock>::class.java).toList()
                    } catch (e: Exception) {
                        emptyList<Stock>()
                    }
                    val product = Product().apply {
                        ID = objectID.toInt()
                        this.name = name
                        this.imageURL = imageURL
                        this.description = description
                        vendorID = vendor.getId().toInt()
                        // The explicit this@AddToCartDialog label is needed here. Inside apply, a
                        // bare storeID would resolve to the new Product's own property. The value
                        // is the quantity of the first stock entry for the dialog's store, or null
                        // if there is none. Example: stock entries for stores 7 and 12 with
                        // storeID "12" take store 12's quantity.
                        quantity = stockList.firstOrNull { it.getStoreId().toString() == this@AddToCartDialog.storeID }?.getQuantity()?.toInt()
                    }
                    // This runs outside apply, so storeID is the dialog's. When several pricing
                    // entries match, the last one wins.
                    pricingList.forEach {
                        if (it.getStoreId() == storeID) {
                            product.price = it.getOriginalPrice()
                        }
                    }
                    productsList.add(product)
                }
            } catch (exception: Exception) {
                System.out.print(exception)
            }
        }
        // The adapter is only replaced when the search box has non-blank text. Without this check,
        // the empty-query search sent by initAlgolia would overwrite the similar products already
        // loaded by getSimilarProducts.
        if (productsList.isNotEmpty()) {
            if (searchBoxView.searchView.query.toString().isNotBlank()) {
                similarProductsAdapter!!.setProducts(productsList.toMutableList())
                Handler(Looper.getMainLooper()).postDelayed({
                }, 3000)
            }
        }
    }

    /**
     * The out-of-stock row is always shown. The adapter is created here, before
     * toggleIwillChooseSubStitutionNow can run, because that method attaches it and
     * getSimilarProducts dereferences it with !!. Passing this as the SubstituteListener routes
     * substitute picks to onSubSelected.
     */
    private fun initViews() {
        findViewById<LinearLayout>(R.id.txtOutOfStock).visibility = View.VISIBLE
        if (hideAddToCartBtn) {
            findViewById<ConstraintLayout>(R.id.clAddToCart)?.visibility = View.GONE
        }
        similarProductsAdapter =
            ProductsAdapter(dashboardActivity)
        similarProductsAdapter!!.setClickListener(this)
        similarProductsAdapter!!.setCardElevation(true)
        similarProductsAdapter!!.setIsSubstituteOption(true, this)

        // Passes true so that initAlgolia is skipped. In this path the search box is never
        // connected, and the list shows only the similar products.
        if (currentSubOption == dashboardActivity.getString(R.string.substitute_chosen)) {
            toggleIwillChooseSubStitutionNow(true)
        }
    }

    /**
     * The option handlers are set inside the out-of-stock row's click, so they exist only after
     * that row has been tapped once. They are set again on every tap.
     */
    private fun actionListener() {
        findViewById<TextView>(R.id.txtCancelDialog).setOnClickListener {
            dismiss()
        }

        findViewById<LinearLayout>(R.id.txtOutOfStock).setOnClickListener {
            // Each tap toggles the option card. Closing it adds 40 px of top padding to the
            // dropdown; opening it removes that padding. Each tap also hides the substitute list.
            if (findViewById<CardView>(R.id.cvOutOfStockOption).visibility == View.VISIBLE) {
                findViewById<LinearLayout>(R.id.llOptionsDropDown).setPadding(0, 40, 0, 0)
                findViewById<CardView>(R.id.cvOutOfStockOption).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.llOptionsDropDown).setPadding(0, 0, 0, 0)
                findViewById<CardView>(R.id.cvOutOfStockOption).visibility = View.VISIBLE
            }
            findViewById<LinearLayout>(R.id.llSubstituteProduct).visibility =
                View.GONE
            // This handler and the two at 354 and 363 work the same way: hide the options, show
            // the chosen label, report it to the host, and dismiss without the scale-out
            // animation.
            findViewById<TextView>(R.id.txtShopperChoose).setOnClickListener {
                isSubstituteOption = true
                findViewById<CardView>(R.id.cvOutOfStockOption).visibility = View.GONE
                val stringInfo =
                    dashboardActivity.resources.getString(R.string.let_the_shopper_choose)
                findViewById<TextView>(R.id.txtStockOption).text = stringInfo
                clickListeners.onSubstituteOptionSelected(stringInfo)
                dismiss()
            }
            findViewById<TextView>(R.id.txtSubstituteNow).setOnClickListener {
                toggleIwillChooseSubStitutionNow(false)
            }
            findViewById<TextView>(R.id.txtDontSubstitute).setOnClickListener {
                isSubstituteOption = true
                findViewById<CardView>(R.id.cvOutOfStockOption).visibility = View.GONE
                val stringInfo =
                    dashboardActivity.resources.getString(R.string.i_don_t_want_a_substitute)
                findViewById<TextView>(R.id.txtStockOption).text = stringInfo
                clickListeners.onSubstituteOptionSelected(stringInfo)
                dismiss()
            }
            findViewById<TextView>(R.id.txtSubstituteForMe).setOnClickListener {
                isSubstituteOption = true
                findViewById<CardView>(R.id.cvOutOfStockOption).visibility = View.GONE
                val stringInfo =
                    dashboardActivity.resources.getString(R.string.choose_substitute_for_me)
                findViewById<TextView>(R.id.txtStockOption).text = stringInfo
                clickListeners.onSubstituteOptionSelected(stringInfo)
                dismiss()
            }
        }
    }

    private fun toggleIwillChooseSubStitutionNow(isViewChoseSubstitute: Boolean) {
        isSubstituteOption = true
        findViewById<CardView>(R.id.cvOutOfStockOption).visibility =
            View.GONE
        findViewById<LinearLayout>(R.id.llSubstituteProduct).visibility =
            View.VISIBLE
        if (!dashboardActivity.isFinishing) {
            dashboardActivity.showProgress()
        }
        val stringInfo = dashboardActivity.resources.getString(R.string.i_ll_choose_a_substitute_now)
        findViewById<TextView>(R.id.txtStockOption).text = stringInfo
        clickListeners.onSubstituteOptionSelected(stringInfo)
        findViewById<RecyclerView>(R.id.rvSubstitute).layoutManager = LinearLayoutManager(
            dashboardActivity,
            LinearLayoutManager.HORIZONTAL, false
        )
        findViewById<RecyclerView>(R.id.rvSubstitute).adapter = similarProductsAdapter
        if (Functions.isConnected(dashboardActivity)) {
            if (!dashboardActivity.isFinishing) {
                dashboardActivity.showProgress()
                getSimilarProducts(product!!)
                if (!isViewChoseSubstitute) {
                    initAlgolia()
                }
            }
        } else {
            // When offline, the progress indicator shown above is closed again and the list stays
            // empty.
            dashboardActivity.closeProgress()
            Functions.showToast(
                dashboardActivity,
                dashboardActivity.getString(R.string.internet_connection),
                Toast.LENGTH_SHORT
            )
        }
    }

    /**
     * Status codes are compared as text. A 200 response with non-empty details passes the original
     * product to setProductWithSubstitute before setProducts. 201 and 403 go to
     * expiredSessionResponse, and any other code shows a toast. All of these branches need a
     * non-null body; a null body shows the second toast.
     */
    private fun getSimilarProducts(product: Product) {
        val serverlessService = RetroFitService.getServerlessService()
        serverlessService.getSimilarProducts(
            product.storeID.toString(),
            product.ID.toString()
        ).enqueue(object : Callback<ProductsListResponse> {
            // Closes the progress indicator so it does not stay on screen after a network failure.
            override fun onFailure(call: Call<ProductsListResponse>, t: Throwable) {
                dashboardActivity.closeProgress()
                t.printStackTrace()
                Log.e("SimilarProducts", "" + Unit)
            }

            override fun onResponse(
                call: Call<ProductsListResponse>, response: Response<ProductsListResponse>
            ) {
                dashboardActivity.closeProgress()
                if ((response.body() != null)) {
                    if (response.code().toString() == "200") {
                        val productsList = response.body()!!.details
                        similarProductsAdapter!!.setCardElevation(true)
                        if (productsList != null && productsList.isNotEmpty()) {
                            similarProductsAdapter!!.setProductWithSubstitute(product)
                            similarProductsAdapter!!.setProducts(productsList.toMutableList())
                        }
                    } else if (response.code().toString() == "201" ||
                        response.code().toString() == "403"
                    ) {
                        dashboardActivity.expiredSessionResponse()
                    } else {
                        Functions.showToast(
                            dashboardActivity,
                            "Couldn't get similar products!", Toast.LENGTH_SHORT
                        )
                    }
                } else {
                    Functions.showToast(
                        dashboardActivity,
                        "Couldn't get similar items!", 3
                    )
                }
            }
        })
    }

    /**
     * super dismisses the dialog first, then the host is told a quantity of 0.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        clickListeners.onBackClick(0)
    }

    /**
     * ACTION_OUTSIDE arrives only because init() sets both window flags. Here the dismissal
     * happens at once, not after the animation ends as on the cancel path. Returning false leaves
     * every other touch unhandled by this method.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_OUTSIDE) {
            view.startAnimation(scalOut)
            dismiss()
            return true
        }
        return false
    }

    /**
     * Passes the adapter's quantity, the substitute flag and the adapter's refresh callback
     * straight to the activity's addToCart.
     */
    override fun onIncrementQuantity(
        product: Product,
        qty: Int,
        incrementQuantityForProductCallBack: () -> Unit,
        isSubstitute: Boolean
    ) {
        dashboardActivity.addToCart(
            product,
            qty,
            incrementQuantityForProductCallBack,
            isSubstitute
        )
    }

    /**
     * Ignores the qty argument and always removes exactly 1.
     */
    override fun onDecrementQuantity(
        product: Product,
        qty: Int,
        decrementQuantityForProductCallBack: () -> Unit
    ) {
        dashboardActivity.removeFromCart(
            product,
            1,
            decrementQuantityForProductCallBack
        )
    }

    /**
     * Product taps and wishlist actions do nothing inside this dialog.
     */
    override fun onClickProduct(product: Product) {
    }

    override fun onAddToWishlist(product: Product) {
    }

    override fun onRemoveFromWishlist(product: Product) {
    }
    /**
     * Called by the adapter in substitute mode. The host receives the picked substitute, and then
     * the dialog closes.
     */
    override fun onSubSelected(product: Product) {
        clickListeners.onSubSelected(product)
        dismiss()
    }

    /**
     * Clears the list and hides the keyboard at once. New products appear only when the searcher
     * callback parses hits while the query is non-blank.
     */
    override fun onQueryTextSubmit(query: String?) {
        similarProductsAdapter?.clearProductsList()
        try {
            val view = currentFocus
            if (null != view) {
                val imm =
                    dashboardActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(view.windowToken, 0)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
            Unit.toString()
        }
    }

    /**
     * Every change cancels any pending keyboard hide. A non-blank query records the time,
     * schedules the hide 2000 ms later and clears the list; a blank query schedules nothing and
     * keeps the list. Example: typing "mi" and then "mil" 300 ms later leaves only the run for
     * "mil".
     */
    override fun onQueryTextChange(query: String?) {
        handler.removeCallbacks(input_finish_checker)
        if (query != null && query.isNotBlank()) {
            lastTextEdit = System.currentTimeMillis()
            handler.postDelayed(input_finish_checker, typingDelay)
            similarProductsAdapter?.clearProductsList()
        }
    }
}

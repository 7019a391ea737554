/*
 * Runs a product search screen in which each query goes to two search indices at once: one returns
 * query suggestions, the other returns products filtered to the stores the fragment was given. The
 * search box connector passes typed text to the searcher, and one presenter handles every
 * response, filling the suggestion list. When the suggestion list is hidden and the query is not
 * blank, the presenter also turns product hits into Product objects shown in a two-column grid.
 * Which of the suggestion list, result area and empty view is visible acts as shared state: the
 * query listeners and suggestion taps set it, and the response handler reads it to decide what to
 * show. Product taps and quantity changes are passed on to the hosting dashboard activity.
 */
package za.co.alletro.dash.fragments.search

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.algolia.instantsearch.core.connection.ConnectionHandler
import com.algolia.instantsearch.core.searcher.connectView
import com.algolia.instantsearch.helper.android.list.autoScrollToStart
import com.algolia.instantsearch.helper.searchbox.SearchBoxConnector
import com.algolia.instantsearch.helper.searchbox.connectView
import com.algolia.instantsearch.helper.searcher.SearcherMultipleIndex
import com.algolia.instantsearch.insights.Insights
import com.algolia.search.client.ClientSearch
import com.algolia.search.model.APIKey
import com.algolia.search.model.ApplicationID
import com.algolia.search.model.IndexName
import com.algolia.search.model.ObjectID
import com.algolia.search.model.multipleindex.IndexQuery
import com.algolia.search.model.response.ResponseSearch
import com.algolia.search.model.search.Query
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.ktor.client.features.logging.LogLevel
import za.co.alletro.dash.R
import za.co.alletro.dash.adapters.ProductsAdapter
import za.co.alletro.dash.adapters.search.SuggestionAdapter
import za.co.alletro.dash.helper.AppConstants
import za.co.alletro.dash.helper.FireBaseAnalytics
import za.co.alletro.dash.model.requestModels.search.Pricing
import za.co.alletro.dash.model.requestModels.search.Stock
import za.co.alletro.dash.model.requestModels.search.SuggestionItem
import za.co.alletro.dash.model.requestModels.search.Vendor
import za.co.alletro.dash.model.responseModels.Product
import za.co.alletro.dash.model.responseModels.StoreDetail
import za.co.alletro.dash.ui.DashboardActivity

class SearchFragment(host: DashboardActivity? = null) : Fragment(), CustomSearchBox.QueryTextListener,
    ProductsAdapter.ClickListener {
    // A fragment the framework recreates has no host and uses the activity it is attached to.
    private val dashboardActivity: DashboardActivity by lazy { host ?: activity as DashboardActivity }
    private lateinit var adapterSuggestions: SuggestionAdapter
    var searchedText = ""
    /**
     * Built in initViews; it stays null until the view has been created.
     */
    private var productsAdapter: ProductsAdapter? = null

    /**
     * Maps each store ID, as a string, to its store so product stock and pricing entries can be
     * matched to known stores.
     */
    var storesHashMap: MutableMap<String, StoreDetail> = mutableMapOf()
    /**
     * Set in initAlgolia; showSearchResults and parseProductsFromHits need it set first.
     */
    private lateinit var searchBoxView: CustomSearchBox

    var categoryID = ""

    /**
     * Assigning stores rebuilds storesHashMap, so the map always matches the list; a store
     * appearing twice keeps its last entry.
     */
    var stores: List<StoreDetail> = mutableListOf()
        set(value) {
            field = value
            storesHashMap.clear()
            for (store in field) {
                storesHashMap.put(store.ID.toString(), store)
            }
        }

    /**
     * Both Insights network timeouts are set to 5000 milliseconds.
     */
    private val configuration = Insights.Configuration(5000, 5000)

    private val client: ClientSearch =
        ClientSearch(ApplicationID(AppConstants.algoliaApplicationID), APIKey(AppConstants.algoliaApiKEY), LogLevel.NONE)
    /**
     * Responses come back in query order, so results[0] holds suggestions and results[1] holds
     * products; clickAnalytics makes the product response carry the queryID that products later
     * store.
     */
    private val searcher = SearcherMultipleIndex(
        client, listOf(
            IndexQuery(IndexName("products_query_suggestions"), Query(hitsPerPage = 10)),
            IndexQuery(IndexName("ww-products"), Query(hitsPerPage = 70, analytics = true,clickAnalytics = true))
        )
    )
    private val searchBox = SearchBoxConnector(searcher)
    /**
     * Collects every connection so that onDestroyView can undo the ones made for a view.
     */
    private val connection = ConnectionHandler(searchBox)

    private var productsList: MutableList<Product> = mutableListOf()
    private var queryID: String = ""
    private var suggestionsList: MutableList<SuggestionItem.Suggestion> = mutableListOf()

    /**
     * Maps an imageURL plus name key to that product's position in productsList, to merge
     * duplicate hits.
     */
    private var searchResultsMap: MutableMap<String, Int> = mutableMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated fragment takes the stores that showSearchFragment would have set.
        if (savedInstanceState != null) stores = dashboardActivity.getStores()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The fragment manager attaches the view itself, so it is not attached to the container
        // here.
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initAlgolia runs last and reads stores to build its filter, so stores must be set before
        // the view is created.
        initListeners()
        initViews()
        initAlgolia()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The connections made for this view are undone, so a late response does not reach it and
        // the next view's initAlgolia does not add a second presenter; the search box connector
        // stays connected.
        connection.connections.forEach { if (it != searchBox) it.disconnect() }
        connection.connections.retainAll { it == searchBox }
    }

    private fun initAlgolia() {
        // filters product results to the known stores
        val filters: MutableList<List<String>> = mutableListOf()
        // All store filters go into one inner list, which the search treats as alternatives; for
        // stores 3 and 7 this gives [["stock.storeId:3","stock.storeId:7"]], meaning products
        // stocked at either store.
        filters += stores.map { "stock.storeId:${it.ID}" }
        // Index 1 is the products query set up in the searcher, so the filter applies only to
        // products, not to suggestions.
        searcher.queries[1].query.facetFilters = filters

        Insights.register(context!!, AppConstants.algoliaApplicationID, AppConstants.algoliaApiKEY, "ww-products", configuration)
        // A batch size of 1 lets each event be sent without waiting for more to collect.
        Insights.shared()?.minBatchSize = 1

        adapterSuggestions = SuggestionAdapter(showSearchResults)
        searchBoxView = CustomSearchBox(requireView().findViewById(R.id.searchView), this)
        // Text typed into the wrapped SearchView now triggers searches through the connector.
        connection += searchBox.connectView(searchBoxView)

        // The presenter runs for every search response. The list it returns is the empty temporary
        // list, and the suggestions reach the adapter through setSuggestionsData instead.
        connection += searcher.connectView(adapterSuggestions::submitList) {
            val suggestionsListTemp = mutableListOf<SuggestionItem.Suggestion>()
            it?.results?.let { results ->
                val suggestionList = results[0].hits

                if (suggestionList.isNotEmpty()) {
                    // When the suggestion index returns no hits, the previous suggestions are kept
                    // and shown again.
                    suggestionsList.clear()
                    for (hit in suggestionList) {
                        val query = hit.json.getPrimitive("query").content
                        val highlightResult = hit.json.getObjectOrNull("_highlightResult")
                        // The suggestion text also serves as its ObjectID, so two suggestions with
                        // the same text share an ID.
                        val suggestionItem = SuggestionItem.Suggestion(query, ObjectID(query), highlightResult)
                        suggestionsList.add(suggestionItem)
                    }
                }

                // The adapter and layout manager are attached again on every response.
                requireView().findViewById<RecyclerView>(R.id.rvSuggestions).apply {
                    this.itemAnimator = null
                    this.adapter = adapterSuggestions
                    this.layoutManager = LinearLayoutManager(dashboardActivity)
                    autoScrollToStart(adapterSuggestions)
                }

                adapterSuggestions.setSuggestionsData(suggestionsList)

                val productsHits = results[1].hits

                if (productsHits.isNotEmpty()) {
                    val query = requireView().findViewById<SearchView>(R.id.searchView).query
                    if (query.isNotBlank()) {
                        // Products are parsed only while the suggestion list is hidden, meaning a
                        // suggestion was tapped or the query was submitted; while the user is
                        // still choosing, product hits are not shown.
                        if (!(view?.findViewById<RecyclerView>(R.id.rvSuggestions)?.visibility == View.VISIBLE)) {
                            // The queryID is stored before parsing so every product built from
                            // this response carries it.
                            queryID = results[1].queryID.raw
                            parseProductsFromHits(productsHits)
                        } else {
                            toggleSearchEmptyView()
                        }
                    } else {
                        toggleSearchEmptyView()
                    }
                } else {
                    toggleSearchEmptyView()
                }
                // Called after every response, which ends the progress shown by showSearchResults.
                dashboardActivity.closeProgress()
                suggestionsListTemp
            } ?: emptyList()
        }
        // Runs the first search as soon as the view is set up, before the user types anything.
        searcher.searchAsync()
    }

    private fun initViews() {
        productsAdapter = ProductsAdapter(dashboardActivity)
        productsAdapter?.setClickListener(this)
    }

    private fun initListeners() {
        // This runs inside onViewCreated, where view is already set.
        view?.findViewById<ImageView>(R.id.exitSearchView)?.setOnClickListener {
            dashboardActivity.onBackPressed()
        }
    }

    /**
     * Called when a suggestion is tapped. It fills the box and reports the change so the connector
     * searches for the suggestion. The suggestion list is hidden at once, before the asynchronous
     * response arrives, so the presenter takes the product branch for it.
     */
    private val showSearchResults = { suggestion: String->
        dashboardActivity.showProgress()
        searchBoxView.setText(suggestion)
        searchBoxView.onQueryChanged?.invoke(suggestion)
        requireView().findViewById<SearchView>(R.id.searchView).clearFocus()
        view?.findViewById<RecyclerView>(R.id.rvSuggestions)?.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.llResults)?.visibility = View.VISIBLE
    }

    /**
     * If the suggestion list is hidden, the user is looking at results, so the empty-results view
     * is shown; otherwise the suggestions stay visible and the result area is hidden.
     */
    private fun toggleSearchEmptyView(){
        if (view?.findViewById<RecyclerView>(R.id.rvSuggestions)?.visibility == View.GONE){
            view?.findViewById<RecyclerView>(R.id.rvSuggestions)?.visibility = View.GONE
                view?.findViewById<LinearLayout>(R.id.llResults)?.visibility = View.GONE
                view?.findViewById<View>(R.id.search_empty_results_view)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<RecyclerView>(R.id.rvSuggestions)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.llResults)?.visibility = View.GONE
        }
    }

    /**
     * Rebuilds productsList from scratch for each response. A hit without a name is skipped, and
     * any exception while reading a hit, such as a non-numeric objectID, drops only that hit.
     */
    private fun parseProductsFromHits(productHits: List<ResponseSearch.Hit>) {
        productsList.clear()
        searchResultsMap.clear()
        for (hit in productHits) {
            try {
                if (!hit.json.containsKey("name")) {
                    continue
                }
                val name = hit.json.getPrimitive("name").content
                val id = hit.json.getPrimitive("objectID").content
                val imageURI = hit.json.getPrimitive("imageURL").content
                val description = hit.json.getPrimitive("description").content
                val pricingArrayJson = hit.json.getArray("pricing")
                // Pricing, vendor and stock each fall back to an empty or default value when their
                // JSON cannot be read, so the hit can still be used.
                val prices = try {
                    GsonBuilder().create().fromJson(pricingArrayJson.toString(), Array<Pricing>::class.java).toList()
                } catch (e: Exception) {
                    print(e)
                    emptyList<Pricing>()
                }

                var vendor = Vendor()
                try {
                    val vendorObjectJson =
                        hit.json.getObject("vendor")

                    val gson = Gson()
                    vendor = gson.fromJson(vendorObjectJson.toString(), Vendor::class.java)

                } catch (e: Exception) {
                    e.printStackTrace()
                }

                val stockArrayJson = hit.json.getArray("stock")
                val stocks = try {
                    GsonBuilder().create().fromJson(stockArrayJson.toString(), Array<Stock>::class.java).toList()
                } catch (e: Exception) {
                    emptyList<Stock>()
                }

                val product = Product()
                product.ID = id.toInt()
                product.name = name
                product.imageURL = imageURI
                product.description = description
                product.vendorID = vendor.id.toInt()
                // Takes the first stock entry whose store is known; quantity is null when none
                // matches.
                val availableStore: Stock?= stocks.firstOrNull { storesHashMap[it.storeId.toString()] != null }
                product.quantity =  availableStore?.quantity?.toInt()
                product.queryID = queryID
                // Pricing storeId is looked up as it stands, while stock storeId is converted to a
                // string first. With no matching pricing the storeID is 0 and the price is left
                // unset.
                val availablePricing: Pricing? = prices.firstOrNull { storesHashMap[it.storeId] != null }
                product.storeID = availablePricing?.storeId?.toInt() ?: 0

                // The price is the originalPrice of the same store the storeID came from.
                availablePricing?.let { product.price = it.originalPrice }

                // Two hits with the same image and name are merged. The first is added, for
                // example at index 0. A later one replaces index 0 only when its store has
                // overridden categories; otherwise it is dropped.
                val index = searchResultsMap[product.imageURL + "@*@*" + product.name]

                if (index != null) { // If product already exists in the list
                    val store = storesHashMap[product.storeID.toString()]
                    // Only replace the existing product when its store has overridden categories
                    if (store?.overriddenCategories == null) {
                        continue
                    }
                    productsList[index] = product
                } else {
                    productsList.add(product)
                    searchResultsMap[product.imageURL + "@*@*" + product.name] = productsList.size - 1
                }
            } catch (e: Exception) {
                print(e)
            }

        }

        // Results are shown, and the search is logged to analytics, only when at least one product
        // was parsed and the box still holds a non-blank query.
        if (productsList.isNotEmpty()) {
            if (searchBoxView.searchView.query.toString().isNotBlank()) {
                requireView().findViewById<RecyclerView>(R.id.rvSearchResults).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.rvSearchResults).apply {
                    this.itemAnimator = null
                    this.adapter = productsAdapter
                    this.layoutManager = GridLayoutManager(dashboardActivity, 2)
                }

                // The adapter gets a copy, so clearing productsList on the next response does not
                // change what is displayed.
                productsAdapter?.setProducts(productsList.toMutableList())

                FireBaseAnalytics.searchedProduct(dashboardActivity,view!!.findViewById<SearchView>(R.id.searchView).query.toString(),dashboardActivity.firebaseAnalytics)
            }
        }
    }

    /**
     * Hides the keyboard, empties the current products and switches from suggestions to the result
     * area to await the response.
     */
    override fun onQueryTextSubmit(query: String?) {
        closeKeyBoardIfOpened()
        productsAdapter?.clearProductsList()
        view?.findViewById<RecyclerView>(R.id.rvSuggestions)?.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.llResults)?.visibility = View.VISIBLE
    }

    /**
     * A blank query brings back the suggestions; any other text empties the displayed products
     * until the next response is parsed. If suggestions are hidden, for example while the user
     * edits after submitting, the result area stays visible.
     */
    override fun onQueryTextChange(query: String?) {
        view?.findViewById<View>(R.id.search_empty_results_view)?.visibility = View.GONE
        if (query != null && query.isBlank()) {
            view?.findViewById<RecyclerView>(R.id.rvSuggestions)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.llResults)?.visibility = View.GONE
        } else {
            productsAdapter?.clearProductsList()
        }
        if (view?.findViewById<RecyclerView>(R.id.rvSuggestions)?.visibility == View.GONE)
            view?.findViewById<LinearLayout>(R.id.llResults)?.visibility = View.VISIBLE
    }

    private fun closeKeyBoardIfOpened() {
        // Close virtual keyboard
        val view = dashboardActivity.currentFocus
        if (view != null) {
            // If the service cannot be cast, the keyboard is simply left open.
            val imm = dashboardActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * The activity updates the cart and calls the callback, and the keyboard is then hidden.
     */
    override fun onIncrementQuantity(product: Product, qty: Int, incrementQuantityForProductCallBack: () -> Unit, isSubstitute: Boolean) {
        dashboardActivity.addToCart(product,qty,incrementQuantityForProductCallBack)
        closeKeyBoardIfOpened()
    }

    override fun onDecrementQuantity(product: Product, qty: Int, decrementQuantityForProductCallBack: () -> Unit) {
        // Asks the activity to remove one unit and then hides the keyboard.
        dashboardActivity.removeFromCart(product, 1,decrementQuantityForProductCallBack)
        closeKeyBoardIfOpened()
    }

    override fun onClickProduct(product: Product) {
        dashboardActivity.showProductDetailsFragment(product)
        closeKeyBoardIfOpened()
    }

    /**
     * Both wishlist callbacks do nothing on this screen.
     */
    override fun onAddToWishlist(product: Product) {}
    override fun onRemoveFromWishlist(product: Product) {}
}

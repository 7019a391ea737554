/*
 * Shows a two-column grid of one store's products for a single category and lets the user narrow
 * it to a subcategory or re-sort it. The host activity supplies the store id and either a
 * home-page model or a product category before the view is created, and initViews uses whichever
 * is present to load the first list. The categories dialog, the sort dialog and the adapter's
 * click callbacks then trigger further network calls or hand off to the activity. All three
 * network callbacks close the progress indicator, push results into the shared productsAdapter and
 * treat status 201 or 403 as an expired session.
 */
package za.co.alletro.dash.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager

import kotlinx.android.synthetic.main.fragment_see_all.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.alletro.dash.R
import za.co.alletro.dash.adapters.ProductsAdapter
import za.co.alletro.dash.custom.CategoriesDialog
import za.co.alletro.dash.custom.SortDialog
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.helper.SharedPrefManager
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.responseModels.CategoriesResponse
import za.co.alletro.dash.model.responseModels.Product
import za.co.alletro.dash.model.responseModels.ProductCategory
import za.co.alletro.dash.model.responseModels.ProductsListResponse
import za.co.alletro.dash.model.responseModels.home.HomeModel
import za.co.alletro.dash.ui.DashboardActivity
import za.co.alletro.dash.ui.SignInActivity

/**
 * Receives adapter clicks as ProductsAdapter.ClickListener and forwards cart, details and
 * navigation actions to the DashboardActivity passed in the constructor.
 */
class SeeAllFragment(private val dashboardActivity: DashboardActivity) : Fragment(), ProductsAdapter.ClickListener {

    /**
     * Source of the category when opened from the home page; if it is set, productCategory is
     * ignored.
     */
    var homeModel: HomeModel? = null
    var productCategory: ProductCategory? = null
    var productsAdapter: ProductsAdapter? = null
    /**
     * Must be set by the caller before the view is created; every request sends it as a string.
     */
    var storeID: Int = 0
    /**
     * String id of the category the screen was opened with; the categories dialog uses it to find
     * which subcategories to offer.
     */
    var currentCategoryID = ""
    /**
     * Category the sort request applies to; it starts equal to currentCategoryID and follows the
     * last subcategory picked.
     */
    var sortCategoryID = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_see_all, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A store id still at 0 means the caller never set one, so the activity is asked to remove
        // this fragment.
        if (storeID == 0) {
            dashboardActivity.removeSeeAllFragment()
        }
        initViews()
        initListeners()
    }

    private fun initViews() {
        // The adapter is created here, before any request starts, so the network callbacks can
        // dereference productsAdapter with !!.
        rvSeeAll.layoutManager = GridLayoutManager(activity, 2)
        productsAdapter = ProductsAdapter(dashboardActivity)
        productsAdapter!!.setClickListener(this)
        rvSeeAll.adapter = productsAdapter

        // The spinner is closed by the callback of the request started below.
        dashboardActivity.showProgress()
        homeModel?.let {
            seeAllTitle.text = it.name
            txtSelectedCategory.text = it.name
            getProductsByCategoryID(it.ID)
            currentCategoryID = it.ID
        } ?: run {
            productCategory?.let {
                seeAllTitle.text = it.name
                txtSelectedCategory.text = it.name
                getProductsByCategoryID(it.ID.toString())
                currentCategoryID = it.ID.toString()
            } ?: run {
                // With neither source set there is nothing to load, so the screen is left through
                // the activity's back handling.
                dashboardActivity.onBackPressed()
            }
        }

        // Runs after either branch, so sorting starts on the category loaded first.
        sortCategoryID = currentCategoryID
    }

    private fun initListeners() {
        txtExitSeeAllView?.setOnClickListener {
            dashboardActivity.removeSeeAllFragment()
        }

        txtSelectedCategory?.setOnClickListener {
            // The spinner is closed in the callbacks of initCategoriesDialog's request.
            dashboardActivity.showProgress()
            initCategoriesDialog()
        }

        txtSort?.setOnClickListener {
            initSortOptions()
        }

        txtSearchSeeAll?.setOnClickListener {
            dashboardActivity.showSearchFragment()
        }
    }

    private fun initSortOptions() {
        // The dialog's position maps onto these labels by index, and the when block below relies
        // on the same order.
        val sortOptions = ArrayList<String>()
        sortOptions.add("Price (Low - High)")
        sortOptions.add("Price (High - Low)")
        sortOptions.add("Name (A - Z)")
        sortOptions.add("Name (Z - A)")
        SortDialog(dashboardActivity, sortOptions ,object :SortDialog.OnCategoryItemClick{
            override fun onCategoryItemClick(pos: Int) {
                // The tapped label is shown on the sort control; for example position 1 shows
                // "Price (High - Low)" and requests sortBy "price" with order "DEC".
                txtSort.text = sortOptions[pos]
                when (pos) {
                    0 -> {
                        sortProducts(sortCategoryID,"price", "ASC")
                    }

                    1 -> {
                        sortProducts(sortCategoryID,"price", "DEC")
                    }
                    2 -> {
                        sortProducts(sortCategoryID, "name", "ASC")
                    }
                    3 -> {
                        sortProducts(sortCategoryID, "name", "DEC")
                    }
                    else -> {
                        sortProducts(sortCategoryID, "price", "ASC")
                    }
                }
            }
        })
    }

    private fun initCategoriesDialog() {
        RetroFitService.getServerlessService()
            .getStoreCategories(storeID.toString())
            .enqueue(object : Callback<CategoriesResponse> {
                override fun onFailure(call: Call<CategoriesResponse>, t: Throwable) {
                    dashboardActivity.closeProgress()
                    t.printStackTrace()
                    Log.e("StoreCategories", "${Unit}")
                }

                override fun onResponse(call: Call<CategoriesResponse>, response: Response<CategoriesResponse>) {
                    dashboardActivity.closeProgress()
                    val responseBody = response.body()
                    if (responseBody != null) {
                        if ("${response.code()}" == "200") {
                            val categories: List<ProductCategory>? = responseBody.details

                            if (categories != null && categories.isNotEmpty()) {
                                var subCategories: List<ProductCategory>? = null
                                // The loop does not stop early, so if several categories share the
                                // id the last match wins.
                                categories.forEach {
                                    if ("${it.ID}" == currentCategoryID) {
                                        subCategories = it.subCategories
                                    }
                                }

                                // When the matched category has no subcategories the dialog is not
                                // shown and nothing further happens.
                                if (subCategories != null && subCategories!!.isNotEmpty()) {
                                    CategoriesDialog(
                                        dashboardActivity,
                                        subCategories!!.toMutableList(),
                                        object : CategoriesDialog.OnCategoryItemClick {
                                            override fun onCategoryItemClick(
                                                            categoryId: Int,
                                                            pos: Int) {
                                                // Picking a subcategory reloads the grid and moves
                                                // sorting to it, but currentCategoryID is not
                                                // changed, so reopening the dialog still lists the
                                                // original category's subcategories.
                                                getProductsByCategoryID(categoryId.toString())
                                                sortCategoryID = categoryId.toString()
                                                // The sort label goes back to the relevance text
                                                // because the new list arrives unsorted.
                                                txtSort?.text = getString(R.string.sort_relevance)
                                                // pos indexes the same list that was handed to the
                                                // dialog, so it selects the tapped subcategory's
                                                // name.
                                                seeAllTitle.text = subCategories!![pos].name
                                                txtSelectedCategory.text = subCategories!![pos].name
                                            }
                                        })
                                }
                            }
                        } else if (("${response.code()}" == "201") || ("${response.code()}" == "403")) {
                            Functions.showToast(dashboardActivity, getString(R.string.session_time_out), 3)
                            PrefUtils.setLoggedIn(dashboardActivity, false)
                            PrefUtils.setCARTID(dashboardActivity, "")
                            PrefUtils.setADDRESS(dashboardActivity, "")
                            SignInActivity.startActivity(dashboardActivity, "HomePage")
                            // Finishing the dashboard ends this fragment's host as well.
                            dashboardActivity.finish()

                        } else {
                            // Other statuses show the response message, or a generic error text
                            // when it is null.
                            Functions.showToast(
                                dashboardActivity,
                                response.message()
                                    ?: getString(R.string.something_went_wrong),
                                3
                            )
                        }
                    } else {
                        Functions.showToast(dashboardActivity, response.message() ?:getString(R.string.something_went_wrong), 3)
                    }
                }
            })
    }

    /**
     * Loads the products of one category into the grid; it also runs when a subcategory is picked
     * in the dialog.
     */
    fun getProductsByCategoryID(categoryID: String) {
        RetroFitService.getServerlessService()
            .getProductsByCategory(storeID.toString(), categoryID)
            .enqueue(object : Callback<ProductsListResponse> {
                override fun onFailure(call: Call<ProductsListResponse>, t: Throwable) {
                    dashboardActivity.closeProgress()
                    t.printStackTrace()
                    Log.e("CategoryProducts", "${Unit}")
                }

                override fun onResponse(call: Call<ProductsListResponse>, response: Response<ProductsListResponse>) {
                    dashboardActivity.closeProgress()
                    val responseBody = response.body()
                    if (responseBody != null) {
                        if ("${response.code()}" == "200") {
                            val productsList: List<Product>? = responseBody.details
                            // Cart data saved on the device is pushed into the adapter before the
                            // product list.
                            val cartDataResponse = SharedPrefManager.getCartData(dashboardActivity)
                            cartDataResponse?.products?.let {
                                productsAdapter!!.setCartData(it)
                            }
                            productsList?.let {
                                // An empty list leaves whatever the adapter showed before
                                // unchanged.
                                if (productsList.isNotEmpty()) {
                                    productsAdapter!!.setProducts(it.toMutableList())
                                }
                            }
                        } else if (("${response.code()}" == "201") || ("${response.code()}" == "403")) {
                            Functions.showToast(dashboardActivity, getString(R.string.session_time_out), 3)
                            PrefUtils.setLoggedIn(dashboardActivity, false)
                            PrefUtils.setCARTID(dashboardActivity, "")
                            PrefUtils.setADDRESS(dashboardActivity, "")
                            SignInActivity.startActivity(dashboardActivity, "HomePage")
                            dashboardActivity.finish()

                        } else {
                            Functions.showToast(
                                dashboardActivity,
                                response.message()
                                    ?: getString(R.string.something_went_wrong),
                                3
                            )
                        }
                    } else {
                        Functions.showToast(dashboardActivity, response.message() ?:getString(R.string.something_went_wrong), 3)
                    }
                }
            })
    }

    /**
     * Requests one sorted page: page 1 with at most 50 items, so for a category with 120 products
     * only the first 50 in the chosen order are shown.
     */
    private fun sortProducts(categoryID: String, sortBy: String, orderBy: String) {
        dashboardActivity.showProgress()
        // These query options sit alongside store and category ids; sortBy is "price" or "name"
        // and orderBy is "ASC" or "DEC" as set by initSortOptions.
        val options = HashMap<String, String>()
        options["orderBy"] = sortBy
        options["order"] = orderBy
        options["pageNumber"] = "1"
        options["perPage"] = "50"
        RetroFitService.getServerlessService()
            .sortProducts(
                storeID.toString(),
                categoryID,
                options
            )
            .enqueue(object : Callback<ProductsListResponse> {
                override fun onFailure(call: Call<ProductsListResponse>, t: Throwable) {
                    dashboardActivity.closeProgress()
                    t.printStackTrace()
                    Log.e("SortProducts", "${Unit}")
                }

                override fun onResponse(call: Call<ProductsListResponse>, response: Response<ProductsListResponse>) {
                    dashboardActivity.closeProgress()
                    val responseBody = response.body()
                    // Handled the same way as getProductsByCategoryID: cart data first, then a
                    // non-empty list replaces the grid, and 201 or 403 ends the session.
                    if (responseBody != null) {
                        if ("${response.code()}" == "200") {
                            val productsList: List<Product>? = responseBody.details
                            val cartDataResponse = SharedPrefManager.getCartData(dashboardActivity)
                            cartDataResponse?.products?.let {
                                productsAdapter!!.setCartData(it)
                            }
                            productsList?.let {
                                if (productsList.isNotEmpty()) {
                                    productsAdapter!!.setProducts(it.toMutableList())
                                }
                            }
                        } else if (("${response.code()}" == "201") || ("${response.code()}" == "403")) {
                            Functions.showToast(dashboardActivity, getString(R.string.session_time_out), 3)
                            PrefUtils.setLoggedIn(dashboardActivity, false)
                            PrefUtils.setCARTID(dashboardActivity, "")
                            PrefUtils.setADDRESS(dashboardActivity, "")
                            SignInActivity.startActivity(dashboardActivity, "HomePage")
                            dashboardActivity.finish()

                        } else {
                            Functions.showToast(
                                dashboardActivity,
                                response.message()
                                    ?: getString(R.string.something_went_wrong),
                                3
                            )
                        }
                    } else {
                        Functions.showToast(dashboardActivity, response.message() ?:getString(R.string.something_went_wrong), 3)
                    }
                }
            })
    }

    /**
     * isSubstitute is not passed on; the activity receives the product, qty and the adapter's
     * callback.
     */
    override fun onIncrementQuantity(
        product: Product,
        qty: Int,
        incrementQuantityForProductCallBack: () -> Unit,
        isSubstitute: Boolean
    ) {
        dashboardActivity.addToCart(product, qty, incrementQuantityForProductCallBack)
    }

    override fun onDecrementQuantity(
        product: Product,
        qty: Int,
        decrementQuantityForProductCallBack: () -> Unit
    ) {
        // The activity is always given a quantity of 1 here, whatever qty the adapter passes.
        dashboardActivity.removeFromCart(product, 1 , decrementQuantityForProductCallBack)
    }

    override fun onClickProduct(product: Product) {
        dashboardActivity.showProductDetailsFragment(product)
    }

    /**
     * Wishlist actions from the adapter have no effect on this screen.
     */
    override fun onAddToWishlist(product: Product) {
    }

    override fun onRemoveFromWishlist(product: Product) {
    }
}

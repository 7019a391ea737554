/*
 * Builds the home screen inside a DashboardActivity: an address label, one HomeAdapter list, and a
 * set of network calls started from onViewCreated. Those calls update store distance, fetch Sanity
 * banners and closed-store messages, home categories, delivery dates and time slots, and each
 * store's home products. Product pages for every store are fetched in parallel IO coroutines into
 * a map keyed by store ID. The base store's categories are then merged with vendor overrides,
 * taking products from the replacement store, before the adapter gets them. Most callbacks
 * dereference homeAdapter, so initViews has to run before any request is started. A 201 or 403
 * result signs the user out.
 */
package za.co.alletro.dash.fragments

import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.za.alletro.dash.model.responseModels.BaseResponse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.alletro.dash.R
import za.co.alletro.dash.adapters.HomeAdapter
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.helper.SharedPrefManager
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.requestModels.StoreDistanceReq
import za.co.alletro.dash.model.requestModels.cart.AvailableDateSlotRequest
import za.co.alletro.dash.model.requestModels.cart.TimeSlotRequest
import za.co.alletro.dash.model.responseModels.CategoriesResponse
import za.co.alletro.dash.model.responseModels.Product
import za.co.alletro.dash.model.responseModels.ProductCategory
import za.co.alletro.dash.model.responseModels.SliderResponse
import za.co.alletro.dash.model.responseModels.StoreDetail
import za.co.alletro.dash.model.responseModels.VendorCategoryOverride
import za.co.alletro.dash.model.responseModels.cart.AvailableDateSlotResponse
import za.co.alletro.dash.model.responseModels.cart.TimeSlotResponse
import za.co.alletro.dash.model.responseModels.home.HomeModel
import za.co.alletro.dash.model.responseModels.home.HomeResponse
import za.co.alletro.dash.model.responseModels.sanity.SanityResponse
import za.co.alletro.dash.model.responseModels.sanity.SliderDataResponse
import za.co.alletro.dash.ui.AddAddressActivity
import za.co.alletro.dash.ui.DashboardActivity
import za.co.alletro.dash.ui.SignInActivity

/**
 * Also acts as the adapter's click listener, so taps, cart changes and load-more requests from the
 * list come back into this fragment.
 */
class HomeFragment (host: DashboardActivity? = null): Fragment(), HomeAdapter.ClickListener {

    // A fragment the framework recreates has no host and uses the activity it is attached to.
    private val dashboardActivity: DashboardActivity by lazy { host ?: activity as DashboardActivity }

    /**
     * Created in initViews and used with !! in the callbacks, so it must be set before any
     * response arrives.
     */
    var homeAdapter : HomeAdapter? = null
    /**
     * Replaced wholesale by each successful time-slot response; only its first entry is shown.
     */
    var timeSlotResponseList: List<TimeSlotResponse> = mutableListOf()
    /**
     * Cleared in onViewCreated before the banner request, and appended to by decodeSliderImages,
     * so each load starts from an empty list.
     */
    private val listOfSliders: MutableList<SliderResponse> = mutableListOf()
    /**
     * Holds the last home category list; getStoreHomeProducts compares the base store's loaded
     * category count with its size to decide whether more pages remain.
     */
    private var categoriesLIst: List<ProductCategory>? = mutableListOf()
    /**
     * Maps store ID to the home categories loaded so far for that store. IO coroutines write to it
     * and replaceCategoriesAndSetHomeData reads it, so every access is wrapped in synchronized on
     * this map.
     */
    private var categorisedHomeProductsMap: MutableMap<Int, MutableList<HomeModel>> = mutableMapOf()
    /**
     * Guards paging of the base store: false while a base-store page is in flight or when all
     * categories are loaded, true when another page may be requested.
     */
    var isLoadMore = true

    companion object {
        /**
         * Passes the activity in directly so the lazy dashboardActivity does not need the attached
         * activity.
         */
        fun newInstance(dashboardActivity: DashboardActivity): HomeFragment {
            return HomeFragment(dashboardActivity)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * The order matters: initViews creates the adapter that every later callback uses, and the
     * network calls only start when connected and the activity is not finishing.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val session = PrefUtils.getSESSION(dashboardActivity)
        System.out.print(session)
        initViews()
        initListeners()
        // Runs even without a connection, before the connectivity check.
        setStoreDistance()
        if (Functions.isConnected(dashboardActivity)) {
            if(!dashboardActivity.isFinishing) {
                dashboardActivity.showProgress()
                // Clearing here keeps banners from an earlier view from piling up when the view is
                // recreated.
                listOfSliders.clear()
                initHomeSlider()
                // The message is fetched only until it has been shown once, because showing it
                // sets this preference flag.
                if (!PrefUtils.getShowedClosedStoreMessage(dashboardActivity)) {
                    getClosedStoreMessage()
                }
                getHomeCategories()
                // Reset before the first load so the base store's first page is allowed through
                // getStoreHomeProducts.
                isLoadMore = true
                getHomeStoreCategories()
                availableDateSlots()
            }
        }else{
            Functions.showToast(dashboardActivity,getString(R.string.internet_connection),Toast.LENGTH_SHORT)
        }
    }

    /**
     * Sends the saved distance, duration and cart ID to the server; the response and any failure
     * are ignored.
     */
    private fun setStoreDistance() {
        var req = StoreDistanceReq()
        if (PrefUtils.getStoreDistance(dashboardActivity) != null && PrefUtils.getStoreDistance(dashboardActivity) != ""){
            req.distance = PrefUtils.getStoreDistance(dashboardActivity).toDouble()
        }else{
            req.distance = 0.0
        }
        var cartid = PrefUtils.getCARTID(dashboardActivity)
        req.cartID = cartid
        req.duration = PrefUtils.getStoreDuration(dashboardActivity)

        RetroFitService.getService().setStoreDistance(req).enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(
                call: Call<BaseResponse<Any>>,
                response: Response<BaseResponse<Any>>
            ) {

            }

            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {

            }
        })
    }

    private fun initViews() {
        // An empty saved address falls back to the saved default address; with neither, the user
        // is sent to add one.
        if (PrefUtils.getADDRESS(dashboardActivity) == "") {
            if (PrefUtils.getDefaultAddress(dashboardActivity) == null) {
                AddAddressActivity.startActivity(dashboardActivity)
            }else{
                val defaultAddress = PrefUtils.getDefaultAddress(dashboardActivity)
                // The default address is joined as "address1 address2, suburb, city, postcode",
                // with the street number and a space in front when streetNumber is not null.
                val address = if (defaultAddress.streetNumber == null) defaultAddress.address1+" "+ defaultAddress.address2+", "+defaultAddress.suburb+", "+defaultAddress.city+", "+defaultAddress.postcode else defaultAddress.streetNumber+ " " +defaultAddress.address1+" "+ defaultAddress.address2+", "+defaultAddress.suburb+", "+defaultAddress.city+", "+defaultAddress.postcode
                var txtUserAddress = view?.findViewById<TextView>(R.id.txtUserAddress)
                txtUserAddress!!.setText(address)
            }
        }else{
            var yourAddress = view?.findViewById<TextView>(R.id.txtUserAddress)
            yourAddress!!.setText(PrefUtils.getADDRESS(dashboardActivity))
        }
        // The adapter is built on every view creation, so data from earlier loads is only shown
        // again once the requests below refill it.
        homeAdapter= HomeAdapter(dashboardActivity)
        homeAdapter!!.setClickListener(this)
        var rvHome = view?.findViewById<RecyclerView>(R.id.rvHome)
        rvHome!!.layoutManager = LinearLayoutManager(dashboardActivity)
        rvHome.adapter = homeAdapter
    }

    private fun initListeners() {
        var rlSearch = view?.findViewById<RelativeLayout>(R.id.rlSearch)
        // The search box and the address bar are the only listeners set here; the list's own
        // clicks arrive through the ClickListener overrides below.
        rlSearch?.setOnClickListener { dashboardActivity.showSearchFragment() }
        var llAddress = view?.findViewById<LinearLayout>(R.id.llAddress)
        llAddress?.setOnClickListener {
            AddAddressActivity.startActivity(dashboardActivity)
        }
    }

    private fun getHomeCategories() {
        // Loads the top-level home categories for the base store from the serverless service.
        RetroFitService.getServerlessService().getHomeCategories(dashboardActivity.getBaseStoreID()).enqueue(object : Callback<CategoriesResponse> {
            override fun onFailure(call: Call<CategoriesResponse>, t: Throwable) {
                Log.e("HOME_CATEGORIES", t.message.toString())
            }
            override fun onResponse(call: Call<CategoriesResponse>, response: Response<CategoriesResponse>) {
                // Retrofit leaves body() null for non-2xx replies, so the 403 check is what lets
                // an expired session reach the sign-out branch below.
                if (response.body() != null || response.code() == 403) {
                    if (response.code().toString() == "200") {
                        categoriesLIst = response.body()!!.details
                        categoriesLIst?.let { categories ->
                            if (categories.isNotEmpty()) {
                                // Stamps the base store ID on each category and, where the base
                                // store has overrides, redirects the category to the replacement
                                // vendor's store and category ID.
                                setStoreIDToCategory(
                                    categories,
                                    dashboardActivity.getBaseStoreID().toInt(),
                                    null,
                                    null
                                )
                                // A category is kept when it needs no vendor (null or 0) or when
                                // some store in the activity has that vendorID. For example, with
                                // stores of vendors 2 and 5, a category requiring vendor 5 stays
                                // and one requiring vendor 9 is dropped.
                                val stores = dashboardActivity.getStores()
                                val replacedCategories = emptyList<ProductCategory>().toMutableList()
                                val activeVendors = mutableMapOf<Int?, Boolean>()
                                for (store in stores) {
                                    activeVendors[store.vendorID] = true
                                }
                                for (category in categories) {
                                    if (category.requiredVendorID == null || category.requiredVendorID == 0 || activeVendors[category.requiredVendorID] != null) {
                                        replacedCategories.add(category)
                                    }
                                }
                                homeAdapter!!.setHomeCategories(replacedCategories)
                            }
                        }
                    } else if (response.code().toString() == "201" || response.code()
                            .toString() == "403"
                    ) {
                        // Session expiry: the login flag, cart ID and address are cleared before
                        // opening sign-in, and the dashboard is finished.
                        Functions.showToast(
                            dashboardActivity,
                            getString(R.string.session_time_out),
                            3
                        )
                        PrefUtils.setLoggedIn(dashboardActivity, false)
                        PrefUtils.setCARTID(dashboardActivity, "")
                        PrefUtils.setADDRESS(dashboardActivity, "")
                        SignInActivity.startActivity(dashboardActivity, "HomePage")
                        dashboardActivity.finish()
                    } else {
                        Functions.showToast(
                            dashboardActivity,
                            response.message() ?: getString(R.string.something_went_wrong),
                            3
                        )
                    }
                }else{
                    Functions.showToast(dashboardActivity,response.message() ?: getString(R.string.something_went_wrong), 3)
                }
            }
        })
    }

    /**
     * Recursive. The override and vendor maps are built once on the first call and passed down to
     * sub-categories.
     */
    private fun setStoreIDToCategory(
        categories: List<ProductCategory>,
        baseStoreID: Int,
        storesVendorMap: MutableMap<Int?, StoreDetail>?,
        replacedCategoryOverridesMap: MutableMap<Int?, VendorCategoryOverride>?
    ) {
        var replacedCategoriesIDsMap = replacedCategoryOverridesMap
        var vendorsMap = storesVendorMap
        // The maps are only built when the base store is found in the activity's store list and
        // has replacedCategories. Otherwise both stay null.
        if (vendorsMap == null || replacedCategoriesIDsMap == null) {
            val stores = dashboardActivity.getStores()
            stores.firstOrNull { store -> store.ID==baseStoreID }?.replacedCategories?.let { replacedCategoriesIDs ->
                replacedCategoriesIDsMap = mutableMapOf()
                vendorsMap = mutableMapOf()
                for (category in replacedCategoriesIDs) {
                    replacedCategoriesIDsMap!![category.originalCategoryID] = category
                }
                for (store in stores) {
                    vendorsMap!![store.vendorID] = store
                }
            }
        }

        // Every category first gets the base store ID; only an override whose newVendorID maps to
        // a known store changes it.
        for (category in categories) {
            category.storeID = baseStoreID
            // Sub-categories are visited only inside this block, so they are left untouched when
            // there is no override map.
            replacedCategoriesIDsMap?.let { replacedCategoriesIDs ->
                replacedCategoriesIDs[category.ID]?.let { vendorCategory ->
                    vendorsMap?.get(vendorCategory.newVendorID)?.let { replacedVendorStore ->
                        category.storeID = replacedVendorStore.ID
                        // Both fields change together. For example, an override from original
                        // category 7 to vendor 3 and category 42, with the vendor 3 store having
                        // ID 15, leaves the category with ID 42 and storeID 15.
                        category.ID = vendorCategory.newCategoryID
                    }
                }
                // Reuses the same maps so the recursion does not rebuild them for each level.
                category.subCategories?.let { setStoreIDToCategory(it, baseStoreID, vendorsMap, replacedCategoriesIDsMap) }
            }
        }
    }

    /**
     * Open delivery dates from the last successful response, in server order, each with its
     * display label filled in.
     */
    var availableDates : MutableList<AvailableDateSlotResponse> = mutableListOf()

    /**
     * Loads delivery dates for the current cart and mall, labels them, and then asks getTimeSlot
     * for the first open date's slots. It is also called again on every cart change from the list.
     */
    private fun availableDateSlots() {
        val cartData = SharedPrefManager.getCartData(dashboardActivity)
        val request = AvailableDateSlotRequest()
        // A missing cart is sent as an empty cart ID.
        request.cartID = if (cartData != null) cartData.cartID.toString() else ""
        request.mallID = dashboardActivity.getMallID()
        RetroFitService.getService().availableDates(PrefUtils.getSESSION(dashboardActivity),request).enqueue(object : Callback<BaseResponse<List<AvailableDateSlotResponse>>> {
            override fun onFailure(call: Call<BaseResponse<List<AvailableDateSlotResponse>>>, t: Throwable) {
                dashboardActivity.closeProgress()
                t.printStackTrace()
                Log.e("availableDates", "" + Unit)
            }
            override fun onResponse(call: Call<BaseResponse<List<AvailableDateSlotResponse>>>, response: Response<BaseResponse<List<AvailableDateSlotResponse>>>
            ) {
                dashboardActivity.closeProgress()
                if (response.body() != null) {
                    if (response.body()?.getStatus() != null) {
                        // Success needs both details and the status string "200" from the body;
                        // the HTTP code is not checked here.
                        if (response.body()!!.getDetails() != null && response.body()?.getStatus() == "200") {
                            availableDates.clear()
                            val allDates = response.body()!!.getDetails() as MutableList<AvailableDateSlotResponse>

                            for (availableDate in allDates) {
                                // Dates with is_open equal to 0 are dropped; any other value
                                // counts as open.
                                if (availableDate.is_open != 0) {
                                    availableDates.add(availableDate)
                                }
                            }

                            // Server dates are parsed with the first pattern; the third is used
                            // for labels further out than tomorrow, and the second is not used.
                            val simpleDate = SimpleDateFormat("yyyy-MM-dd")
                            val simpleDateTwo = SimpleDateFormat("dd MMM")
                            val simpleDateThree = SimpleDateFormat("EEEE, dd MMM ")

                            for (availableDate in availableDates) {
                                val date =
                                    simpleDate.parse(availableDate.date)

                                // Labels are relative to the device clock. Today gives an empty
                                // label, tomorrow gives "tomorrow ", and later days give the
                                // weekday plus day and month. A date one day ahead is caught
                                // because its midnight minus DAY_IN_MILLIS falls on today.
                                if (DateUtils.isToday(date.time)) {
                                    availableDate.displayDate = ""
                                } else if (DateUtils.isToday(date.time - DateUtils.DAY_IN_MILLIS)) {
                                    availableDate.displayDate = "tomorrow "
                                } else {
                                    availableDate.displayDate = simpleDateThree.format(date)
                                }
                            }

                            if (availableDates.size > 0) {
                                // The label shows the first open date, the one whose time slot is
                                // appended below.
                                var txtNextTimeSlot = view?.findViewById<TextView>(R.id.txtNextTimeSlot)
                                txtNextTimeSlot?.setText("Next delivery slot " + availableDates[0].displayDate)
                                // The time-slot lookup only runs while the fragment is visible, so
                                // a response that arrives after leaving the screen sets the label
                                // but fetches no slot.
                                if (isVisible)
                                    getTimeSlot(availableDates[0].date)
                            } else {
                                if (isVisible) {
                                    var txtNextTimeSlot = view?.findViewById<TextView>(R.id.txtNextTimeSlot)
                                    txtNextTimeSlot?.setText("Next delivery slot ")
                                    getTimeSlot("")
                                }
                            }
                        } else if (response.body()?.getStatus() == "201" || response.body()?.getStatus() == "403") {
                            if (isVisible) {
                                Functions.showToast(
                                    dashboardActivity,
                                    getString(R.string.session_time_out),
                                    3
                                )
                                PrefUtils.setSessionValid(dashboardActivity, false)
                                SharedPrefManager.setCartData(dashboardActivity, null)
                                PrefUtils.setADDRESS(dashboardActivity, "")
                                SignInActivity.startActivity(dashboardActivity, "checkout")
                                dashboardActivity.finish()
                            }
                        }
                    }else{
                        if (!dashboardActivity.isFinishing)
                            // A body with no status opens the shared alert dialog unless the
                            // activity is closing.
                            Functions.openAlertDialog(dashboardActivity)
                    }
                }
            }
        })
    }

    private fun getTimeSlot(dateOriginal: String) {
        // A blank date falls back to today in the server's yyyy-MM-dd format.
        val date = if (dateOriginal.isNotBlank()) dateOriginal else SimpleDateFormat("yyyy-MM-dd").format(Date())

        val request = TimeSlotRequest()
        val cartData = SharedPrefManager.getCartData(dashboardActivity)
        request.cartID = if (cartData != null) cartData.cartID.toString() else ""
        request.date = date
        request.mallID = dashboardActivity.getMallID().toString()
        request.storeID = dashboardActivity.getBaseStoreID()
        val service = RetroFitService.getService()
        service.getTimeSlots(PrefUtils.getSESSION(dashboardActivity), request).enqueue(object : Callback<BaseResponse<List<TimeSlotResponse>>> {
            override fun onFailure(call: Call<BaseResponse<List<TimeSlotResponse>>>, t: Throwable) {
                t.printStackTrace()
                Log.e("TimeSlotResponse", "" + Unit)
            }

            override fun onResponse(call: Call<BaseResponse<List<TimeSlotResponse>>>, response: Response<BaseResponse<List<TimeSlotResponse>>>) {
                if (response.body() != null) {
                    if (response.body()?.getStatus() != null) {
                        if (response.body()?.getStatus() == "200") {
                            // An empty or missing slot list replaces the whole label with the
                            // fully-booked message and returns.
                            if (response.body()?.getDetails() != null
                                && response.body()!!.getDetails().isNotEmpty()
                            ) {
                                timeSlotResponseList = response.body()!!.getDetails() as MutableList<TimeSlotResponse>
                                var llNextTimeSlot = view?.findViewById<LinearLayout>(R.id.llNextTimeSlot)
                                llNextTimeSlot?.visibility = View.VISIBLE
                                if (!timeSlotResponseList.isNullOrEmpty()) {
                                    val delivery_from = timeSlotResponseList[0].delivery_from
                                    val delivery_to = timeSlotResponseList[0].delivery_to
                                    var txtNextTimeSlot = view?.findViewById<TextView>(R.id.txtNextTimeSlot)

                                    // Appends to the label already set by availableDateSlots. For
                                    // example, "Next delivery slot tomorrow " plus "at ", then
                                    // delivery_from and delivery_to, each passed through
                                    // removeLastChars with 3, joined by " - ".
                                    txtNextTimeSlot?.text =
                                        view?.findViewById<TextView>(R.id.txtNextTimeSlot)?.getText()
                                            .toString() + "at " + dashboardActivity.removeLastChars(
                                            delivery_from,
                                            3
                                        ) + " - " + dashboardActivity.removeLastChars(
                                            delivery_to,
                                            3
                                        )
                                }
                            }else{
                                // This overwrites the "Next delivery slot" text, and the slot
                                // row's visibility is left as it was.
                                view?.findViewById<TextView>(R.id.txtNextTimeSlot)?.text = "Sorry, all our timeslots are full for today."
                                return
                            }
                        } else if (response.body()?.getStatus() == "201") {
                            // Only status 201 signs the user out here; other statuses leave the
                            // label unchanged.
                            Functions.showToast(dashboardActivity,getString(R.string.session_time_out), 3)
                            PrefUtils.setLoggedIn(dashboardActivity, false)
                            PrefUtils.setCARTID(dashboardActivity, "")
                            PrefUtils.setADDRESS(dashboardActivity, "")
                            SignInActivity.startActivity(dashboardActivity, "checkout")
                            dashboardActivity.finish()
                        }
                    }
                }
            }
        })
    }

    private fun getClosedStoreMessage() {
        // Sanity Client
        var query = ""
        try {
            val date = Date()
            val formatter = SimpleDateFormat("yyyy-MM-dd")
            val current_time = formatter.format(date)
            query =
                "*[_type == 'message' && startDate <= '" + current_time + "' && endDate >= '" + current_time + "']{_id, name, message,general,mall,mall[]->{id,name}}"
        } catch (e: Exception) {
            e.printStackTrace()
        }
        RetroFitService.getSanityService().getClosedStoreMessage(query).enqueue(object : Callback<SanityResponse> {
            // Failures are only logged, so nothing is shown and the shown-flag stays false for the
            // next view.
            override fun onFailure(call: Call<SanityResponse?>, t: Throwable) {
                t.printStackTrace()
                Log.e("StoreMessage", "" + Unit)
            }

            override fun onResponse(
                call: Call<SanityResponse?>,
                response: Response<SanityResponse>
            ) {
                if (response.body() != null) {
                    if (response.code().toString() == "200") {
                        val sanityResponse = response.body()!!
                        val sliderDataModel = sanityResponse.result
                        val mallId = dashboardActivity.getMallID().toString()
                        val closedStoreMessage = emptyList<Any>().toMutableList()
                        // A message is shown once for every mall entry whose id equals this mall's
                        // ID. Several matching messages open several bottom sheets.
                        sliderDataModel?.let { slider ->
                            for (slideItem in slider) {
                                slideItem.mall?.let forSlideItem@ { mallModel ->
                                    for (mallItem in mallModel) {
                                        if (mallItem.id == mallId) {
                                            showClosedStoreBottomAlertFragment(slideItem.name, slideItem.message)
                                        }
                                    }
                                }
                            }

                        }
                    } else if (response.code().toString() == "201" || response.code().toString() == "403") {
                        Functions.showToast(dashboardActivity,getString(R.string.session_time_out), 3)
                        PrefUtils.setLoggedIn(dashboardActivity, false)
                        PrefUtils.setCARTID(dashboardActivity, "")
                        PrefUtils.setADDRESS(dashboardActivity, "")
                        SignInActivity.startActivity(dashboardActivity, "HomePage")
                        dashboardActivity.finish()
                    } else {
                        Functions.showToast(dashboardActivity,response.message() ?: getString(R.string.something_went_wrong), 3)
                    }
                }else{
                    Functions.showToast(dashboardActivity,response.message() ?: getString(R.string.something_went_wrong), 3)
                }
            }
        })
    }

    private fun initHomeSlider() {
        // Sanity Client
        var query = ""
        try {
            val date = Date()
            val formatter = SimpleDateFormat("yyyy-MM-dd")
            val current_time = formatter.format(date)
            query =
                "*[_type == 'banner' && startDate <= '" + current_time + "' && endDate >= '" + current_time + "']"
        } catch (e: Exception) {
            e.printStackTrace()
        }
        RetroFitService.getSanityService().getHomeSliderImages(query).enqueue(object : Callback<SanityResponse> {
            override fun onFailure(call: Call<SanityResponse?>, t: Throwable) {
                t.printStackTrace()
                Log.e("HomeSlider", "" + Unit)
            }

            override fun onResponse(call: Call<SanityResponse?>,response: Response<SanityResponse>) {
                if (response.body() != null) {
                    if (response.code().toString() == "200") {
                        val sanityResponse = response.body()!!
                        val sliderDataModel = sanityResponse.result
                        // Only this success path reaches decodeSliderImages, and with it
                        // setHomeSlides.
                        decodeSliderImages(sliderDataModel)
                    } else if (response.code().toString() == "201" || response.code().toString() == "403") {
                        Functions.showToast(dashboardActivity,getString(R.string.session_time_out), 3)
                        PrefUtils.setLoggedIn(dashboardActivity, false)
                        PrefUtils.setCARTID(dashboardActivity, "")
                        PrefUtils.setADDRESS(dashboardActivity, "")
                        SignInActivity.startActivity(dashboardActivity, "HomePage")
                        dashboardActivity.finish()
                    } else {
                        Functions.showToast(dashboardActivity,response.message() ?: getString(R.string.something_went_wrong), 3)
                    }
                }else{
                    Functions.showToast(dashboardActivity,response.message() ?: getString(R.string.something_went_wrong), 3)
                }
            }
        })
    }

    // Builds the slider image URLs from the Sanity asset references
    private fun decodeSliderImages(sliderResList: List<SliderDataResponse>?) {
        // A null result list still reaches setHomeSlides below, with whatever listOfSliders
        // already holds.
        if (sliderResList != null) {
            for (sliderDataModel in sliderResList) {
                val assets = sliderDataModel.imageURL
                val getRef = assets.asset._ref
                val urlMainRef =
                    getRef.removePrefix("image-").removeSuffix("-png") // strip the "image-" prefix and the "-png" suffix

                // The stripped reference is placed into the fixed CDN image path with a .png
                // extension. For example, a reference "image-X-png" becomes X.png.
                val finalUrl = "https://cdn.sanity.io/images/SANITY_PROJECT_ID/production/$urlMainRef.png"
                val sliderModel = SliderResponse()
                sliderModel.imageURL = finalUrl
                listOfSliders.add(sliderModel)
            }
        }
        // Passes the whole accumulated list, not just the banners decoded in this call.
        homeAdapter!!.setHomeSlides(listOfSliders)
    }

    /**
     * One page counter shared by every store's request; getNextPage raises it and rolls it back
     * when the page fails.
     */
    private var categoriesCurrentPage = 1

    // Load products for a single store.
    private suspend fun getStoreHomeProducts(storeID: Int, isBaseStore: Boolean): List<HomeModel> = suspendCoroutine { continuation ->
            if (isLoadMore || !isBaseStore) {
                // Wraps one Retrofit call in a suspendCoroutine, resuming with the store's merged
                // category list or with an exception. A base-store call made while isLoadMore is
                // false resumes with an exception straight away, without a request. Setting
                // isLoadMore to false here blocks a second base-store page until this one answers.
                if (isBaseStore) { // Prevent multiple calls
                    isLoadMore = false
                }
                val limitAndPage = HashMap<String,String>()
                // The base store pages 5 categories at a time and other stores 15, each category
                // carrying up to 10 products. All stores use the same categoriesCurrentPage.
                limitAndPage["categoriesPerPage"] = if (isBaseStore) "5" else "15"
                limitAndPage["categoriesPageNumber"] = categoriesCurrentPage.toString()
                limitAndPage["productsPerPage"] = "10"
                RetroFitService.getServerlessService().getWooliesHomeProducts(storeID.toString(),limitAndPage).enqueue(object :Callback<HomeResponse>{
                    override fun onFailure(call: Call<HomeResponse>, t: Throwable) {
                        t.printStackTrace()
                        Log.e("HomeProducts", "" + Unit)
                        // Every failure path resumes with a bare Exception; callers only catch it
                        // and do not read its message.
                        continuation.resumeWithException(Exception())
                    }

                    override fun onResponse(
                        call: Call<HomeResponse>,
                        response: Response<HomeResponse>
                    ) {
                        // The 403 check lets an expired session through even though Retrofit gives
                        // no body for it.
                        if (response.body() != null || response.code() == 403) {
                            if (response.code().toString() == "200") {
                                val typeResponse = response.body()!!
                                val homeResponse = typeResponse.details as MutableList<HomeModel>
                                // Callbacks for different stores may interleave with the merge in
                                // replaceCategoriesAndSetHomeData, so the map is locked while one
                                // store's list is created and extended.
                                synchronized(categorisedHomeProductsMap) { // Lock the map between Synchronized Refresh and look up across multiple stores while updating
                                    if (categorisedHomeProductsMap[storeID] == null) {
                                        categorisedHomeProductsMap[storeID] = emptyList<HomeModel>().toMutableList()
                                    }
                                    // Add latest products to corresponding store
                                    val newProductCategories = categorisedHomeProductsMap[storeID]!!

                                    if (homeResponse.isNotEmpty()) {
                                        val stores = dashboardActivity.getStores()
                                        val activeVendors = mutableMapOf<Int?, Boolean>()
                                        for (store in stores) {
                                            activeVendors[store.vendorID] = true
                                        }

                                        for (model in homeResponse) {
                                            // A category is skipped when the list already has the
                                            // same ID or has an entry whose oldCategoryID equals
                                            // it. That second case covers a category whose ID was
                                            // already rewritten by an override, so a later page
                                            // cannot add the original again.
                                            if (!newProductCategories.any {it.ID == model.ID || model.ID.toInt() == it.oldCategoryID}) { // prevent adding a duplicate category to the map
                                                // Same vendor filter as the home categories: no
                                                // required vendor (null or 0), or a store with that
                                                // vendorID exists.
                                                if (model.requiredVendorID == null || model.requiredVendorID == 0 || activeVendors[model.requiredVendorID] != null) {
                                                    newProductCategories.add(model)
                                                }
                                            }
                                        }
                                    }

                                    if (isBaseStore) {
                                        // Paging stops once the base store's loaded count equals
                                        // the category list size. For example, with 12 categories,
                                        // pages of 5 give 5 and then 10, which keeps isLoadMore
                                        // true, and the third page reaches 12 and sets it to
                                        // false.
                                        isLoadMore = newProductCategories.size != categoriesLIst?.size
                                    }

                                    // Resumes with the live list held in the map, not a copy, so
                                    // later pages and the merge keep changing the same list.
                                    continuation.resume(newProductCategories)
                                }
                            }else if (response.code().toString() == "201" || response.code().toString() == "403") {
                                Functions.showToast(dashboardActivity, getString(R.string.session_time_out), 3)
                                PrefUtils.setLoggedIn(dashboardActivity, false)
                                PrefUtils.setCARTID(dashboardActivity, "")
                                PrefUtils.setADDRESS(dashboardActivity, "")
                                SignInActivity.startActivity(dashboardActivity, "HomePage")
                                // Resumed before finish so the waiting coroutine is not left
                                // suspended.
                                continuation.resumeWithException(Exception())
                                dashboardActivity.finish()
                            } else {
                                Functions.showToast(dashboardActivity,response.message() ?: getString(R.string.something_went_wrong), 3)
                                // Re-opens paging after an error so the same page can be tried
                                // again.
                                if (isBaseStore) {
                                    isLoadMore = true
                                }
                                continuation.resumeWithException(Exception())
                            }
                        }else{
                            Functions.showToast(dashboardActivity,response.message() ?: getString(R.string.something_went_wrong), 3)
                            if (isBaseStore) {
                                isLoadMore = true
                            }
                            continuation.resumeWithException(Exception())
                        }
                    }
                })
            } else {
                continuation.resumeWithException(Exception())
            }
        }

    /**
     * Progress UI must change on the main thread, so the call is posted with runOnUiThread from
     * the IO coroutine.
     */
    private suspend fun showOrHideProgress(isShow: Boolean) {
        coroutineScope {
            dashboardActivity.runOnUiThread {
                if (isShow) {
                    dashboardActivity.showProgress()
                } else {
                    dashboardActivity.closeProgress()
                }
            }
        }
    }

    /**
     * Called when the list asks for more rows. It loads the next page of base-store categories
     * only and then repeats the merge.
     */
    private fun getNextPage() {
        // The page number is raised before the request and lowered again when no page was loaded.
        categoriesCurrentPage++
        CoroutineScope(Dispatchers.IO).launch { // Create Coroutine to load new page, this is in background thread.
            // Any exception, including the immediate one when isLoadMore is false, rolls the page
            // number back. The progress indicator is hidden on both paths.
            try {
                showOrHideProgress(true)
                val baseStoreID = dashboardActivity.getBaseStoreID().toInt()
                getStoreHomeProducts(baseStoreID, true)
                replaceCategoriesAndSetHomeData()
            } catch (e: Exception) {
                categoriesCurrentPage--
            }
            showOrHideProgress(false)
        }
    }

    /**
     * First load: all stores are fetched in parallel, then merged once, with progress shown for
     * the whole run.
     */
    private fun getHomeStoreCategories() {
        // Run in new Coroutine
        CoroutineScope(Dispatchers.IO).launch { // Create Coroutine to load the products of all stores, this is in background thread.
            showOrHideProgress(true)
            getProductsConcurrently()
            // Runs only after every store's coroutine has finished, because
            // getProductsConcurrently returns only then.
            replaceCategoriesAndSetHomeData()
            showOrHideProgress(false)
        }
    }

    /**
     * Runs under the map lock so no store callback changes a list while overrides are applied and
     * the base list is handed to the adapter.
     */
    private fun replaceCategoriesAndSetHomeData() {
        synchronized(categorisedHomeProductsMap) { // Lock reading the Map between sync calls
            val baseStoreID = dashboardActivity.getBaseStoreID()
            val stores = dashboardActivity.getStores()
            // Overrides are read from the base store's entry in the activity's store list; without
            // that entry or its replacedCategories, the base list is shown as loaded.
            val baseStoreFromList = stores.firstOrNull { store -> store.ID==baseStoreID.toInt() }
            val baseStoreCategoriesList = categorisedHomeProductsMap[baseStoreID.toInt()]
            baseStoreFromList?.replacedCategories?.let { replacedCategoriesIDs ->
                val replacedCategoriesIDsMap = mutableMapOf<Int?, VendorCategoryOverride>()
                val vendorsMap = mutableMapOf<Int?, StoreDetail>()
                for (category in replacedCategoriesIDs) {
                    replacedCategoriesIDsMap[category.originalCategoryID] = category
                }
                for (store in stores) {
                    vendorsMap[store.vendorID] = store
                }
                if (baseStoreCategoriesList != null) { // if the category is replaced then point it to the new category and take its products from the corresponding store
                    lateinit var vendorCategory: VendorCategoryOverride
                    for (category in baseStoreCategoriesList) {
                        // Only categories whose current ID has an override are changed. The rest
                        // keep their products and base store ID.
                        replacedCategoriesIDsMap[category.ID.toInt()]?.let {
                            vendorCategory = it
                            // oldCategoryID keeps the first original ID, and 0 means not yet
                            // replaced. This stops a later merge from overwriting it and lets the
                            // duplicate check in getStoreHomeProducts recognise the original ID.
                            if (category.oldCategoryID == 0)
                                category.oldCategoryID = category.ID.toInt()
                            category.ID = vendorCategory.newCategoryID.toString()
                            // The category takes its products and storeID from the matching
                            // category ID in the replacement vendor store's list. If that store
                            // has no loaded list or no match, only the ID changes.
                            vendorsMap[vendorCategory.newVendorID]?.ID?.let { replacedCategoryStoreID ->
                                val newStoreCategoryList = categorisedHomeProductsMap[replacedCategoryStoreID]
                                newStoreCategoryList?.let {
                                    for (subCategory in it) {
                                        if (subCategory.ID == category.ID) {
                                            category.products = subCategory.products
                                            category.storeID = replacedCategoryStoreID
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
            dashboardActivity.runOnUiThread{ // update the UI on the main thread.
                // The home rows stay as they are if the base store has no entry in the map, for
                // example when its request failed.
                baseStoreCategoriesList?.let { homeAdapter!!.setHomeData(it) }
            }
        }
    }

    /**
     * Starts one child coroutine per store and returns when all of them end. Each failure is
     * logged, so one store failing does not cancel the others.
     */
    private suspend fun getProductsConcurrently() {
        coroutineScope {
            // Each child takes the next index from the counter, so every store is requested once
            // even though the loop variable is not used inside.
            val index = AtomicInteger(0)
            val stores = dashboardActivity.getStores()
            val baseStoreID = dashboardActivity.getBaseStoreID()
            for (i in 0 until stores.size) {
                launch {// Load one store's products in its own coroutine.
                    val currentIndex = index.getAndIncrement()
                    try {
                        // The base-store flag compares the base store ID string with the store ID
                        // as text.
                        getStoreHomeProducts(stores[currentIndex].ID, baseStoreID == stores[currentIndex].ID.toString())
                    } catch (e: Exception) {
                        Log.e("exc", e.message ?: "")
                    }
                }
            }
        }

    }

    /**
     * Shows the message in a bottom sheet whose dismiss action does nothing, then records that it
     * was shown.
     */
    private fun showClosedStoreBottomAlertFragment(title:String, message:String) {
        val bottomAlertFragment = BottomAlertFragment(title, message, object: BottomAlertFragment.DismissListener {
            override fun onDismiss() {

            }
        })
        bottomAlertFragment.show(dashboardActivity.getSupportFragmentManager(), bottomAlertFragment.getTag())
        // This flag is what onViewCreated checks, so the message is not requested again
        // afterwards.
        PrefUtils.setShowedClosedStoreMessage(dashboardActivity, true)
    }

    override fun onSeeAllClicked(homeModel: HomeModel) {
        dashboardActivity.showSeeAllFragment(homeModel,null)
    }

    /**
     * Refreshes delivery dates and slots and then adds the given quantity through the activity,
     * which is handed the adapter's callback.
     */
    override fun onIncrementQuantity(product: Product,qty:Int,incrementQuantityForProductCallBack:() -> Unit) {
        availableDateSlots()
        dashboardActivity.addToCart(product,qty,incrementQuantityForProductCallBack)
    }

    override fun onDecrementQuantity(product: Product,qty:Int,decrementQuantityForProductCallBack:() -> Unit) {
        availableDateSlots()
        // Removes exactly one item whatever qty is passed, after refreshing the delivery dates.
        dashboardActivity.removeFromCart(product,1,decrementQuantityForProductCallBack)
    }

    override fun onClickProduct(product: Product) {
        dashboardActivity.showProductDetailsFragment(product)
    }


    /**
     * The adapter calls this when more rows are wanted; whether a request is actually sent depends
     * on isLoadMore.
     */
    override fun onLoadMoreHomeProducts() {
        getNextPage()
    }

    override fun onHomeCategorySelected(productCategory: ProductCategory) {
        dashboardActivity.showSeeAllFragment(null,productCategory)
    }

    override fun onAddToWishlist(product: Product) {

    }

    override fun onRemoveFromWishlist(product: Product) {

    }
}

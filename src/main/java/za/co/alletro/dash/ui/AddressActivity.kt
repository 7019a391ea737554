/*
 * Drives the address-entry screen, which turns a typed, autocompleted or GPS-derived location into
 * a saved default address and a nearest mall. Picking a Places suggestion or receiving a GPS fix
 * reverse-geocodes the point, fills the shared address list and latitude/longitude fields, and
 * writes a single-entry address to preferences. Pressing Get Started needs non-zero coordinates,
 * then calls getNearestMall, whose success path chains into getMall, which saves the mall and
 * opens the dashboard. The address list is shared state: whichever lookup filled it last is what
 * the nearest-mall success path persists. Expired-session responses send the user to sign in
 * instead.
 */
package za.co.alletro.dash.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.inputmethod.InputMethodManager
import co.za.alletro.dash.model.responseModels.BaseResponse
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.util.Locale
import kotlinx.android.synthetic.main.activity_address.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.alletro.dash.R
import za.co.alletro.dash.adapters.PlacesAdapter
import za.co.alletro.dash.custom.CheckGpsDialog
import za.co.alletro.dash.custom.CustomToast
import za.co.alletro.dash.custom.PermissionDeniedDialog
import za.co.alletro.dash.helper.FireBaseAnalytics
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.helper.RandomString
import za.co.alletro.dash.helper.SharedPrefManager
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.responseModels.MallResponse
import za.co.alletro.dash.model.responseModels.nearestMall.NearestMallResponse
import za.co.alletro.dash.model.responseModels.profile.UserAddress
import za.rallevan.GetCurrentLocation
import za.rallevan.interfaces.DialogClickListener
import za.rallevan.interfaces.GpsOnListener

/**
 * Implements GpsOnListener so a location helper can report GPS status, denied permission and
 * fetched locations back to this screen through the overrides at the end of the class.
 */
class AddressActivity : BaseActivity(), GpsOnListener  {

    lateinit var placesClient: PlacesClient
    lateinit var placesAdapter: PlacesAdapter
    /**
     * Nullable so it can be replaced. It is created in onCreate before initViews needs it, and a
     * tap on the address field swaps in a new one.
     */
    private var sessionToken: AutocompleteSessionToken? = null
    private var geocoder: Geocoder? = null
    /**
     * A value of exactly 0.0 in either coordinate counts as no location chosen, which is the check
     * Get Started makes before calling the server.
     */
    var latitude = 0.0
    var longitude = 0.0
    var latLng = LatLng(0.0, 0.0)
    /**
     * Holds the latest Geocoder result, at most one entry because each lookup asks for one. Item
     * selection, GPS handling and the nearest-mall success path all read index 0 of this same
     * list.
     */
    var address: List<Address> = ArrayList()
    var isAutoCompleteLocation = false
    var getCurrentLocation: GetCurrentLocation? = null
    /**
     * Filled from LatLng.toString split on ':'. Index 1 holds the "lat,lng" text that
     * gpsLocationFetched stores as the fallback position.
     */
    var splitLatlong: List<String> = ArrayList()

    companion object {
        // Does nothing when fromActivity is null.
        fun startActivity(fromActivity: BaseActivity?) {
            if (fromActivity != null) {
                Functions.fireIntent(fromActivity, AddressActivity::class.java, true, true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address)
        // Passes this activity to GetCurrentLocation, which reports back through the GpsOnListener
        // overrides below.
        getCurrentLocation = GetCurrentLocation(this)

        // One token groups autocomplete queries with the fetchPlace call that follows them. A tap
        // on the field replaces it to start a new group.
        sessionToken = AutocompleteSessionToken.newInstance()

        val context = this

        if (PrefUtils.isUserLoggedIn(context)) {
            // A logged-in user with a stored address, or with no stored mall stores, goes straight
            // to the dashboard and this screen closes. Otherwise the add-address screen is opened
            // on top, and this activity still finishes its setup below.
            if (PrefUtils.getADDRESS(context) != "" || PrefUtils.getMall(context)?.stores == null) {
                DashboardActivity.startActivity(context, "")
                finish()
            } else {
                AddAddressActivity.startActivity(context)
            }
        }

        initViews()
        initClickListeners()
    }

    private fun initViews() {
        // The Places SDK has to be initialised elsewhere before this call. The client is used both
        // by the adapter for suggestions and by fetchPlace when a suggestion is picked.
        placesClient = Places.createClient(this)
        if (sessionToken != null) {
            // The adapter gets the token that is current at this moment.
            placesAdapter = PlacesAdapter(
                this,
                sessionToken!!,
                android.R.layout.simple_list_item_1,
                placesClient
            )
        }
        edtEnterAddress.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(p0: Editable?) {
                // Re-attaches the same adapter after every edit so the dropdown is backed by the
                // Places adapter while the user types.
                edtEnterAddress.setAdapter(placesAdapter)
            }

        })
    }

    private fun initClickListeners() {
        // The checks run in order: blank text, then connectivity, then whether a selection or GPS
        // fix has set coordinates. Only when all pass is progress shown and the nearest-mall
        // request sent. Nothing checks that the typed text still matches those coordinates.
        btnGetStarted?.setOnClickListener {

            if (edtEnterAddress.text.isBlank()) {
                Functions.showToast(
                    this,
                    getString(R.string.please_enter_address),
                    0
                )
                return@setOnClickListener
            }
            if (Functions.isConnected(this)) {
                if (latitude != 0.0 && longitude != 0.0) {
                    // Skips the request if the activity is already closing, so no progress
                    // indicator is shown on a finishing screen.
                    if (!isFinishing) {
                        showProgress()
                        getNearestMall(latitude, longitude)
                    }
                } else {
                    Functions.showToast(
                        this,
                        "PLease Select Address From Options",
                        1
                    )
                }
            } else
                Functions.showToast(
                    this,
                    getString(R.string.internet_connection),
                    0
                )
        }

        txtSignIn?.setOnClickListener {
            SignInActivity.startActivity(this, "")
            finish()
        }

        // Tapping the field wipes the text and zeroes both coordinates, so Get Started stays
        // blocked until a new suggestion is picked or a new GPS fix arrives. A fresh session token
        // starts a new autocomplete session.
        edtEnterAddress.setOnClickListener {
            edtEnterAddress.text.clear()
            latitude = 0.toDouble()
            longitude = 0.toDouble()
            sessionToken = AutocompleteSessionToken.newInstance()
        }

        edtEnterAddress.setOnItemClickListener { _, _, position, _ ->
            val view = this@AddressActivity.currentFocus
            // Hides the soft keyboard for whichever view has focus so the result is not covered.
            if (view != null) {
                val inputMethodManager =
                    getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
            }
            // If the adapter has no item at this position, the place ID becomes an empty string
            // and the fetch is left to fail through the failure listener.
            val placeId = placesAdapter.getItem(position)?.placeId.orEmpty()
            // Only these fields are requested. Of them, only LAT_LNG is read in the success
            // listener.
            val placeFields = listOf(
                Place.Field.ID,
                Place.Field.NAME,
                Place.Field.ADDRESS,
                Place.Field.ADDRESS_COMPONENTS,
                Place.Field.LAT_LNG
            )
            // The current session token is attached so this fetch closes the autocomplete session
            // the suggestions came from.
            val request = FetchPlaceRequest.builder(placeId, placeFields)
                .setSessionToken(sessionToken)
                .build()

            placesClient.fetchPlace(request)
                .addOnSuccessListener { response: FetchPlaceResponse ->
                    val place = response.place
                    isAutoCompleteLocation = true

                    // LatLng.toString has the form "lat/lng: (a,b)". For example, (-26.2, 28.0)
                    // becomes "lat/lng: -26.2,28.0" once the brackets are removed, and splits into
                    // "lat/lng" and " -26.2,28.0".
                    val split = place.latLng.toString().replace("(", "").replace(")", "")
                        .split(":").toTypedArray()

                    splitLatlong = split.toList()

                    val geocoder = Geocoder(this, Locale.getDefault())
                    if (Functions.isConnected(this)) {
                        // Geocoder.getFromLocation does network I/O on the main thread. A failed
                        // or empty lookup leaves address empty, so nothing is saved below. When
                        // there is no connection, address keeps whatever an earlier lookup left in
                        // it, and the block below saves that older result.
                        try {
                            address = geocoder.getFromLocation(
                                place.latLng!!.latitude,
                                place.latLng!!.longitude,
                                1
                            ) ?: emptyList()
                        } catch (e: IOException) {
                            address = emptyList()
                        }

                    } else {
                        Functions.showToast(
                            this,
                            getString(R.string.internet_connection),
                            0
                        )
                    }

                    try {
                        // Runs only when the lookup produced a result. The saved address and
                        // coordinates come from the geocoded Address, not from the Place itself,
                        // so they can differ slightly from the picked point.
                        if (!address.isNullOrEmpty()) {
                            val userAddress = UserAddress()
                            // Each address saved here is marked as the default home address with
                            // type ID 1.
                            userAddress.IsDefault = "1"
                            userAddress.addressType = "Home"
                            userAddress.addressTypeID = 1
                            if (address[0].postalCode != null) {
                                userAddress.postcode = address[0].postalCode
                            } else {
                                userAddress.postcode = ""
                            }

                            userAddress.address1 =
                                address[0].getAddressLine(0)
                            userAddress.address2 = ""

                            // Only an empty string is mapped to empty, so a null locality is
                            // copied through as null.
                            if (address[0].locality == "") {
                                userAddress.city = ""
                            } else {
                                userAddress.city = address[0].locality
                            }

                            // The state field is fixed text and is not read from the geocoder
                            // result.
                            userAddress.state = "South Africa"

                            if (address[0].subLocality.isNullOrEmpty()) {
                                userAddress.suburb = ""
                            } else {
                                userAddress.suburb = address[0].subLocality
                            }

                            userAddress.country = address[0].countryName
                            userAddress.latitude = address[0].latitude.toString()
                            userAddress.longitude = address[0].longitude.toString()

                            // Saves the address as the default and stores it as a one-item
                            // customer address list. The plain address string that onCreate checks
                            // is written only after a successful nearest-mall response.
                            PrefUtils.setDefaultAddress(this, userAddress)
                            val userAddresses = ArrayList(
                                listOf(userAddress)
                            )
                            SharedPrefManager.setCustomerAddresses(
                                this,
                                userAddresses
                            )

                            // Setting the coordinates here is what unblocks Get Started. If the
                            // lookup returned nothing, they keep their previous values, which are
                            // 0.0 after a tap on the field.
                            latitude = address[0].latitude
                            longitude = address[0].longitude
                            latLng = LatLng(latitude, longitude)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }.addOnFailureListener { exception: Exception ->
                    if (exception is ApiException) {
                        // Only ApiException failures are logged. Other failure types are ignored
                        // silently, and the coordinates are left unchanged.
                        val statusCode = exception.statusCode
                        val TAG = "PLACE_NO_FOUND"
                        Log.e(TAG, "Place not found: " + exception.message + " code: " + statusCode)
                    }
                }
        }
    }

    /**
     * This posts the coordinates to the serverless nearest-mall endpoint. A 200 response with a
     * mall chains into getMall, which is the call that closes progress and moves on to the
     * dashboard. Every other response closes the progress indicator here.
     */
    private fun getNearestMall(lat: Double, lng: Double) {
        // The request body is a JSON map with exactly the keys latitude and longitude. The session
        // value from preferences is sent with it.
        val body = mutableMapOf<String, Double>()
        body["latitude"] = lat
        body["longitude"] = lng

        RetroFitService.getServerlessService().getNearestMall(
            PrefUtils.getSESSION(this),
            body
        )
            .enqueue(object : Callback<NearestMallResponse> {
                override fun onResponse(
                    call: Call<NearestMallResponse?>,
                    response: Response<NearestMallResponse>
                ) {
                    val context = this@AddressActivity

                    // Status codes are compared as strings. A 404 can arrive either with a body,
                    // which supplies a server message and logs a not-in-area analytics event, or
                    // without one, which shows a local not-in-area string. A 403 has no body.
                    if (response.body() != null || response.code() == 403) {
                        when (response.code().toString()) {
                            "200" -> {
                                // details can be null on a 200. In that case no getMall call is
                                // made, no mall data is stored, and the check below closes
                                // progress instead.
                                val mallModel = response.body()!!.details
                                mallModel?.let {
                                    // getMall is started first. It is the call that later closes
                                    // progress and opens the dashboard.
                                    getMall(it.ID.toString())

                                    PrefUtils.setStoreDistance(
                                        context,
                                        response.body()!!.details!!.distance.toString()
                                    )
                                    // Mall data is stored only when the mall lists at least one
                                    // store ID.
                                    if (mallModel.storeIDs != null && mallModel.storeIDs!!.isNotEmpty()) {
                                        PrefUtils.setMallData(
                                            context,
                                            mallModel
                                        )
                                    }
                                    SharedPrefManager.setStoreLatLng(
                                        context,
                                        LatLng(
                                            response.body()!!.details!!.latitude,
                                            response.body()!!.details!!.longitude
                                        )
                                    )
                                }

                                // Persists whatever the shared address list holds at this point,
                                // from the last suggestion lookup or GPS fix.
                                if (!address.isNullOrEmpty()) {
                                    val userAddress = UserAddress()
                                    userAddress.IsDefault = "1"
                                    userAddress.addressType = "Home"
                                    userAddress.addressTypeID = 1
                                    if (address[0].postalCode != null) {
                                        userAddress.postcode = address[0].postalCode
                                    } else {
                                        userAddress.postcode = ""
                                    }

                                    userAddress.address1 =
                                        address[0].getAddressLine(0)
                                    userAddress.address2 = ""

                                    if (address[0].locality == "") {
                                        userAddress.city = ""
                                    } else {
                                        userAddress.city = address[0].locality
                                    }

                                    userAddress.state = "South Africa"

                                    if (address[0].subLocality.isNullOrEmpty()) {
                                        userAddress.suburb = ""
                                    } else {
                                        userAddress.suburb = address[0].subLocality
                                    }

                                    userAddress.country = address[0].countryName
                                    userAddress.latitude = address[0].latitude.toString()
                                    userAddress.longitude = address[0].longitude.toString()

                                    // This plain address string is what onCreate reads on a later
                                    // launch to decide whether to skip straight to the dashboard.
                                    PrefUtils.setADDRESS(
                                        this@AddressActivity,
                                        address[0].getAddressLine(0)
                                    )

                                    PrefUtils.setDefaultAddress(
                                        this@AddressActivity,
                                        userAddress
                                    )
                                }

                                // The user is marked logged out. A random session string is
                                // created only if none is stored yet. An existing session is kept,
                                // and a blank generated string gives an error toast instead.
                                PrefUtils.setLoggedIn(context, false)
                                val str = RandomString().nextString()
                                if (PrefUtils.getSESSION(context) == "") {
                                    if (str.isNotBlank()) {
                                        PrefUtils.setSESSION(
                                            context,
                                            str
                                        )
                                    } else {
                                        Functions.showToast(context,
                                            getString(R.string.something_went_wrong),
                                            3)
                                    }
                                }
                            }
                            "404" -> {
                                // This branch assumes a body is present. A 404 without a body is
                                // handled in the outer else below.
                                val body = response.body()!!
                                Functions.showToast(context, body.message, 0, CustomToast.LENGTH_LONG)
                                val userAddress = UserAddress()
                                userAddress.country = "South Africa"
                                userAddress.latitude = lat.toString()
                                userAddress.longitude = lng.toString()
                                // The not-in-area event carries only the country and the
                                // coordinates that were sent, as strings. Street fields are not
                                // set.
                                FireBaseAnalytics.notInArea(context, userAddress, firebaseAnalytics)
                            }
                            "201", "403" -> {
                                // 201 and 403 are both treated as an expired session. The login
                                // flag, cart ID and saved address are cleared before this screen
                                // is replaced by sign-in.
                                Functions.showToast(context,
                                    getString(R.string.session_time_out),
                                    3)
                                PrefUtils.setLoggedIn(context, false)
                                PrefUtils.setCARTID(context, "")
                                PrefUtils.setADDRESS(context, "")
                                SignInActivity.startActivity(context, "HomePage")
                                finish()
                            }
                            else -> {
                                // Falls back to the generic string only if response.message() is
                                // null.
                                Functions.showToast(context,
                                    response.message()
                                        ?: getString(R.string.something_went_wrong),
                                    3)
                            }
                        }
                    } else {
                        if (response.code().toString() == "404") {
                            Functions.showToast(context,
                                getString(R.string.not_in_area),
                                0,
                                CustomToast.LENGTH_LONG)
                        } else {
                            Functions.showToast(context,
                                getString(R.string.something_went_wrong),
                                3)
                        }
                    }
                    // Progress stays open only for a 200 with details, because getMall takes over
                    // and closes it. For example, a 200 without details or any 404 closes it here.
                    if (response.code() != 200 || response.body()?.details == null) closeProgress()
                }

                override fun onFailure(call: Call<NearestMallResponse?>, t: Throwable) {
                    // On a transport failure, progress is closed and only a log entry is written.
                    // The user stays on this screen with no toast.
                    closeProgress()
                    Log.e("Get nearest store", "${t.printStackTrace()}")
                }
            })
    }

    /**
     * Fetches the full mall by the ID taken from the nearest-mall response, using the same
     * serverless service and session value.
     */
    private fun getMall(mallID: String) {
        RetroFitService.getServerlessService().getMall(
            PrefUtils.getSESSION(this),
            mallID
        )
            .enqueue(object : Callback<BaseResponse<MallResponse>> {
                override fun onResponse(
                    call: Call<BaseResponse<MallResponse>?>,
                    response: Response<BaseResponse<MallResponse>>
                ) {
                    val context = this@AddressActivity
                    // Whatever the status, apart from a transport failure, the flow ends by
                    // closing progress and opening the dashboard, except after a 201 or 403,
                    // whose expired-session handling has already sent the user to sign in.
                    if (response.body() != null || response.code() == 403) {
                        when (response.code().toString()) {
                            "200" -> {
                                val mall = response.body()!!.details
                                // The stored mall is what onCreate reads on later launches through
                                // getMall and its stores list.
                                PrefUtils.setMall(context, mall)
                            }
                            "201", "403" -> {
                                // The activity is finished here, so the isFinishing check below
                                // skips opening the dashboard.
                                expiredSessionResponse()
                                finish()
                            }
                            else -> {
                                Functions.showToast(context, response.message()
                                    ?: getString(R.string.something_went_wrong), 3)
                            }
                        }
                    } else {
                        Functions.showToast(context,
                            getString(R.string.something_went_wrong), 3)
                    }
                    // Progress is closed and the dashboard opened on every response, including
                    // error statuses. Only a transport failure leaves the user on this screen.
                    closeProgress()

                    // The finish call after this line also runs in the 201 and 403 case, which is
                    // harmless because the activity is already finishing.
                    if (!isFinishing) DashboardActivity.startActivity(context, "")
                    finish()
                }

                override fun onFailure(call: Call<BaseResponse<MallResponse>>, t: Throwable) {
                    // Unlike onResponse, a transport failure does not move on to the dashboard.
                    closeProgress()
                    val tag = "GET_MALL_FAILED"
                    Log.e(tag, "${t.printStackTrace()}")
                }
            })
    }

    /**
     * Only the disabled-GPS case gets a dialog.
     */
    override fun gpsStatus(isGPSEnable: Boolean) {
        if (!isGPSEnable) {
            val gpsDialog = CheckGpsDialog(this)

            // The positive button asks the location helper again for the current location. The
            // negative button only dismisses, and the user can still type an address.
            gpsDialog.showDialog(object : DialogClickListener {
                override fun positiveListener(resultContext: Activity, dialog: Dialog) {
                    dialog.dismiss()
                    getCurrentLocation!!.getCurrentLocation()
                }

                override fun negativeListener(resultContext: Activity, dialog: Dialog) {
                    dialog.dismiss()
                }
            })
        }
    }

    override fun gpsPermissionDenied(deviceGpsStatus: Int) {
        // Only a status of 1 opens the permission dialog. Any other value is ignored.
        if (deviceGpsStatus == 1) {
            permissionDeniedByUser()
        }
    }

    private fun permissionDeniedByUser() {
        // The positive button retries the location request through the same helper created in
        // onCreate.
        val permissionDeniedDialog = PermissionDeniedDialog(this)

        permissionDeniedDialog.showDialog(object : DialogClickListener {
            override fun positiveListener(resultContext: Activity, dialog: Dialog) {
                dialog.dismiss()
                getCurrentLocation!!.getCurrentLocation()
            }

            override fun negativeListener(resultContext: Activity, dialog: Dialog) {
                dialog.dismiss()
            }
        })
    }

    /**
     * Fills the address from a GPS fix, or, when location is null, from the last position saved by
     * an earlier fix. Either way, it sets the coordinates that Get Started checks. Nothing happens
     * without a connection apart from a toast.
     */
    override fun gpsLocationFetched(location: Location?) {
        val context = this

        if (Functions.isConnected(context)) {
            if (location != null) {
                // The coordinates come from the raw fix before geocoding, so Get Started is
                // unblocked even if the lookup below fails.
                this.latitude = location.latitude
                this.longitude = location.longitude

                geocoder = Geocoder(context, Locale.getDefault())

                // Any exception is caught and printed. The shared address list then keeps its
                // earlier contents, and those are what gets written to the field and saved below.
                try {
                    address = geocoder!!.getFromLocation(
                        location.latitude,
                        location.longitude,
                        1
                    )!!
                } catch (exc: InvocationTargetException) {
                    exc.cause!!.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (geocoder != null) {

                    try {
                        if (!address.isNullOrEmpty()) {

                            // Writing the first address line into the field shows the user the
                            // resolved address in place of typed text.
                            edtEnterAddress?.setText(
                                address[0].getAddressLine(0)
                            )

                            val userAddress = UserAddress()
                            userAddress.IsDefault = "1"
                            userAddress.addressType = "Home"
                            userAddress.addressTypeID = 1

                            // This branch treats both null and empty postcode, locality and
                            // sub-locality as empty.
                            if (address[0].postalCode != null && address[0].postalCode != "") {
                                userAddress.postcode = address[0].postalCode
                            } else {
                                userAddress.postcode = ""
                            }

                            userAddress.address1 =
                                address[0].getAddressLine(0)

                            userAddress.address2 = ""

                            if (address[0].locality != null && address[0].locality != "") {
                                userAddress.city = address[0].locality

                            } else {
                                userAddress.city = ""
                            }

                            userAddress.state = "South Africa"

                            if (address[0].subLocality.isNullOrEmpty()) {
                                userAddress.suburb = ""
                            } else {
                                userAddress.suburb = address[0].subLocality
                            }

                            userAddress.country = address[0].countryName

                            userAddress.latitude = address[0].latitude.toString()
                            userAddress.longitude = address[0].longitude.toString()

                            PrefUtils.setDefaultAddress(this, userAddress)
                            val userAddresses = ArrayList(
                                listOf(userAddress)
                            )
                            SharedPrefManager.setCustomerAddresses(context, userAddresses)

                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                // Same split as the place-selection path. For a fix at (-33.9, 18.4),
                // splitLatlong[1] is " -33.9,18.4" with a leading space.
                val split =
                    LatLng(
                        latitude, longitude
                    ).toString()
                        .replace("(", "")
                        .replace(")", "")
                        .split(":")
                        .toTypedArray()
                splitLatlong = split.toList()
                // Stores the "lat,lng" text as the fallback used by the null-location branch on a
                // later call.
                PrefUtils.setLatLong(context, splitLatlong[1])

            } else {
                val latLong = PrefUtils.getLatLong(context)
                val fallbackLatLong = latLong.split(",")

                // Setting the coordinates from the stored point lets Get Started proceed with the
                // last known location.
                latitude = fallbackLatLong[0].toDouble()
                longitude = fallbackLatLong[1].toDouble()
                val geocoder = Geocoder(context, Locale.getDefault())
                try {
                    // The lookup uses the stored point. If it throws, the address list keeps its
                    // earlier contents.
                    address = geocoder.getFromLocation(
                        latitude,
                        longitude,
                        1
                    )!!

                } catch (exc: InvocationTargetException) {
                    exc.cause!!.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    if (!address.isNullOrEmpty()) {

                        edtEnterAddress?.setText(
                            address[0].getAddressLine(0)
                        )

                        val userAddress = UserAddress()
                        userAddress.IsDefault = "1"
                        userAddress.addressType = "Home"
                        userAddress.addressTypeID = 1
                        // In this branch a null postcode leaves the field unset rather than empty,
                        // and a null locality is copied through as null.
                        if (address[0].postalCode != null) {
                            userAddress.postcode = address[0].postalCode
                        }

                        userAddress.address1 =
                            address[0].getAddressLine(0)
                        userAddress.address2 = ""

                        if (address[0].locality == "") {
                            userAddress.city = ""
                        } else {
                            userAddress.city = address[0].locality
                        }

                        userAddress.state = "South Africa"

                        if (address[0].subLocality.isNullOrEmpty()) {
                            userAddress.suburb = ""
                        } else {
                            userAddress.suburb = address[0].subLocality
                        }

                        userAddress.country = address[0].countryName
                        userAddress.latitude = address[0].latitude.toString()
                        userAddress.longitude = address[0].longitude.toString()

                        PrefUtils.setDefaultAddress(this, userAddress)
                        val userAddresses = ArrayList(
                            listOf(userAddress)
                        )
                        SharedPrefManager.setCustomerAddresses(context, userAddresses)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                // Shown after the fallback path even when a stored point was found and the field
                // was filled.
                Functions.showToast(
                    context,
                    getString(R.string.unable_to_find_location),
                    0
                )
            }

        } else {
            // Without a connection, neither the fix nor the stored point is used, and the
            // coordinates keep their previous values.
            Functions.showToast(
                context,
                getString(R.string.internet_connection),
                0
            )
        }
    }

}

/*
 * Lets the user choose a delivery address. It can come from the saved addresses the server
 * returns, from a Google Places autocomplete pick, or from a GPS fix that Geocoder turns into an
 * address. A place pick or GPS fix fills the detail form and stores a provisional default address
 * in PrefUtils. Tapping save then calls getNearestMall, which stores mall data and, while
 * isAddOrEditAddress is set, calls saveAddress; saveAddress reads the stored default back,
 * overlays the form fields and posts it, and getUserAddresses then reloads the list. Checking a
 * listed address runs getNearestMall with that address, which leads to markAddressAsDefault and
 * then getClosedStoreMessage. The screen can only be left once PrefUtils holds a non-empty address
 * string and a mall with stores.
 */
package za.co.alletro.dash.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_add_address.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.alletro.dash.R
import za.co.alletro.dash.adapters.AddressesAdapter
import za.co.alletro.dash.adapters.GetAddressesTypeEditAdapter
import za.co.alletro.dash.adapters.PlacesAdapter
import za.co.alletro.dash.custom.CheckGpsDialog
import za.co.alletro.dash.custom.CustomToast
import za.co.alletro.dash.custom.PermissionDeniedDialog
import za.co.alletro.dash.fragments.BottomAlertFragment
import za.co.alletro.dash.helper.FireBaseAnalytics
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.helper.SharedPrefManager
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.requestModels.profile.MarkAddressAsDefaultRequest
import za.co.alletro.dash.model.requestModels.profile.RemoveAddressRequest
import za.co.alletro.dash.model.responseModels.GetAddressesResponse
import za.co.alletro.dash.model.responseModels.MallResponse
import za.co.alletro.dash.model.responseModels.MessageStatusResponse
import za.co.alletro.dash.model.responseModels.checkout.AddressType
import za.co.alletro.dash.model.responseModels.checkout.GetAddressesTypeResponse
import za.co.alletro.dash.model.responseModels.nearestMall.NearestMallResponse
import za.co.alletro.dash.model.responseModels.profile.UserAddress
import za.co.alletro.dash.model.responseModels.sanity.SanityResponse
import za.rallevan.GetCurrentLocation
import za.rallevan.interfaces.DialogClickListener
import za.rallevan.interfaces.GpsOnListener

/**
 * The screen receives location results through the GpsOnListener callbacks (gpsStatus,
 * gpsPermissionDenied, gpsLocationFetched). It receives row actions from AddressesAdapter through
 * onCheckedAddress, onEditAddress and onDeleteAddress.
 */
class AddAddressActivity : BaseActivity(), GpsOnListener, AddressesAdapter.UserAddressListener {
    /**
     * Only gpsLocationFetched assigns this field, so it stays null until the first non-null GPS
     * fix arrives. The place-pick flow builds its own local Geocoder and leaves this field
     * untouched.
     */
    private var geocoder: Geocoder? = null
    private var addressesAdapter: AddressesAdapter? = null
    /**
     * When true, a successful getNearestMall response goes on to call saveAddress. The save tap
     * and onEditAddress set it, and every getUserAddresses response clears it, so reloading the
     * list afterwards cannot save a second time.
     */
    private var isAddOrEditAddress = false
    /**
     * Set to true once Places returns details for a picked suggestion.
     */
    var isAutoCompleteLocation: Boolean = false
    /**
     * Coordinates that the save tap passes to getNearestMall. Both start at 0.0, are set by a
     * place pick or a GPS fix, and are reset to 0.0 whenever the search field is tapped. A save
     * made before any pick therefore queries the nearest mall for 0.0, 0.0.
     */
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    /**
     * The saved address whose values the form shows after onEditAddress. updateAddress writes the
     * form values back into it, and getAddressType reads its type and building.
     */
    private var selectedAddressForEdit: UserAddress? = null
    lateinit var placesAdapter: PlacesAdapter
    lateinit var placesClient: PlacesClient
    /**
     * Groups the autocomplete queries and the following fetchPlace into one Places session.
     * PlacesAdapter receives the token that exists when initViews runs. This field is replaced
     * each time the search box is tapped, and fetchPlace reads whatever token the field holds at
     * that moment.
     */
    private var sessionToken: AutocompleteSessionToken? = null
    var getCurrentLocation: GetCurrentLocation? = null
    /**
     * Text pieces of a LatLng string. For example, LatLng(-26.1, 28.0) prints as "lat/lng:
     * (-26.1,28.0)"; dropping the brackets and splitting on ":" gives ["lat/lng", " -26.1,28.0"],
     * and index 1 is the "lat,lng" pair.
     */
    var splitLatlong: List<String> = ArrayList<String>()
    var latLng: LatLng = LatLng(0.0, 0.0)
    /**
     * The result of the most recent reverse-geocode lookup, holding at most one entry because each
     * call asks for 1 result. The place flow and the GPS flow both read and overwrite it, so a
     * failed lookup leaves the earlier entry in place.
     */
    var address: List<Address> = ArrayList<Address>()
    /**
     * saveAddress writes this type name into the stored default address, using "Home" if the value
     * is null.
     */
    var addressType: String? = "Home"
    /**
     * The address types from the last successful getAddressType reply. The type grid adapter is
     * built from this list.
     */
    var getAddressesTypeList: MutableList<AddressType>? = null
    /**
     * The ID of this type becomes addressTypeID on save or update. onEditAddress clears it, so an
     * edit keeps the address's own type until another type is chosen.
     */
    var selectedAddressType: AddressType? = null
    /**
     * The layout must be set before initViews and initClickListeners run, because both reach views
     * through the synthetic accessors of activity_add_address.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_address)

        initViews()
        initClickListeners()
    }

    /**
     * Builds the Places client and the autocomplete adapter, wires the search box, and sets up the
     * saved-address list. When online, it shows progress and requests the saved addresses; the
     * getUserAddresses callbacks close that progress.
     */
    private fun initViews() {
        this.sessionToken = AutocompleteSessionToken.newInstance()
        this.placesClient = Places.createClient(this)
        if (sessionToken != null) {
            // placesAdapter is lateinit. It must be assigned here before the text watcher or the
            // suggestion click reads it, or those would throw
            // UninitializedPropertyAccessException.
            this.placesAdapter = PlacesAdapter(
                this,
                this.sessionToken!!,
                android.R.layout.simple_list_item_1,
                this.placesClient
            )
        }

        AutocompleteSessionToken.newInstance()
        edtAddAddress.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            // Attaches the Places adapter to the search box after every edit, so typed text is
            // answered with Places suggestions.
            override fun afterTextChanged(p0: Editable?) {
                edtAddAddress.setAdapter(placesAdapter)
            }
        })
        // The adapter reports row taps to this activity through setAddressListener, which routes
        // them to onCheckedAddress, onEditAddress and onDeleteAddress.
        rvAddresses?.layoutManager = LinearLayoutManager(this)
        addressesAdapter = AddressesAdapter(this)
        addressesAdapter!!.setAddressListener(this)
        rvAddresses?.adapter = addressesAdapter
        // When offline, the list stays empty and no request is retried; the user only gets a
        // toast.
        if (Functions.isConnected(this)) {
            if (!isFinishing) {
                showProgress()
                getUserAddresses()
            }
        } else {
            Functions.showToast(
                this,
                getString(R.string.internet_connection),
                0
            )
        }
    }

    /**
     * Going back only works once a non-empty address string and a mall with a non-null store list
     * are stored. It then opens the dashboard with "Address" and finishes. Otherwise the user gets
     * a toast and stays here, because super.onBackPressed is never called.
     */
    override fun onBackPressed() {
        if (PrefUtils.getADDRESS(this) != "" && PrefUtils.getMall(this)?.stores != null) {
            DashboardActivity.startActivity(this, "Address")
            finish()
            return
        }
        Functions.showToast(this, "PLEASE INSERT ADDRESS", 0)
    }

    /**
     * Wires every button on the screen. The exit button and the continue-shopping button repeat
     * the same leave check as onBackPressed.
     */
    private fun initClickListeners() {
        exitAddressActivity?.setOnClickListener {
            if (PrefUtils.getADDRESS(this) != "" && PrefUtils.getMall(this)?.stores != null) {
                DashboardActivity.startActivity(this, "Address")
                finish()
                return@setOnClickListener
            }
            Functions.showToast(this, "PLEASE INSERT ADDRESS", 0)
        }

        // The label text chooses the path. editAddress sets the label to update_address, which
        // routes the tap to updateAddress. A place pick sets it to save_address, which routes the
        // tap to getNearestMall, and that in turn saves the address.
        llSaveAddress_loc?.setOnClickListener {
            if (PrefUtils.isUserLoggedIn(this)) {
                showProgress()

                // The flag must be set before getNearestMall is called, because that method's
                // success callback reads it to decide whether to call saveAddress.
                isAddOrEditAddress = true
                if (txtAddAddressLabel?.text == getString(R.string.update_address)) {
                    updateAddress()
                    llAddAddress?.visibility = View.VISIBLE
                } else {
                    // No userAddress is passed, so the nearest-mall reply stores mall data and
                    // saves the address. It does not mark any address as default.
                    getNearestMall(latitude, longitude, null, false)
                }
                llRvAddresses?.visibility = View.VISIBLE
                txtContinueShopping?.visibility = View.VISIBLE
                llUseCurrentLocation?.visibility = View.VISIBLE
                txtAddressHeading?.text = getString(R.string.my_addresses)
            } else {
                llDetailsAddress_loc.visibility = View.GONE
                PrefUtils.setADDRESS(this, "")
                DashboardActivity.startActivity(this, "Address")
                finish()
            }

        }
        // Tapping the search box starts a fresh search: it clears the text, resets the coordinates
        // to 0.0 and starts a new Places session token.
        edtAddAddress?.setOnClickListener {
            edtAddAddress.text.clear()
            latitude = 0.0
            longitude = 0.0
            sessionToken = AutocompleteSessionToken.newInstance()
        }
        txtContinueShopping?.setOnClickListener {
            if (PrefUtils.getADDRESS(this) != "" && PrefUtils.getMall(this)?.stores != null) {
                DashboardActivity.startActivity(this, "Address")
                finish()
                return@setOnClickListener
            }
            Functions.showToast(this, "PLEASE INSERT ADDRESS", 0)
        }

        // GetCurrentLocation reports back through gpsStatus, gpsPermissionDenied and
        // gpsLocationFetched. The progress indicator closes after 5000 ms whether or not a fix has
        // arrived by then.
        llUseCurrentLocation?.setOnClickListener {
            getCurrentLocation = GetCurrentLocation(this)
            getCurrentLocation!!.getContinuousLocation(false)
            getCurrentLocation!!.getCurrentLocation()
            showProgress()
            Handler(Looper.getMainLooper()).postDelayed(Runnable {
                closeProgress()
            }, 5000)

        }
        // Picking a suggestion hides the keyboard and the list controls, then asks Places for the
        // chosen place's details to fill the form.
        edtAddAddress?.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                val view: View? = this.currentFocus
                if (view != null) {
                    val imm: InputMethodManager? =
                        getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(view.windowToken, 0)
                }

                llRvAddresses?.visibility = View.GONE
                llSaveAddress_loc?.visibility = View.GONE
                txtContinueShopping?.visibility = View.GONE
                llUseCurrentLocation?.visibility = View.GONE
                llAddressFields?.visibility = View.GONE
                txtAddressHeading?.text = "Add address"

                // A row with no prediction gives an empty place ID, and fetchPlace then reports
                // the error to the failure listener.
                val placeId: String = placesAdapter.getItem(position)?.placeId ?: ""
                // These are exactly the fields the success listener reads: the name, the address
                // components and the coordinates.
                val placeFields: List<Place.Field> = listOf(
                    Place.Field.ID,
                    Place.Field.NAME,
                    Place.Field.ADDRESS,
                    Place.Field.ADDRESS_COMPONENTS,
                    Place.Field.LAT_LNG
                )

                // Passing the session token links this details fetch to the autocomplete queries
                // made before it in the same session.
                val request = FetchPlaceRequest.builder(placeId, placeFields)
                    .setSessionToken(this.sessionToken)
                    .build()

                placesClient.fetchPlace(request)
                    .addOnSuccessListener { response: FetchPlaceResponse ->
                        // Place details
                        Log.d(
                            "AddAddressActivity",
                            "AutocompleteSessionToken: " + request.sessionToken
                        )
                        val place = response.place
                        isAutoCompleteLocation = true
                        // The string is split the same way as in gpsLocationFetched, but this flow
                        // does not store the result.
                        val latLng: String? = place.latLng.toString()
                        splitLatlong = latLng!!.replace("(", "").replace(")", "")
                            .split(":")
                        // This local Geocoder shadows the field of the same name, so the field
                        // keeps its previous value.
                        val geocoder = Geocoder(this, Locale.getDefault())
                        // Reverse geocoding needs the network. Offline, or when the lookup fails,
                        // address keeps whatever an earlier lookup left in it.
                        if (Functions.isConnected(this)) {
                            try {
                                address = geocoder.getFromLocation(
                                    place.latLng!!.latitude,
                                    place.latLng!!.longitude,
                                    1
                                )
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        } else {
                            Functions.showToast(
                                this,
                                getString(R.string.internet_connection),
                                0
                            )
                        }

                        // Any exception thrown while filling the form is only logged, which can
                        // leave the form partly filled.
                        try {
                            if (address.isNotEmpty()) {
                                // The Places address components, in the order Places returns them.
                                // The branches below pick elements from this list by position.
                                val addressElements = place.addressComponents?.asList()
                                val newAddress = UserAddress()
                                // A picked place starts as the default address, with type "House"
                                // and type ID 1. saveAddress later replaces the type from the
                                // form.
                                newAddress.IsDefault = "1"
                                newAddress.addressType = "House"
                                newAddress.addressTypeID = 1
                                if (address[0].postalCode != null) {
                                    newAddress.postcode = address[0].postalCode
                                } else {
                                    newAddress.postcode = ""
                                }
                                // Both branches set address1 from component 1. They differ only in
                                // the name field, which shows the place name when it is not blank,
                                // or else the geocoder's subThoroughfare and thoroughfare joined
                                // by a space.
                                if (place.name != null && place.name!!.isNotBlank()) {
                                    if (addressElements != null && !addressElements.isEmpty()) {
                                        newAddress.address1 = addressElements[1].name
                                    }
                                    edtAddressName?.setText(place.name)
                                } else {
                                    if (addressElements != null && !addressElements.isEmpty()) {
                                        newAddress.address1 = addressElements[1].name
                                    }
                                    edtAddressName?.setText(
                                        address[0].subThoroughfare
                                                + " " + (address[0].thoroughfare)
                                    )
                                }
                                newAddress.address2 = ""
                                txtAddAddressLabel?.text = getString(R.string.save_address)
                                // Only an empty locality becomes ""; a null locality is copied
                                // over unchanged.
                                if (address[0].locality == "") {
                                    newAddress.city = ""
                                } else {
                                    newAddress.city = address[0].locality
                                }
                                // The geocoder's subLocality is preferred for the suburb.
                                // Otherwise the count of components decides: with exactly 7
                                // components, component 1 is the suburb and the street number is
                                // blank; with any other count, for example 8, component 2 is the
                                // suburb and component 1 goes into the street number field.
                                if (address[0].subLocality != null) {
                                    newAddress.suburb = address[0].subLocality
                                    edtSuburb?.setText(address[0].subLocality)
                                } else {
                                    if (addressElements != null && !addressElements.isEmpty()) {
                                        if (addressElements.size == 7) {
                                            newAddress.suburb = addressElements[1].name
                                            edtSuburb?.setText(addressElements[1].name)
                                            edtStreetNumber?.setText("")
                                        } else {
                                            newAddress.suburb = addressElements[2].name
                                            edtSuburb?.setText(addressElements[2].name)
                                            edtStreetNumber?.setText(addressElements[1].name)
                                        }
                                    } else {
                                        newAddress.suburb = ""
                                        edtSuburb?.setText("")
                                        edtStreetNumber?.setText("")
                                    }
                                }
                                // Exactly 7 components is treated as a place with no street
                                // number: the street name shows the place name and stays editable.
                                // Any other count puts component 0 in the street number and
                                // component 1 in the street name, and locks the street name field.
                                if (addressElements != null && !addressElements.isEmpty()) {
                                    if (addressElements.size == 7) {
                                        edtStreetNumber?.setText("")
                                        edtStreetName?.setText(place.name)
                                        edtStreetName?.isEnabled = true
                                        edtStreetName?.setTextColor(Color.GRAY)
                                    } else {
                                        edtStreetNumber?.setText(addressElements[0].name)
                                        edtStreetName?.setText(addressElements[1].name)
                                        edtStreetName?.isEnabled = false
                                        edtStreetName?.setTextColor(Color.GRAY)
                                    }
                                } else {
                                    edtStreetNumber?.setText("")
                                    edtStreetName?.setText("")
                                }

                                // The country, province and coordinates come from the geocoder's
                                // result, not from place.latLng, so the saved coordinates are the
                                // geocoded ones.
                                newAddress.country = address[0].countryName
                                newAddress.state = address[0].adminArea
                                newAddress.latitude = address[0].latitude.toString()
                                newAddress.longitude = address[0].longitude.toString()
                                edtAddress_loc?.setText(address[0].getAddressLine(0))
                                edtProvince?.setText(address[0].adminArea)
                                edtProvince?.isEnabled = false
                                edtProvince?.setTextColor(Color.GRAY)
                                edtPostalCode?.setText(address[0].postalCode)
                                llDetailsAddress_loc.visibility = View.VISIBLE
                                // Loads the type grid for a new address. isEdit is false and, with
                                // no address being edited, type 1 is preselected.
                                getAddressType(false)
                                // Stores the partly built address as the default. saveAddress
                                // later reads it back and overlays the form values, so this must
                                // happen before the save tap. The customer address list is
                                // replaced by this single address.
                                PrefUtils.setDefaultAddress(this, newAddress)
                                val addresses: MutableList<UserAddress> = ArrayList<UserAddress>()
                                addresses.add(newAddress)
                                SharedPrefManager.setCustomerAddresses(this, addresses)
                                // These become the coordinates that the next save tap sends to
                                // getNearestMall.
                                this.latitude = address[0].latitude
                                this.longitude = address[0].longitude
                                this.latLng = LatLng(
                                    address[0].latitude,
                                    address[0].longitude
                                )
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }.addOnFailureListener { exception: Exception ->
                        if (exception is ApiException) {
                            val statusCode = exception.statusCode
                            Log.e(
                                "PLACE_NO_FOUND",
                                "Place not found: " + exception.message + " code: " + statusCode
                            )
                        }
                    }
            }
    }

    /**
     * Fetches the address types and fills a four-column grid. A null body gives a generic toast,
     * and a body with a null status opens an alert dialog. HTTP 200 with non-empty details fills
     * the grid, HTTP 201 or 403 ends the session, and any other code shows the body's message.
     */
    private fun getAddressType(isEdit: Boolean) {
        if (Functions.isConnected(this)) {
            RetroFitService.getService().getAddressesType()
                .enqueue(object : Callback<GetAddressesTypeResponse> {
                    override fun onResponse(
                        call: Call<GetAddressesTypeResponse>,
                        response: Response<GetAddressesTypeResponse>
                    ) {
                        if (response.body() != null) {
                            if (response.body()?.status != null) {
                                if (response.code().toString() == "200" &&
                                    response.body()?.details != null &&
                                    !response.body()!!.details!!.isEmpty()
                                ) {
                                    getAddressesTypeList =
                                        response.body()!!.details as MutableList<AddressType>
                                    // For an address being edited, any type other than "House"
                                    // shows an extra field labelled "<type> Details *", prefilled
                                    // with the address's building.
                                    if (selectedAddressForEdit != null) {
                                        if (selectedAddressForEdit!!.addressType != "House") {
                                            llAddressTypeName.visibility = View.VISIBLE
                                            txtAddressTypeName.text =
                                                selectedAddressForEdit!!.addressType + " Details *"
                                            edtAddressTypeName?.setText(selectedAddressForEdit!!.building)
                                        } else {
                                            llAddressTypeName.visibility = View.GONE
                                        }
                                    }
                                    // Preselects the edited address's type ID, or 1 when no
                                    // address is being edited.
                                    val addressTypeID = selectedAddressForEdit?.addressTypeID
                                    rvAddressesTypeAddAddress?.layoutManager =
                                        (GridLayoutManager(this@AddAddressActivity, 4))
                                    // Adds a GridSpacingItemDecoration of 2 dp with 4 spans to
                                    // match the grid's four columns.
                                    rvAddressesTypeAddAddress?.addItemDecoration(
                                        BaseActivity.GridSpacingItemDecoration(
                                            4,
                                            dpToPxConverter(2),
                                            true
                                        )
                                    )

                                    // The grid adapter receives the edit flag, the list, the
                                    // preselected ID and an AddressTypeItemClick bound to this
                                    // activity.
                                    if (getAddressesTypeList != null) {
                                        rvAddressesTypeAddAddress.adapter =
                                            GetAddressesTypeEditAdapter(
                                                this@AddAddressActivity, isEdit,
                                                getAddressesTypeList!!,
                                                addressTypeID ?: 1,
                                                AddressTypeItemClick(this@AddAddressActivity)
                                            )
                                    }

                                } else {
                                    if (response.code()
                                            .toString() == "201" || response.code().toString() == "403"
                                    ) {
                                        expiredSessionResponse()
                                    } else {
                                        Functions.showToast(
                                            this@AddAddressActivity,
                                            response.body()!!.message,
                                            3
                                        )
                                    }
                                }
                            } else {
                                if (!isFinishing) {
                                    Functions.openAlertDialog(this@AddAddressActivity)
                                }
                            }
                        } else {
                            Functions.showToast(
                                this@AddAddressActivity,
                                getString(R.string.something_went_wrong),
                                3
                            )
                        }

                    }

                    // A network failure is only logged; the grid stays as it was.
                    override fun onFailure(call: Call<GetAddressesTypeResponse>, t: Throwable) {
                        Log.e("getAddressesType", "" + t.printStackTrace())
                    }


                })
        } else {
            Functions.showToast(
                this@AddAddressActivity,
                getString(R.string.internet_connection),
                0
            )
        }
    }

    /**
     * Reads the provisional default address from PrefUtils. While adding or editing, it overwrites
     * the type, building, street number, postcode and street name with the form values, then posts
     * the address. A blank postcode stops the request, and a missing default address sends
     * nothing.
     */
    private fun saveAddress() {
        val userAddress = PrefUtils.getDefaultAddress(this)
        if (isAddOrEditAddress && userAddress != null) {
            userAddress.addressType = addressType ?: "Home"
            userAddress.addressTypeID = selectedAddressType?.ID ?: 1
            userAddress.building = edtAddressTypeName?.text.toString()
            userAddress.streetNumber = edtStreetNumber?.text.toString()
            userAddress.postcode = edtPostalCode?.text.toString()
            userAddress.address1 = edtStreetName?.text.toString()
        }
        // The postcode is checked after the form value has been copied in, so a postcode the user
        // typed counts.
        if (userAddress != null && userAddress.postcode.isBlank()) {
            CustomToast.makeText(
                this,
                "Please insert postal code",
                2
            ).show()
            return
        }
        if (userAddress != null) {
            // The mall ID is read from getMallID at this moment, and the suburb is always taken
            // from the form field.
            userAddress.mallID = getMallID().toString()
            userAddress.suburb = edtSuburb.text.toString()
            RetroFitService.getService()
                .addAddress(PrefUtils.getSESSION(this), userAddress)
                .enqueue(object : Callback<MessageStatusResponse> {
                    override fun onResponse(
                        call: Call<MessageStatusResponse>,
                        response: Response<MessageStatusResponse>
                    ) {
                        // On HTTP 200 with status "200", it shows the message, reloads the list,
                        // hides the form and clears the type field. A 404 shows the body's
                        // message. A 201 or 403 logs the user out, clears the cart ID and the
                        // address, and opens sign-in. Any other code shows the response message.
                        closeProgress()
                        if (response.body() != null) {
                            if (response.code().toString() == "200") {
                                    if (response.body()?.status == "200") {
                                        Functions.showToast(
                                            this@AddAddressActivity,
                                            response.body()!!.message,
                                            1
                                        )
                                        getUserAddresses()
                                        llDetailsAddress_loc.visibility = View.GONE
                                        llAddressTypeName?.visibility = View.GONE
                                        edtAddressTypeName?.setText("")
                                    } else {
                                        Functions.showToast(
                                            this@AddAddressActivity,
                                            response.body()!!.message,
                                            3
                                        )
                                    }
                            } else if (response.code().toString() == "404") {
                                Functions.showToast(
                                    this@AddAddressActivity,
                                    response.body()!!.message,
                                    0, CustomToast.LENGTH_LONG
                                )
                            } else if (response.code()
                                    .toString() == "201" || response.code().toString() == "403"
                            ) {
                                Functions.showToast(
                                    this@AddAddressActivity,
                                    getString(R.string.session_time_out),
                                    3
                                )
                                PrefUtils.setLoggedIn(this@AddAddressActivity, false)
                                PrefUtils.setCARTID(this@AddAddressActivity, "")
                                PrefUtils.setADDRESS(this@AddAddressActivity, "")
                                SignInActivity.startActivity(
                                    this@AddAddressActivity,
                                    "HomePage"
                                )
                                finish()
                            } else {
                                Functions.showToast(
                                    this@AddAddressActivity,
                                    response.message() ?: getString(R.string.something_went_wrong),
                                    3
                                )
                            }
                        } else {
                            Functions.showToast(
                                this@AddAddressActivity,
                                getString(R.string.something_went_wrong),
                                3
                            )
                        }
                    }

                    // A network failure closes the progress indicator and logs the error; the form
                    // stays open with its values.
                    override fun onFailure(call: Call<MessageStatusResponse>, t: Throwable) {
                        closeProgress()
                        Log.e("FAILED_TO_GET_ADDRESSES", t.printStackTrace().toString())
                    }
                })
        }
    }

    /**
     * Loads the saved addresses into the list. Each address flagged IsDefault "1" is stored as the
     * default and triggers a nearest-mall lookup with its coordinates. If several are flagged, the
     * last one in the list is left in PrefUtils.
     */
    private fun getUserAddresses() {
        RetroFitService.getService()
            .getAddresses(PrefUtils.getSESSION(this))
            .enqueue(object : Callback<GetAddressesResponse> {
                override fun onResponse(
                    call: Call<GetAddressesResponse>,
                    response: Response<GetAddressesResponse>
                ) {
                    closeProgress()
                    // The flag is cleared before any getNearestMall below can answer, so those
                    // lookups only refresh mall data and never call saveAddress again.
                    isAddOrEditAddress = false
                    if (response.body() != null) {
                        if (response.code().toString() == "200") {
                            if (response.body()?.status == "200" && response.body()?.details != null) {
                                val addresses = response.body()!!.details!!
                                // An empty list leaves the adapter and the search text unchanged.
                                if (!addresses.isEmpty()) {
                                    addressesAdapter!!.setAddresses(addresses)
                                    edtAddAddress.text.clear()
                                    for (address in addresses) {
                                        if (address.IsDefault == "1") {
                                            PrefUtils.setDefaultAddress(
                                                this@AddAddressActivity,
                                                address
                                            )
                                            try {
                                                if (Functions.isConnected(this@AddAddressActivity)) {
                                                    if (!isFinishing) {
                                                        showProgress()
                                                        getNearestMall(
                                                            address.latitude.toDouble(),
                                                            address.longitude.toDouble(),
                                                            null,
                                                            false
                                                        )
                                                    }
                                                } else {
                                                    Functions.showToast(
                                                        this@AddAddressActivity,
                                                        getString(R.string.internet_connection),
                                                        0
                                                    )
                                                }
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }
                                        }
                                    }
                                }
                            } else {
                                // A status other than "200", or missing details, shows a generic
                                // error.
                                Functions.showToast(
                                    this@AddAddressActivity,
                                    getString(R.string.something_went_wrong),
                                    3
                                )
                            }
                        } else if (response.code().toString() == "404") {
                            Functions.showToast(
                                this@AddAddressActivity,
                                response.body()!!.message,
                                0, CustomToast.LENGTH_LONG
                            )
                        } else if (response.code()
                                .toString() == "201" || response.code().toString() == "403"
                        ) {
                            Functions.showToast(
                                this@AddAddressActivity,
                                getString(R.string.session_time_out),
                                3
                            )
                            PrefUtils.setLoggedIn(this@AddAddressActivity, false)
                            PrefUtils.setCARTID(this@AddAddressActivity, "")
                            PrefUtils.setADDRESS(this@AddAddressActivity, "")
                            SignInActivity.startActivity(
                                this@AddAddressActivity,
                                "HomePage"
                            )
                            finish()
                        } else {
                            Functions.showToast(
                                this@AddAddressActivity,
                                response.message() ?: getString(R.string.something_went_wrong),
                                3
                            )
                        }
                    } else {
                        Functions.showToast(
                            this@AddAddressActivity,
                            getString(R.string.something_went_wrong),
                            3
                        )
                    }
                }

                // A network failure closes the progress indicator and logs the error; the list
                // keeps its old rows.
                override fun onFailure(call: Call<GetAddressesResponse>, t: Throwable) {
                    closeProgress()
                    Log.e("FAILED_TO_GET_ADDRESSES", t.printStackTrace().toString())
                }
            })
    }

    /**
     * Removes an address by ID on the server. On success it reloads the list, and the reload also
     * refreshes the default address and the nearest mall.
     */
    private fun deleteUserAddress(addressID: String) {
        val request = RemoveAddressRequest()
        request.setAddressID(addressID)
        RetroFitService.getService()
            .removeAddress(PrefUtils.getSESSION(this), request)
            .enqueue(object : Callback<MessageStatusResponse> {
                override fun onResponse(
                    call: Call<MessageStatusResponse>,
                    response: Response<MessageStatusResponse>
                ) {
                    // The response ladder matches saveAddress: a 404 shows the body's message, and
                    // a 201 or 403 logs out and opens sign-in.
                    closeProgress()
                    if (response.body() != null) {
                        if (response.code().toString() == "200") {
                            if (response.body()?.status == "200") {
                                if (response.body()?.status == "200") {
                                    Functions.showToast(
                                        this@AddAddressActivity,
                                        response.body()!!.message,
                                        1
                                    )
                                    getUserAddresses()
                                } else {
                                    Functions.showToast(
                                        this@AddAddressActivity,
                                        response.message(),
                                        3
                                    )
                                }
                            }
                        } else if (response.code().toString() == "404") {
                            Functions.showToast(
                                this@AddAddressActivity,
                                response.body()!!.message,
                                0, CustomToast.LENGTH_LONG
                            )
                        } else if (response.code()
                                .toString() == "201" || response.code().toString() == "403"
                        ) {
                            Functions.showToast(
                                this@AddAddressActivity,
                                getString(R.string.session_time_out),
                                3
                            )
                            PrefUtils.setLoggedIn(this@AddAddressActivity, false)
                            PrefUtils.setCARTID(this@AddAddressActivity, "")
                            PrefUtils.setADDRESS(this@AddAddressActivity, "")
                            SignInActivity.startActivity(
                                this@AddAddressActivity,
                                "HomePage"
                            )
                            finish()
                        } else {
                            Functions.showToast(
                                this@AddAddressActivity,
                                response.message() ?: getString(R.string.something_went_wrong),
                                3
                            )
                        }
                    } else {
                        Functions.showToast(
                            this@AddAddressActivity,
                            getString(R.string.something_went_wrong),
                            3
                        )
                    }
                }

                override fun onFailure(call: Call<MessageStatusResponse>, t: Throwable) {
                    closeProgress()
                    Log.e("FAILED_TO_GET_ADDRESSES", t.printStackTrace().toString())
                }
            })
    }

    /**
     * Runs after getNearestMall succeeds for a checked address. On success it stores the address
     * as the default and saves a one-line display string. It then looks up closed-store notices
     * for the current mall.
     */
    private fun markAddressAsDefault(address: UserAddress) {
        val defaultAddressRequest = MarkAddressAsDefaultRequest()
        defaultAddressRequest.addressID = address.addressID.toString()
        // The mall ID is read from getMallID when the request is built.
        defaultAddressRequest.mallID = getMallID().toString()
        RetroFitService.getService()
            .setDefaultAddress(PrefUtils.getSESSION(this), defaultAddressRequest)
            .enqueue(object : Callback<MessageStatusResponse> {
                override fun onResponse(
                    call: Call<MessageStatusResponse>,
                    response: Response<MessageStatusResponse>
                ) {
                    closeProgress()
                    if (response.body() != null) {
                        if (response.code().toString() == "200") {
                            if (response.body()?.status == "200") {
                                if (response.body()?.status == "200") {
                                    Functions.showToast(
                                        this@AddAddressActivity,
                                        response.body()!!.message,
                                        1,
                                        CustomToast.LENGTH_SHORT
                                    )
                                    PrefUtils.setDefaultAddress(this@AddAddressActivity, address)
                                    // For example, street number "12", address1 "Oak St", an empty
                                    // address2, suburb "Parkview", city "Town" and postcode "2000"
                                    // give "12 Oak St , Parkview, Town, 2000". The space before
                                    // the first comma is where the empty address2 sits.
                                    var fullAddress = "" + (address.address1) + " " + (address.address2)
                                        .toString() + ", " + (address.suburb) + ", " +
                                            address.city + ", " + (address.postcode)
                                    if (address.streetNumber != null) {
                                        fullAddress =
                                            "" + (address.streetNumber) + " " + (fullAddress)
                                    }
                                    // This is the string that onBackPressed and the exit buttons
                                    // require to be non-empty.
                                    PrefUtils.setADDRESS(this@AddAddressActivity, fullAddress)
                                    getClosedStoreMessage()


                                } else {
                                    Functions.showToast(
                                        this@AddAddressActivity,
                                        response.message(),
                                        3
                                    )
                                }
                            }
                        } else if (response.code().toString() == "404") {
                            Functions.showToast(
                                this@AddAddressActivity,
                                response.body()!!.message,
                                0, CustomToast.LENGTH_LONG
                            )
                        } else if (response.code()
                                .toString() == "201" || response.code().toString() == "403"
                        ) {
                            Functions.showToast(
                                this@AddAddressActivity,
                                getString(R.string.session_time_out),
                                3
                            )
                            PrefUtils.setLoggedIn(this@AddAddressActivity, false)
                            PrefUtils.setCARTID(this@AddAddressActivity, "")
                            PrefUtils.setADDRESS(this@AddAddressActivity, "")
                            SignInActivity.startActivity(
                                this@AddAddressActivity,
                                "HomePage"
                            )
                            finish()
                        } else {
                            Functions.showToast(
                                this@AddAddressActivity,
                                response.message() ?: getString(R.string.something_went_wrong),
                                3
                            )
                        }
                    } else {
                        Functions.showToast(
                            this@AddAddressActivity,
                            getString(R.string.something_went_wrong),
                            3
                        )
                    }
                }

                override fun onFailure(call: Call<MessageStatusResponse>, t: Throwable) {
                    closeProgress()
                    Log.e("DEFAULT_ADDRESSES", t.printStackTrace().toString())
                }
            })
    }

    /**
     * Asks Sanity for every 'message' document whose startDate is on or before today and whose
     * endDate is on or after today. It shows each one that is linked to the current mall in a
     * bottom alert.
     */
    private fun getClosedStoreMessage() {
        var q = ""

        try {
            val date = Date()
            // Plain string comparison works for the date range because yyyy-MM-dd pads months and
            // days to two digits. For example, "-09-" sorts before "-10-", the same order as the
            // dates.
            val format = SimpleDateFormat("yyyy-MM-dd")
            val currentDate: String = format.format(date)
            q =
                "*[_type == 'message' && startDate <= '" + currentDate + "' && endDate >= '" + currentDate +
                        "']{_id, name, message,general,mall,mall[]->{id,name}}"

        } catch (e: Exception) {
            e.printStackTrace()
        }
        RetroFitService.getSanityService().getClosedStoreMessage(q).enqueue(
            object : Callback<SanityResponse> {
                override fun onFailure(call: Call<SanityResponse>, t: Throwable) {
                    Log.e("StoreMessage", "" + t.printStackTrace())
                }

                override fun onResponse(
                    call: Call<SanityResponse>,
                    response: Response<SanityResponse>
                ) {
                    // Each message is checked against every mall it references. Each match opens
                    // its own bottom alert, so two matching messages open two alerts.
                    if (response.body() != null) {
                        if (response.code().toString() == "200") {
                            val messages = response.body()!!.result
                            val mallID = getMallID().toString()
                            if (messages != null) {
                                for (messageData in messages) {
                                    val malls = messageData.mall
                                    if (malls != null) {
                                        for (mall in malls) {
                                            if (mall.id == mallID) {
                                                showLoginBottomAlertFragment(
                                                    messageData.name,
                                                    messageData.message
                                                )
                                            }
                                        }
                                    }
                                }
                            }

                        } else {
                            // Non-200 replies from the content service follow the same
                            // session-timeout handling as the app's own API calls.
                            if (response.code()
                                    .toString() == "201" || response.code().toString() == "403"
                            ) {
                                Functions.showToast(
                                    this@AddAddressActivity,
                                    getString(R.string.session_time_out),
                                    3
                                )
                                PrefUtils.setLoggedIn(this@AddAddressActivity, false)
                                PrefUtils.setCARTID(this@AddAddressActivity, "")
                                PrefUtils.setADDRESS(this@AddAddressActivity, "")
                                SignInActivity.startActivity(
                                    this@AddAddressActivity,
                                    "HomePage"
                                )
                                finish()
                            } else {
                                Functions.showToast(
                                    this@AddAddressActivity,
                                    response.message()
                                        ?: getString(R.string.something_went_wrong),
                                    3
                                )
                            }
                        }
                    } else {
                        Functions.showToast(
                            this@AddAddressActivity,
                            response.message() ?: getString(R.string.something_went_wrong),
                            3
                        )
                    }
                }
            })
    }

    /**
     * Posts the coordinates to the serverless nearest-mall endpoint. On success with details, it
     * fetches the full mall, stores the distance, duration, mall data and store coordinates, and
     * saves the address if isAddOrEditAddress is set. If a userAddress was passed, it then marks
     * that address as default and, when isChangeAddress is true and the cart has products,
     * explains that the cart was updated.
     */
    private fun getNearestMall(
        latitude: Double,
        longitude: Double,
        userAddress: UserAddress?,
        isChangeAddress: Boolean
    ) {
        // The request body carries only the keys "latitude" and "longitude".
        val params: MutableMap<String, Double> = HashMap()
        params["latitude"] = latitude
        params["longitude"] = longitude
        RetroFitService.getServerlessService()
            .getNearestMall(PrefUtils.getSESSION(this), params)
            .enqueue(object : Callback<NearestMallResponse> {
                override fun onResponse(
                    call: Call<NearestMallResponse>,
                    response: Response<NearestMallResponse>
                ) {
                    if (response.body() != null) {
                        if (response.code().toString() == "200") {
                            val mallResponse = response.body()?.details
                            if (mallResponse != null) {
                                // getMall closes the progress indicator in its own callback, so
                                // this branch does not close it here.
                                getMall(mallResponse.ID.toString())
                                PrefUtils.setStoreDistance(
                                    this@AddAddressActivity,
                                    response.body()!!.details!!.distance.toString()
                                )
                                PrefUtils.setStoreDuration(
                                    this@AddAddressActivity,
                                    response.body()!!.details!!.duration
                                )
                                // The mall data is stored only when the reply lists at least one
                                // store ID.
                                if (mallResponse.storeIDs != null && mallResponse.storeIDs!!.isNotEmpty()) {
                                    PrefUtils.setMallData(this@AddAddressActivity, mallResponse)
                                }
                                val latLng = LatLng(
                                    response.body()!!.details!!.latitude,
                                    response.body()!!.details!!.longitude
                                )
                                SharedPrefManager.setStoreLatLng(this@AddAddressActivity, latLng)
                                // An address being added is saved only once a nearest mall has
                                // come back with details. The save then reads getMallID() at that
                                // moment. getMall above is asynchronous, so the mall it fetches may
                                // not be stored in PrefUtils yet when saveAddress runs.
                                if (isAddOrEditAddress) saveAddress()
                            } else {
                                // Without details, getMall is never called, so the progress
                                // indicator is closed here.
                                closeProgress()
                            }
                            if (userAddress != null) {
                                // Reopens progress for the default-address request;
                                // markAddressAsDefault's callback closes it.
                                showProgress()
                                markAddressAsDefault(userAddress)
                                if (isChangeAddress) {
                                    if (!isCartEmpty()) {
                                        showLoginBottomAlertFragment(
                                            "Cart",
                                            "Please note that the products in your cart have updated based on the store stock levels"
                                        )
                                    }
                                }
                            }
                        } else if (response.code().toString() == "404") {
                            closeProgress()
                            Functions.showToast(
                                this@AddAddressActivity,
                                response.body()!!.message,
                                0, CustomToast.LENGTH_LONG
                            )
                            // When a checked address is outside every mall's area, the miss is
                            // reported to Firebase Analytics with that address.
                            if (userAddress != null) {
                                FireBaseAnalytics.notInArea(
                                    this@AddAddressActivity,
                                    userAddress,
                                    firebaseAnalytics
                                )
                            }

                        } else {
                            if (response.code()
                                    .toString() == "201" || response.code().toString() == "403"
                            ) {
                                expiredSessionResponse()
                                finish()
                            } else {
                                closeProgress()
                                Functions.showToast(
                                    this@AddAddressActivity,
                                    response.message()
                                        ?: getString(R.string.something_went_wrong),
                                    3
                                )
                            }
                        }
                    } else {
                        // Retrofit leaves body() null for non-2xx replies, so a 404 from the
                        // service is handled here with the not_in_area text.
                        closeProgress()
                        if (response.code().toString() == "404") {
                            Functions.showToast(
                                this@AddAddressActivity,
                                getString(R.string.not_in_area),
                                0, CustomToast.LENGTH_LONG
                            )
                        } else {
                            Functions.showToast(
                                this@AddAddressActivity,
                                getString(R.string.something_went_wrong),
                                3
                            )
                        }
                    }
                }

                // A network failure closes progress, logs the error and tells the user the nearest
                // store could not be found.
                override fun onFailure(call: Call<NearestMallResponse>, t: Throwable) {
                    closeProgress()
                    Log.e("Get nearest store", "" + t.printStackTrace())
                    Functions.showToast(
                        this@AddAddressActivity,
                        "Failed to get nearest store",
                        0, CustomToast.LENGTH_LONG
                    )
                }
            })
    }

    /**
     * Fetches the full mall by ID and stores it with setMall. The stored mall's stores list is
     * what the leave check tests. Every reply, failed or not, ends by closing the progress
     * indicator.
     */
    private fun getMall(mallID: String) {
        RetroFitService.getServerlessService()
            .getMall(PrefUtils.getSESSION(this), mallID)
            .enqueue(object : Callback<BaseResponse<MallResponse>> {
                override fun onResponse(
                    call: Call<BaseResponse<MallResponse>>,
                    response: Response<BaseResponse<MallResponse>>
                ) {
                    if (response.body() != null) {
                        if (response.code().toString() == "200") {
                            PrefUtils.setMall(this@AddAddressActivity, response.body()!!.details)
                        } else {
                            if (response.code()
                                    .toString() == "201" || response.code().toString() == "403"
                            ) {
                                expiredSessionResponse()
                                finish()
                            } else {
                                Functions.showToast(
                                    this@AddAddressActivity,
                                    response.message()
                                        ?: getString(R.string.something_went_wrong),
                                    3
                                )
                            }
                        }
                    } else {
                        Functions.showToast(
                            this@AddAddressActivity,
                            getString(R.string.something_went_wrong), 3
                        )
                    }
                    closeProgress()
                }

                override fun onFailure(call: Call<BaseResponse<MallResponse>>, t: Throwable) {
                    closeProgress()
                    Log.e("GET_MALL_FAILED", t.printStackTrace().toString())
                }
            })
    }

    /**
     * A missing cart, or a cart whose product list is null, counts as empty, so no cart notice is
     * shown.
     */
    private fun isCartEmpty(): Boolean {
        val cartModel = SharedPrefManager.getCartData(this)
        return cartModel?.products?.isEmpty() ?: true
    }

    /**
     * Fills the detail form from a saved address. The street name is locked only when a street
     * number is present. address2 goes into the locked address field and the province is locked.
     * The label changes to update_address, so the next save tap calls updateAddress. The type grid
     * loads in edit mode.
     */
    private fun editAddress(userAddress: UserAddress?) {
        llDetailsAddress_loc.visibility = View.VISIBLE
        edtStreetNumber?.setText(userAddress?.streetNumber)
        if (edtStreetNumber?.text.toString().isBlank()) {
            edtStreetName?.setText(userAddress?.address1)
        } else {
            edtStreetName?.setText(userAddress?.address1)
            edtStreetName?.isEnabled = false
            edtStreetName?.setTextColor(Color.GRAY)
        }
        edtAddress_loc?.setText(userAddress?.address2)
        edtAddress_loc?.isEnabled = false
        edtAddress_loc?.setTextColor(Color.GRAY)
        edtSuburb?.setText(userAddress?.suburb)
        edtProvince?.setText(userAddress?.state)
        edtProvince?.isEnabled = false
        edtProvince?.setTextColor(Color.GRAY)
        edtPostalCode?.setText(userAddress?.postcode)
        txtAddAddressLabel?.text = getString(R.string.update_address)
        getAddressType(true)
    }

    /**
     * Writes the current form values into selectedAddressForEdit and sends it as an update. On
     * success it hides the form and reloads the list. Nothing is sent while no address is selected
     * for editing.
     */
    private fun updateAddress() {
        val userAddress = selectedAddressForEdit
        if (userAddress != null) {
            userAddress.building = edtAddressTypeName?.text.toString()
            // With no type tapped, the address keeps its own type.
            userAddress.addressTypeID = selectedAddressType?.ID ?: userAddress.addressTypeID
            // Unlike a new address, an update does not look up the nearest mall first; it takes
            // whatever mall ID getMallID returns now.
            userAddress.mallID = getMallID().toString()
            userAddress.streetNumber = edtStreetNumber?.text.toString()
            userAddress.address1 = edtStreetName?.text.toString()
            userAddress.postcode = edtPostalCode?.text.toString()
            userAddress.suburb = edtSuburb?.text.toString()

            showProgress()
            RetroFitService.getService()
                .updateAddress(PrefUtils.getSESSION(this), userAddress)
                .enqueue(object : Callback<MessageStatusResponse> {
                    override fun onResponse(
                        call: Call<MessageStatusResponse>,
                        response: Response<MessageStatusResponse>
                    ) {
                        closeProgress()
                        if (response.body() != null) {
                            if (response.code().toString() == "200") {
                                if (response.body()?.status == "200") {
                                    if (response.body()?.status == "200") {
                                        Functions.showToast(
                                            this@AddAddressActivity,
                                            response.body()!!.message,
                                            1
                                        )
                                        llDetailsAddress_loc.visibility = View.GONE
                                        getUserAddresses()
                                    } else {
                                        Functions.showToast(
                                            this@AddAddressActivity,
                                            response.message(),
                                            3
                                        )
                                    }
                                }
                            } else if (response.code().toString() == "404") {
                                Functions.showToast(
                                    this@AddAddressActivity,
                                    response.body()!!.message,
                                    0, CustomToast.LENGTH_LONG
                                )
                            } else if (response.code()
                                    .toString() == "201" || response.code().toString() == "403"
                            ) {
                                expiredSessionResponse()
                                finish()
                            } else {
                                Functions.showToast(
                                    this@AddAddressActivity,
                                    response.message() ?: getString(R.string.something_went_wrong),
                                    3
                                )
                            }
                        } else {
                            Functions.showToast(
                                this@AddAddressActivity,
                                getString(R.string.something_went_wrong),
                                3
                            )
                        }
                    }

                    override fun onFailure(call: Call<MessageStatusResponse>, t: Throwable) {
                        closeProgress()
                        Log.e("FAILED_UPDATE_ADDRESSES", t.printStackTrace().toString())
                    }
                })
        }
    }

    /**
     * Called with the GPS state. When GPS is off, a dialog offers to retry: the positive button
     * asks GetCurrentLocation for a fix again, and the negative button only closes the dialog.
     */
    override fun gpsStatus(isGPSEnable: Boolean) {
        if (!isGPSEnable) {
            CheckGpsDialog(this).showDialog(object : DialogClickListener {
                override fun positiveListener(context: Activity, dialog: Dialog) {
                    dialog.dismiss()
                    getCurrentLocation!!.getCurrentLocation()
                }

                override fun negativeListener(context: Activity, dialog: Dialog) {
                    dialog.dismiss()
                }
            })
        }
    }

    /**
     * Only status 1 opens the permission-denied dialog; any other value is ignored.
     */
    override fun gpsPermissionDenied(permissionStatus: Int) {
        if (permissionStatus == 1) {
            permissionDeniedByUser()
        }
    }

    /**
     * The positive button of the permission dialog asks GetCurrentLocation for a fix again, and
     * the negative button only closes the dialog.
     */
    private fun permissionDeniedByUser() {
        PermissionDeniedDialog(this).showDialog(object : DialogClickListener {
            override fun positiveListener(context: Activity, dialog: Dialog) {
                dialog.dismiss()
                getCurrentLocation!!.getCurrentLocation()
            }

            override fun negativeListener(context: Activity, dialog: Dialog) {
                dialog.dismiss()
            }
        })
    }

    /**
     * Handles a GPS result, but only while online. A fix sets the coordinates, reverse-geocodes
     * them, fills the form and stores the result as the provisional default address, the same way
     * a place pick does. A null fix falls back to the last "lat,lng" stored by setLatLong and only
     * rebuilds the customer address list.
     */
    override fun gpsLocationFetched(location: Location?) {
        if (Functions.isConnected(this)) {
            if (location != null) {
                latitude = location.latitude
                longitude = location.longitude
                // Assigning the field here is what lets the check further down pass on this path.
                geocoder = Geocoder(this, Locale.getDefault())
                try {
                    address = geocoder!!.getFromLocation(
                        location.latitude,
                        location.longitude,
                        1
                    )
                } catch (e: InvocationTargetException) {
                    val cause = e.cause
                    cause!!.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                llRvAddresses?.visibility = View.GONE
                llSaveAddress_loc?.visibility = View.GONE
                txtContinueShopping?.visibility = View.GONE
                llUseCurrentLocation?.visibility = View.GONE
                llAddressFields?.visibility = View.GONE
                if (geocoder != null) {
                    try {
                        if (address.isNotEmpty()) {
                            txtCurrentLocation?.text = address[0].getAddressLine(0)

                            val userAddress = UserAddress()
                            userAddress.IsDefault = "1"
                            userAddress.addressType = "House"
                            userAddress.addressTypeID = 1
                            // A postal code that is null or empty is stored as "".
                            if (address[0].postalCode != null && address[0].postalCode != "") {
                                userAddress.postcode = address[0].postalCode
                            } else {
                                userAddress.postcode = ""
                            }
                            userAddress.address1 =
                                address[0].subThoroughfare + " " + address[0].thoroughfare

                            userAddress.address2 = ""
                            if (address[0].locality != null && address[0].locality != "") {
                                userAddress.city = address[0].locality
                            } else {
                                userAddress.city = ""
                            }
                            if (address[0].subLocality.isNullOrEmpty()) {
                                userAddress.suburb = ""
                            } else {
                                userAddress.suburb = address[0].subLocality
                            }
                            userAddress.country = address[0].countryName
                            userAddress.state = address[0].adminArea
                            userAddress.latitude = address[0].latitude.toString()
                            userAddress.longitude = address[0].longitude.toString()
                            edtAddressName?.setText(address[0].getAddressLine(0))
                            edtAddress_loc.setText(address[0].getAddressLine(0))
                            edtSuburb?.setText(address[0].subLocality)
                            edtProvince?.setText(address[0].adminArea)
                            edtPostalCode?.setText(address[0].postalCode)
                            llDetailsAddress_loc.visibility = View.VISIBLE
                            getAddressType(false)
                            val userAddresses = ArrayList<UserAddress>()
                            userAddresses.add(userAddress)
                            // As in the place flow, saveAddress later reads this stored default.
                            PrefUtils.setDefaultAddress(this, userAddress)
                            SharedPrefManager.setCustomerAddresses(this, userAddresses)
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                // For example, 12.5 and 30.25 print as "lat/lng: (12.5,30.25)"; the brackets are
                // stripped and the text is split on ":", so element 1 is " 12.5,30.25".
                splitLatlong = LatLng(latitude, longitude).toString().replace("(", "").replace(
                    ")",
                    ""
                ).split(
                    ":"
                )
                PrefUtils.setLatLong(this, splitLatlong[1])
            } else {
                val latLongNew = PrefUtils.getLatLong(this)
                val stringArray =
                    latLongNew.split(",")
                latitude = stringArray[0].toDouble()
                longitude = stringArray[1].toDouble()
                val geocoder = Geocoder(this, Locale.getDefault())
                try {
                    address =
                        geocoder.getFromLocation(
                            latitude,
                            longitude,
                            1
                        )
                } catch (e: InvocationTargetException) {
                    val cause = e.cause
                    cause!!.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    if (address.isNotEmpty()) {
                        txtCurrentLocation?.text = address[0].getAddressLine(0)
                        // The fallback address is stored only in the customer address list. It is
                        // not stored as the default and the form is not shown, so saveAddress
                        // would not pick it up. Its state is fixed to "South Africa", and its
                        // postcode is copied as given, even when null.
                        val userAddress = UserAddress()
                        userAddress.IsDefault = "1"
                        userAddress.addressType = "House"
                        userAddress.addressTypeID = 1
                        userAddress.postcode = address[0].postalCode
                        userAddress.address1 =
                            address[0].subThoroughfare + " " + address[0].thoroughfare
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
                        val userAddresses = ArrayList<UserAddress>()
                        userAddresses.add(userAddress)
                        SharedPrefManager.setCustomerAddresses(this, userAddresses)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                // This toast appears whenever there was no fix, even when the stored coordinates
                // were geocoded successfully.
                Functions.showToast(
                    this,
                    getString(R.string.unable_to_find_location),
                    0
                )
            }
        } else {
            Functions.showToast(
                this,
                getString(R.string.internet_connection),
                0
            )
        }
    }

    /**
     * Checking a listed address looks up the nearest mall with isChangeAddress true, so success
     * marks it as default and may show the cart notice. Coordinates that are not numeric throw
     * before any request is sent; the error is only logged.
     */
    override fun onCheckedAddress(address: UserAddress) {
        try {
            showProgress()
            getNearestMall(
                address.latitude.toDouble(),
                address.longitude.toDouble(),
                address,
                true
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Passes the row's ID straight to the server delete; there is no confirmation step in this
     * method.
     */
    override fun onDeleteAddress(addressID: String) {
        deleteUserAddress(addressID)
    }

    /**
     * Shows a bottom sheet with the given title and message. The fragment's tag is still null
     * before it is added, so it is shown without a tag.
     */
    private fun showLoginBottomAlertFragment(title: String?, message: String?) {
        val fragment = BottomAlertFragment(title, message, object : BottomAlertFragment.DismissListener {
            override fun onDismiss() {
                // Nothing to do when the alert is dismissed
            }
        })
        fragment.show(
            supportFragmentManager,
            fragment.tag
        )
    }

    /**
     * The order matters. The selection and the flag are set before editAddress loads the type
     * grid, because getAddressType reads selectedAddressForEdit for the preselected type and the
     * building field.
     */
    override fun onEditAddress(address: UserAddress) {
        selectedAddressForEdit = address
        // No type has been tapped for this address yet.
        selectedAddressType = null
        isAddOrEditAddress = true
        llAddAddress?.visibility = View.GONE
        editAddress(address)
    }

    companion object {

        /**
         * Opens this screen through Functions.fireIntent; a null activity opens nothing.
         */
        fun startActivity(activity: BaseActivity?) {
            if (activity != null) {
                val intent = Intent(activity, AddAddressActivity::class.java)
                Functions.fireIntent(activity, intent, true)
            }
        }

    }
}

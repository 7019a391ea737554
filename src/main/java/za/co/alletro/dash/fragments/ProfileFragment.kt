/*
 * Shows the user's profile screen: once the view exists it sets up Zendesk, fetches the profile
 * over Retrofit with the stored session token, and wires the menu rows to edit profile, addresses,
 * web pages, the help center and logout. All context work goes through the host activity, which
 * also owns the progress indicator that the fetch and the logout open and close. Zendesk is
 * initialized first, then given either the stored customer's identity or a guest one, and Support
 * is initialized on it. Both network calls sort responses by HTTP code: 200 updates the screen or
 * signs out, 201 and 403 go to the activity's expired-session handling, and other codes show a
 * toast.
 */
package za.co.alletro.dash.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.facebook.drawee.view.SimpleDraweeView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.alletro.dash.R
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.requestModels.profile.GetProfileRequest
import za.co.alletro.dash.model.responseModels.MessageStatusResponse
import za.co.alletro.dash.model.responseModels.profile.GetProfileResponse
import za.co.alletro.dash.model.responseModels.profile.UserProfileResponse
import za.co.alletro.dash.ui.AddAddressActivity
import za.co.alletro.dash.ui.DashboardActivity
import za.co.alletro.dash.ui.SignInActivity
import za.co.alletro.dash.ui.WebViewActivity
import za.co.alletro.dash.ui.profile.EditProfileActivity
import zendesk.core.AnonymousIdentity
import zendesk.core.Zendesk
import zendesk.support.Support
import zendesk.support.guide.HelpCenterActivity

/**
 * The fragment keeps the activity passed to its constructor (or, when the system recreates it
 * without one, the activity it is attached to), and every context-dependent call in this class
 * goes through that reference.
 */
class ProfileFragment(host: DashboardActivity? = null) : Fragment() {

    /**
     * Resolved on first use, either from the constructor host or from the attached activity cast
     * to DashboardActivity. Without a host, the first access must come after the fragment is
     * attached, and onViewCreated is the earliest use here.
     */
    val dashboardActivity: DashboardActivity by lazy { host ?: activity as DashboardActivity }

    /**
     * Holds the details of the last HTTP 200 profile response; it is written and read only inside
     * getProfile's callback.
     */
    private var userProfileResponse: UserProfileResponse? = null

    companion object {
        /**
         * Passes the activity as the host, so dashboardActivity does not depend on the fragment
         * being attached.
         */
        fun newInstance(dashboardActivity: DashboardActivity) = ProfileFragment(dashboardActivity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Zendesk is initialized before initViews, which may set the Zendesk identity and
        // initialize Support on it. Listeners come last and find their controls through the view
        // that onCreateView returned.
        initZendesk()
        initViews()
        initListeners()
    }

    private fun initZendesk() {
        // Any exception from the Zendesk init is printed and swallowed, so the rest of view setup
        // still runs.
        try {
            Zendesk.INSTANCE.init(dashboardActivity, getString(R.string.zendesk_url), getString(R.string.zendesk_app_id), getString(R.string.zendesk_client_id))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initViews() {
        // With no connection only a toast is shown: no profile is fetched and no Zendesk identity
        // is set or Support initialized.
        if (Functions.isConnected(dashboardActivity)) {
            // A finishing activity gets neither the progress indicator nor the request.
            if (!dashboardActivity.isFinishing) {
                dashboardActivity.showProgress()
                getProfile()
                initZendeskInstance()
            }
        } else Functions.showToast(dashboardActivity, getString(R.string.internet_connection), 0)
    }

    private fun initZendeskInstance() {
        if (PrefUtils.isUserLoggedIn(dashboardActivity)) {
            val customerData = PrefUtils.getCustomerData(dashboardActivity)
            // A logged-in user with no stored customer data or a blank email gets no identity, and
            // Support is not initialized. Otherwise the name identifier is first name, a space and
            // surname, read again from preferences.
            if (customerData != null && customerData.email.isNotBlank()) {
                val identity = AnonymousIdentity.Builder()
                        .withEmailIdentifier(customerData.email)
                        .withNameIdentifier(PrefUtils.getCustomerData(dashboardActivity).fname + " " + PrefUtils.getCustomerData(dashboardActivity).sname)
                        .build()
                Zendesk.INSTANCE.setIdentity(identity)
                Support.INSTANCE.init(Zendesk.INSTANCE)
            }
        } else {
            // Users who are not logged in all share the fixed "Guest" value for both email and
            // name.
            val identity = AnonymousIdentity.Builder()
                    .withEmailIdentifier("Guest")
                    .withNameIdentifier("Guest")
                    .build()
            Zendesk.INSTANCE.setIdentity(identity)
            Support.INSTANCE.init(Zendesk.INSTANCE)
        }
    }

    private fun initListeners() {
        // Each lookup is null-safe, so a missing view or id leaves that control without a listener
        // instead of failing.
        view?.findViewById<ImageView>(R.id.exitProfileView)?.setOnClickListener { dashboardActivity.onBackPressed() }
        view?.findViewById<TextView>(R.id.txtEditProfile)?.setOnClickListener { EditProfileActivity.startActivity(dashboardActivity) }
        view?.findViewById<TextView>(R.id.txtMyAddress)?.setOnClickListener { AddAddressActivity.startActivity(dashboardActivity) }
        // Web page types: 1 = FAQ, 3 = privacy policy, 2 = terms and conditions
        view?.findViewById<TextView>(R.id.txtFaq)?.setOnClickListener { WebViewActivity.startActivity(dashboardActivity, 1) }
        view?.findViewById<TextView>(R.id.txtPrivacyPolicy)?.setOnClickListener { WebViewActivity.startActivity(dashboardActivity, 3) }
        view?.findViewById<TextView>(R.id.txtTermsAndConditions)?.setOnClickListener { WebViewActivity.startActivity(dashboardActivity, 2) }
        // Opens the Zendesk help center with whatever identity and Support setup
        // initZendeskInstance managed to do.
        view?.findViewById<TextView>(R.id.txtHelp)?.setOnClickListener { HelpCenterActivity.builder().show(dashboardActivity) }
        view?.findViewById<TextView>(R.id.txtLogOut)?.setOnClickListener {
            Functions.showAlertDialogWithTwoOption(dashboardActivity, "Yes", "No", "Are you sure want to logout this application?", object : Functions.DialogOptionsSelectedListener {
                override fun onSelect(isYes: Boolean) {
                    // Only Yes proceeds; the progress shown here is closed by either logout
                    // callback.
                    if (isYes) {
                        dashboardActivity.showProgress()
                        logout()
                    }
                }
            })
        }
    }

    private fun getProfile() {
        val request = GetProfileRequest()
        // The request carries only the app version and device OS; the user is identified by the
        // session token from preferences, passed separately.
        request.appVersion = Functions.getAppVersion()
        request.deviceOS = Functions.getDeviceOS()
        // initViews has already shown progress before this call; both callbacks close it.
        dashboardActivity.showProgress()
        val service = RetroFitService.getService()
        val session = PrefUtils.getSESSION(dashboardActivity)
        service.getProfile(session, request).enqueue(object : Callback<GetProfileResponse> {

            override fun onFailure(call: Call<GetProfileResponse>, t: Throwable) {
                // A network failure only closes progress and logs, so the screen keeps its layout
                // defaults.
                dashboardActivity.closeProgress()
                t.printStackTrace()
                Log.e("GET_PROFILE", Log.getStackTraceString(t))
            }

            override fun onResponse(call: Call<GetProfileResponse>, response: Response<GetProfileResponse>) {
                // Progress is closed here and again at the end of this method, whichever branch
                // runs.
                dashboardActivity.closeProgress()
                // When the body is null (a 403, which has none, aside), the HTTP message text is
                // shown, or the generic error string if it is null.
                if (response.body() != null || response.code() == 403) {
                    // Codes are compared as strings, so 200 becomes "200". Only this branch reads
                    // the body, which the outer check guarantees is non-null for every code except
                    // 403.
                    if (response.code().toString() == "200") {
                        userProfileResponse = response.body()!!.details
                        if (userProfileResponse != null) {
                            if (userProfileResponse!!.profile != null) {
                                // Only the first profile entry supplies the name and image.
                                view?.findViewById<TextView>(R.id.txtUserName)?.text = userProfileResponse!!.profile!![0].fname
                                view?.findViewById<SimpleDraweeView>(R.id.imgUserProfile)?.setImageURI(userProfileResponse!!.profile!![0].image_url)
                                // The address line is the street number and address1 joined by a
                                // space, e.g. 12 and "Main Road" give "12 Main Road"; a null
                                // street number is left out, and no address leaves the line empty.
                                view?.findViewById<TextView>(R.id.txtProfileAddress)?.text = listOfNotNull(userProfileResponse!!.address?.streetNumber, userProfileResponse!!.address?.address1).joinToString(" ")
                            }
                        }
                        val bodyResponse = response.body()
                        // A body status of "204" inside an HTTP 200 clears the stored default
                        // address and address string and opens the add-address screen. This check
                        // runs even when details or profile are null.
                        if (bodyResponse?.status == "204") {
                            PrefUtils.setDefaultAddress(dashboardActivity, null)
                            PrefUtils.setADDRESS(dashboardActivity, "")
                            AddAddressActivity.startActivity(dashboardActivity)
                        }

                    } else if (response.code().toString() == "201" || response.code().toString() == "403") {
                        // HTTP 201 and 403 are both treated as an expired session and handed to
                        // the activity.
                        dashboardActivity.expiredSessionResponse()
                    } else {
                        // Any other code, for example 500, shows the HTTP message text.
                        Functions.showToast(dashboardActivity, response.message()
                                ?: getString(R.string.something_went_wrong), 3)
                    }
                } else {
                    Functions.showToast(dashboardActivity, response.message()
                            ?: getString(R.string.something_went_wrong), 3)
                }
                dashboardActivity.closeProgress()
            }
        })
    }


    /**
     * Sends the stored session token to the logout endpoint; local state is cleared only on an
     * HTTP 200 response.
     */
    fun logout() {
        val service = RetroFitService.getService()
        val session = PrefUtils.getSESSION(dashboardActivity)
        service.logoutUser(session).enqueue(object : Callback<MessageStatusResponse?> {
            override fun onFailure(call: Call<MessageStatusResponse?>, t: Throwable) {
                dashboardActivity.closeProgress()
                // On a network failure the stored session and login flag are left as they were, so
                // the user stays signed in.
                Log.e("LOGOUT", "Failed to logout")            }

            override fun onResponse(call: Call<MessageStatusResponse?>, response: Response<MessageStatusResponse?>) {
                dashboardActivity.closeProgress()
                if (response.body() != null || response.code() == 403) {
                    if (response.code().toString() == "200") {
                        // The server message is shown only when the body status is also "200", but
                        // the local sign-out below runs for any body status.
                        if (response.body()!!.status == "200")
                            Functions.showToast(dashboardActivity, response.body()!!.message, 1)
                        // Clears the login flag, session, cart id, address, cart count and default
                        // address. It then opens sign-in with "Profile" and finishes the
                        // dashboard, so pressing back cannot return to it.
                        PrefUtils.setLoggedIn(dashboardActivity, false)
                        PrefUtils.setSESSION(dashboardActivity, "")
                        PrefUtils.setCARTID(dashboardActivity, "")
                        PrefUtils.setADDRESS(dashboardActivity, "")
                        PrefUtils.setCartItem(dashboardActivity, 0)
                        PrefUtils.setDefaultAddress(dashboardActivity, null)
                        SignInActivity.startActivity(dashboardActivity, "Profile")
                        dashboardActivity.finish()

                    } else if (response.code().toString() == "201" || response.code().toString() == "403") {
                        // Expired-session handling here matches getProfile: HTTP 201 or 403.
                        dashboardActivity.expiredSessionResponse()
                    } else {
                        Functions.showToast(dashboardActivity, response.message()
                                ?: getString(R.string.something_went_wrong), 3)
                    }
                } else {
                    Functions.showToast(dashboardActivity, response.message()
                            ?: getString(R.string.something_went_wrong), 3)
                }
            }
        })
    }

}

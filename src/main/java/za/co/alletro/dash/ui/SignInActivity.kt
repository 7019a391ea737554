/*
 * Runs the sign-in screen, which offers two routes: email and password, or a Google account. Both
 * routes build a login request from the form or the Google account, device details, the FCM token
 * and, when one is saved, the default address, then send it through RetroFitService. A callback
 * then branches on the response's string status code. Success saves the customer and session and
 * opens AddAddressActivity; "201"/"403" resets login state and restarts this screen; "203" forces
 * an update dialog; other codes show errors. A PushBroadCastReceiver is registered in onCreate and
 * unregistered on destroy, or earlier on some success paths.
 */
package za.co.alletro.dash.ui

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.za.alletro.dash.model.requestModels.GoogleLoginReq
import co.za.alletro.dash.model.requestModels.LoginRequest
import co.za.alletro.dash.model.responseModels.BaseResponse
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.alletro.dash.R
import za.co.alletro.dash.fcm.PushBroadCastReceiver
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.responseModels.UserResponse
import za.co.alletro.dash.model.responseModels.profile.LoginResponse

/**
 * Screen that turns user credentials or a Google account into a saved session in PrefUtils and
 * then moves on to address entry.
 */
class SignInActivity : BaseActivity() {
    /**
     * Built in onCreate before the click listeners are attached, so the Google card's forced
     * unwrap can rely on it being set.
     */
    private var mGoogleSignInClient: GoogleSignInClient? = null
    /**
     * Assigned in setUpBroadCast and non-null from then on; every unregister call in this class
     * force-unwraps it.
     */
    private var pushBroadcastReceiver: PushBroadCastReceiver? = null
    /**
     * Request code for the Google sign-in intent; onActivityResult routes a result to
     * handleSignInResult only when its code matches this value.
     */
    private val requestCode = 7

    /**
     * setUpBroadCast runs before anything else can unregister the receiver. The Google client is
     * built before initClickListeners so the card's click handler finds it ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
        setUpBroadCast()
        val gso: GoogleSignInOptions =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        initClickListeners()
    }


    /**
     * Wires every control on the screen. The sign-in button holds the validation and the
     * request-building flow for the email route.
     */
    private fun initClickListeners() {
        // The back arrow does the same as the system back button: it opens AddressActivity and
        // closes this screen.
        findViewById<ImageView?>(R.id.ic_back_arrow)?.setOnClickListener {
            AddressActivity.startActivity(this)
            finish()
        }

        // Launches the Google account picker. Its result comes back through onActivityResult with
        // the matching requestCode.
        findViewById<CardView>(R.id.googleLoginCard)?.setOnClickListener {
            val signInIntent = mGoogleSignInClient!!.signInIntent
            startActivityForResult(signInIntent, requestCode)
        }

        // The branch is chosen by comparing the label with the literal "SHOW". When it matches,
        // the password is shown in plain text. Any other label switches back to the masked
        // password, and the label is then set from the hide or show string resource.
        findViewById<TextView>(R.id.txtPasswordVisibility).setOnClickListener {
            if (findViewById<TextView>(R.id.txtPasswordVisibility).text.toString() == "SHOW") {
                findViewById<EditText>(R.id.edtSignInPassword).transformationMethod =
                    HideReturnsTransformationMethod.getInstance()
                findViewById<TextView>(R.id.txtPasswordVisibility).text = getString(R.string.hide)
            } else {
                findViewById<EditText>(R.id.edtSignInPassword).transformationMethod =
                    PasswordTransformationMethod.getInstance()
                findViewById<TextView>(R.id.txtPasswordVisibility).text = getString(R.string.show)
            }
        }

        // Email sign-in. Any exception thrown while the request is being prepared lands in the
        // outer catch, which closes the progress indicator.
        findViewById<Button?>(R.id.btnSignIn)?.setOnClickListener { view ->
            try {
                // A user who is already logged in goes straight to the dashboard, and no request
                // is sent.
                if (PrefUtils.isUserLoggedIn(this)) {
                    DashboardActivity.startActivity(this, "")
                } else {
                    Functions.hideKeyPad(this, view)
                    // With no connection, only the internet toast at the else branch is shown.
                    if (Functions.isConnected(this)) {
                        // The checks run in order: empty email, then email format, then empty
                        // password. Each one returns before showProgress, so a failed check leaves
                        // no progress indicator to close.
                        if (findViewById<EditText>(R.id.edtSignInEmail).text.toString().trim()
                                .isEmpty()
                        ) {
                            Functions.showToast(
                                this,
                                getString(R.string.please_enter_email),
                                0,
                            )
                            return@setOnClickListener
                        }

                        if (!Functions.emailValidation(
                                findViewById<EditText>(R.id.edtSignInEmail).text.toString().trim()
                            )
                        ) {
                            Functions.showToast(
                                this,
                                getString(R.string.please_enter_valid_email),
                                0,
                            )
                            return@setOnClickListener
                        }

                        if (findViewById<EditText>(R.id.edtSignInPassword).text.toString().trim()
                                .isEmpty()
                        ) {
                            Functions.showToast(
                                this,
                                getString(R.string.please_enter_pass),
                                0,
                            )
                            return@setOnClickListener
                        }
                        // The progress indicator is skipped while the activity is finishing. It is
                        // closed in both methods of loginResponseCallback.
                        if (!isFinishing) {
                            showProgress()
                        }

                        // Email and password are trimmed the same way they were validated. User
                        // agent, IP and the social ids are sent blank for this route.
                        val request = LoginRequest()
                        request.email =
                            findViewById<EditText>(R.id.edtSignInEmail).text.toString().trim()
                        request.password =
                            findViewById<EditText>(R.id.edtSignInPassword).text.toString().trim()
                        request.device_os = Functions.getDeviceOS()
                        request.device_id = Functions.getDeviceId(this)
                        request.device_name = Functions.getDeviceName()
                        request.user_agent = ""
                        request.ip = ""
                        request.device_app_version = Functions.getAppVersion()
                        request.facebook_id = ""
                        request.google_id = ""
                        // The FCM token and the current session stored in prefs go with the login,
                        // so the server can tie this device and session to the account.
                        request.device_token = PrefUtils.getFCMToken(this)
                        request.session = PrefUtils.getSESSION(this)
                        /* store details*/
                        if (PrefUtils.getADDRESS(this) != "" && PrefUtils.getMall(this)?.stores != null) {
                            if (PrefUtils.getDefaultAddress(this) != null) {
                                // getDefaultAddress is called once per field. The try keeps a
                                // failure partway through from aborting the login, so any fields
                                // already copied stay set.
                                try {
                                    request.address1 = PrefUtils.getDefaultAddress(this).address1
                                    request.address2 = PrefUtils.getDefaultAddress(this).address2
                                    request.suburb = PrefUtils.getDefaultAddress(this).suburb
                                    request.city = PrefUtils.getDefaultAddress(this).city
                                    request.state = PrefUtils.getDefaultAddress(this).state
                                    request.country = PrefUtils.getDefaultAddress(this).country
                                    request.postcode = PrefUtils.getDefaultAddress(this).postcode
                                    request.lat = PrefUtils.getDefaultAddress(this).latitude
                                    request.long = PrefUtils.getDefaultAddress(this).longitude
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        } else {
                            request.address1 = ""
                            request.address2 = ""
                            request.suburb = ""
                            request.city = ""
                            request.state = ""
                            request.country = ""
                            request.postcode = ""
                            request.lat = ""
                            request.long = ""
                        }
                        // The call is asynchronous. Retrofit delivers loginResponseCallback on the
                        // main thread, so the callback can touch views and start activities.
                        RetroFitService.getService().login(request)
                            .enqueue(loginResponseCallback)
                    } else {
                        Functions.showToast(this, getString(R.string.internet_connection), 0)
                    }
                }
            } catch (e: Exception) {
                closeProgress()
                System.out.print(e.stackTrace)
            }
        }

        // Opens the password reset screen. This screen stays open underneath it.
        findViewById<TextView?>(R.id.txtForgotPassword)?.setOnClickListener {
            ForgotPasswordActivity.startActivity(this)
        }

        // Opens registration with an empty isFrom value.
        findViewById<TextView?>(R.id.txtRegisterAccount)?.setOnClickListener {
            SignUpActivity.startActivity(this, "")
        }
    }

    companion object {
        /**
         * Does nothing when activity is null. Otherwise it starts this screen with the caller's
         * isFrom tag, which the "201"/"403" branches set to "signin".
         */
        fun startActivity(activity: BaseActivity?, isFrom: String) {
            if (activity != null) {
                val intent = Intent(activity, SignInActivity::class.java)
                intent.putExtra("isFrom", isFrom)
                Functions.fireIntent(activity, intent, true)
            }
        }
    }

    /**
     * Handles the email login response. Each status case below ends the flow differently, and a
     * null body does nothing after the progress indicator closes.
     */
    private val loginResponseCallback = object : Callback<LoginResponse> {
        // A network or parsing failure only logs and closes the progress indicator. The user sees
        // no message.
        override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
            t.printStackTrace()
            Log.e("login", "" + Unit)
            closeProgress()
        }

        override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
            // The progress indicator closes first, whatever the outcome.
            closeProgress()
            if (response.body() != null) {
                if (response.body()?.status != null) {
                    // The status is compared as a string. With Kotlin's nullable equals, a missing
                    // body or status yields false rather than throwing.
                    if (response.body()?.status.equals("200") && response.body()?.details != null) {
                        // Only name, email, phone and session are copied into a UserResponse for
                        // storage. The session is also written separately to the session pref.
                        val userModel = response.body()!!.details
                        val user = UserResponse()
                        user.fname = userModel!!.fname
                        user.sname = userModel.sname
                        user.email = userModel.email
                        user.phone = userModel.phone
                        user.session = userModel.session
                        PrefUtils.setCustomerData(this@SignInActivity, user)
                        PrefUtils.setSESSION(this@SignInActivity, response.body()!!.details!!.session)
                        val userName = response.body()!!.details!!.fname + " " + response.body()!!.details!!.sname
                        Functions.showToast(this@SignInActivity, "Welcome $userName!!", 1)
                        PrefUtils.setLoggedIn(this@SignInActivity, true)
                        // A location of exactly "" unregisters the receiver and opens
                        // AddAddressActivity. A null shipping_address_data makes the comparison
                        // `null == ""` false, so it takes the else branch. That branch saves the
                        // location as the address, which can be null, when online, or only shows a
                        // toast when offline.
                        if (userModel.shipping_address_data?.current_location == "") {
                            LocalBroadcastManager.getInstance(this@SignInActivity)
                                .unregisterReceiver(pushBroadcastReceiver!!)
                            AddAddressActivity.startActivity(this@SignInActivity)

                        } else {
                            if (Functions.isConnected(this@SignInActivity)) {
                                PrefUtils.setADDRESS(
                                    this@SignInActivity,
                                    userModel.shipping_address_data?.current_location
                                )
                                AddAddressActivity.startActivity(this@SignInActivity)
                            } else {
                                Functions.showToast(
                                    this@SignInActivity,
                                    getString(R.string.internet_connection),
                                    0,
                                )
                            }
                        }
                        // Runs after all three address outcomes, so this screen closes even when
                        // the offline toast was the only result.
                        finish()
                    } else if (response.body()?.status.equals("201") || response.body()?.status.equals(
                            "403"
                        )
                    ) {
                        // "201" and "403" are treated as an expired session: logged-in and address
                        // prefs are cleared, and a fresh sign-in screen replaces this one.
                        Functions.showToast(
                            this@SignInActivity,
                            getString(R.string.session_time_out),
                            3
                        )
                        PrefUtils.setLoggedIn(this@SignInActivity, false)
                        PrefUtils.setADDRESS(this@SignInActivity, "")
                        startActivity(this@SignInActivity, "signin")
                        finish()
                    } else if (response.body()?.status.equals("203")) {
                        // "203" shows the server message in a dialog that neither back nor an
                        // outside tap can dismiss. Its only button dismisses it and calls the Play
                        // Store redirect.
                        val builder =
                            AlertDialog.Builder(this@SignInActivity)
                        builder.setMessage(response.body()!!.message)
                            .setCancelable(false)
                            .setPositiveButton("UPDATE") { dialog, _ ->
                                dialog.dismiss()
                                Functions.redirectToPlayStore(this@SignInActivity)
                            }
                        val alert11 = builder.create()
                        alert11.setCanceledOnTouchOutside(false)
                        alert11.setCancelable(false)
                        alert11.show()
                    } else if (response.body()?.status.equals("400")) {
                        // "400" shows the server's message under the email field. The field
                        // colours stay unchanged.
                        findViewById<TextView>(R.id.txtWrongEmail)?.visibility = View.VISIBLE
                        findViewById<TextView>(R.id.txtWrongEmail)?.text = response.body()!!.message
                    } else {
                        // Any other status shows the wrong-email label without new text and marks
                        // both fields with red text and a red border.
                        findViewById<TextView>(R.id.txtWrongEmail)?.visibility = View.VISIBLE
                        findViewById<EditText>(R.id.edtSignInEmail).setTextColor(
                            ContextCompat.getColor(
                                this@SignInActivity,
                                R.color.dark_red
                            )
                        )
                        findViewById<EditText>(R.id.edtSignInPassword).setTextColor(
                            ContextCompat.getColor(
                                this@SignInActivity,
                                R.color.dark_red
                            )
                        )
                        findViewById<EditText>(R.id.edtSignInEmail).setBackgroundResource(R.drawable.red_error_border)
                        findViewById<EditText>(R.id.edtSignInPassword).setBackgroundResource(R.drawable.red_error_border)
                    }
                } else {
                    // A body with no status opens the generic alert from Functions, unless the
                    // activity is finishing.
                    if (!isFinishing) {
                        Functions.openAlertDialog(this@SignInActivity)
                    }
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
            super.onActivityResult(requestCode, resultCode, data)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Turns the picked Google account into a googleLogin request. signOut runs first, so the
     * client does not stay signed in and the picker appears again next time. getResult throws
     * ApiException on a failed or cancelled pick, which lands in the catch before showProgress, so
     * no progress indicator needs closing.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount?>) {
        try {
            signOut()
            val account = completedTask.getResult(ApiException::class.java)
            if (!isFinishing) {
                showProgress()
            }
            val model = GoogleLoginReq()
            // Kotlin's toString on a nullable value gives the text "null", so a missing email,
            // name or id is sent as that word rather than blank.
            model.email = account!!.email.toString()
            model.name = account.displayName.toString()
            model.google_id = account.id.toString()
            model.device_os = Functions.getDeviceOS()
            model.device_id = Functions.getDeviceId(this)
            model.device_name = Functions.getDeviceName()
            model.user_agent = ""
            model.ip_address = ""
            // The photo URL falls back to an empty string when the account has none.
            model.image_url = account.photoUrl?.toString() ?: ""
            model.device_app_version = Functions.getAppVersion()
            model.device_token = PrefUtils.getFCMToken(this)
            // Same condition as the email route: a saved address string and a non-null store list
            // on the saved mall. Otherwise, every address field is blank.
            if (PrefUtils.getADDRESS(this) != "" && PrefUtils.getMall(this)?.stores != null) {
                model.address1 = PrefUtils.getDefaultAddress(this).address1
                model.address2 = PrefUtils.getDefaultAddress(this).address2
                model.suburb = PrefUtils.getDefaultAddress(this).suburb
                model.city = PrefUtils.getDefaultAddress(this).city
                model.state = PrefUtils.getDefaultAddress(this).state
                model.country = PrefUtils.getDefaultAddress(this).country
                model.postcode = PrefUtils.getDefaultAddress(this).postcode
                model.lat = PrefUtils.getDefaultAddress(this).latitude
                model.long = PrefUtils.getDefaultAddress(this).longitude
            } else {
                model.address1 = ""
                model.address2 = ""
                model.suburb = ""
                model.city = ""
                model.state = ""
                model.country = ""
                model.postcode = ""
                model.lat = ""
                model.long = ""
            }

            // Unlike the email route, the session goes as its own argument to googleLogin rather
            // than inside the request model.
            RetroFitService.getService().googleLogin(PrefUtils.getSESSION(this), model).enqueue(
                object : Callback<BaseResponse<UserResponse>> {
                    override fun onResponse(
                        call: Call<BaseResponse<UserResponse>>,
                        response: Response<BaseResponse<UserResponse>>,
                    ) {
                        closeProgress()
                        if (response.body() != null) {
                            if (response.body()?.status != null) {
                                // On "200", the server's UserResponse is stored whole, with its
                                // session also written to the session pref.
                                if (response.body()?.status.equals("200") && response.body()?.details != null) {
                                    val user = response.body()!!.details
                                    PrefUtils.setCustomerData(this@SignInActivity, user!!)
                                    PrefUtils.setSESSION(
                                        this@SignInActivity,
                                        response.body()!!.details!!.session
                                    )
                                    LocalBroadcastManager.getInstance(this@SignInActivity)
                                        .unregisterReceiver(pushBroadcastReceiver!!)

                                    val userName = response.body()!!.details!!.fname + " " + response.body()!!.details!!.sname
                                    Functions.showToast(this@SignInActivity, "Welcome $userName!!", 1)
                                    PrefUtils.setLoggedIn(this@SignInActivity, true)
                                    // Both branches open AddAddressActivity; the empty-location
                                    // branch also unregisters the receiver before doing so. No
                                    // address is written to prefs on this route.
                                    if (user.shipping_address_data?.current_location == "") {
                                        LocalBroadcastManager.getInstance(this@SignInActivity)
                                            .unregisterReceiver(pushBroadcastReceiver!!)
                                        AddAddressActivity.startActivity(this@SignInActivity)

                                    } else {
                                        AddAddressActivity.startActivity(this@SignInActivity)
                                    }
                                } else if (response.body()?.status.equals("201") || response.body()?.status.equals(
                                        "403"
                                    )
                                ) {
                                    // Besides the logged-in flag and the address, the cart id is
                                    // also cleared. The timeout toast comes after finish but still
                                    // shows, because toasts outlive the activity.
                                    PrefUtils.setLoggedIn(this@SignInActivity, false)
                                    PrefUtils.setADDRESS(this@SignInActivity, "")
                                    PrefUtils.setCARTID(this@SignInActivity, "")
                                    startActivity(this@SignInActivity, "signin")
                                    finish()
                                    Functions.showToast(
                                        this@SignInActivity,
                                        getString(R.string.session_time_out),
                                        3
                                    )
                                } else if (response.body()?.status.equals("203")) {
                                    // Same forced-update dialog as the email route, built from the
                                    // server message.
                                    val builder =
                                        AlertDialog.Builder(this@SignInActivity)
                                    builder.setMessage(response.body()!!.message)
                                        .setCancelable(false)
                                        .setPositiveButton("UPDATE") { dialog, _ ->
                                            dialog.dismiss()
                                            Functions.redirectToPlayStore(this@SignInActivity)
                                        }
                                    val alert11 = builder.create()
                                    alert11.setCanceledOnTouchOutside(false)
                                    alert11.setCancelable(false)
                                    alert11.show()
                                } else {
                                    // Any other status shows the server's message as a toast
                                    // rather than marking the fields.
                                    Functions.showToast(
                                        this@SignInActivity,
                                        response.body()!!.message,
                                        3
                                    )
                                }
                            } else {
                                if (!isFinishing) {
                                    Functions.openAlertDialog(this@SignInActivity)
                                }
                            }
                        } else {
                            // A missing body shows a generic error toast here, where the email
                            // route stays silent.
                            Functions.showToast(
                                this@SignInActivity,
                                getString(R.string.something_went_wrong),
                                3
                            )
                        }
                    }

                    // Transport failures close the progress indicator and log. Nothing is shown to
                    // the user.
                    override fun onFailure(
                        call: Call<BaseResponse<UserResponse>>,
                        t: Throwable,
                    ) {
                        closeProgress()
                        t.printStackTrace()
                        Log.e("googleLogin", "" + Unit)
                    }
                }
            )
        } catch (e: ApiException) {
            // Only the exception message is logged, so a cancelled Google pick leaves the screen
            // unchanged.
            Log.e("GLogin", e.message ?: "")
        }
    }

    /**
     * Signs out of the Google client. The completion listener is empty, so nothing waits on the
     * sign-out finishing.
     */
    private fun signOut() {
        mGoogleSignInClient?.signOut()?.addOnCompleteListener(this) {
        }
    }

    /**
     * Back leaves sign-in for AddressActivity rather than returning to whatever screen was below.
     */
    override fun onBackPressed() {
        AddressActivity.startActivity(this)
        finish()
    }

    /**
     * Registers the receiver with LocalBroadcastManager for the lifetime of this screen.
     * Registration gives the field its non-null value, which every later unregister call depends
     * on.
     */
    private fun setUpBroadCast() {
        pushBroadcastReceiver = PushBroadCastReceiver()
        val intentFilter = IntentFilter("")
        LocalBroadcastManager.getInstance(this).registerReceiver(
            pushBroadcastReceiver!!,
            intentFilter
        )
    }

    /**
     * Unregisters the receiver before the superclass teardown. This also runs after the success
     * paths that already unregistered it.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushBroadcastReceiver!!)
        super.onDestroy()
    }

}

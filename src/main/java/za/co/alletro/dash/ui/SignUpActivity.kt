/*
 * Registers a new account in two ways: an email form, or Google sign-in. Each path sends a request
 * to the server through Retrofit and, when it succeeds, stores the returned session and customer
 * data and then opens AddAddressActivity. On the email path, a button click checks the form,
 * builds a RegisterReq and queues it with responseCallback. On the Google path, a click launches
 * the sign-in intent; the result comes back through onActivityResult to handleSignInResult, which
 * sends a GoogleLoginReq. Both callbacks branch the same way on the body's string status: "200"
 * means success, "201" or "403" mean an expired session, "203" asks for an app update, and any
 * other status shows the server's message.
 */
package za.co.alletro.dash.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import co.za.alletro.dash.model.requestModels.GoogleLoginReq
import co.za.alletro.dash.model.requestModels.RegisterReq
import co.za.alletro.dash.model.responseModels.BaseResponse
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import kotlinx.android.synthetic.main.activity_sign_up.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.alletro.dash.R
import za.co.alletro.dash.helper.FireBaseAnalytics
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.responseModels.UserResponse

class SignUpActivity : BaseActivity() {

    /**
     * Created in onCreate; the Google card's click handler dereferences it with !!, so that click
     * only works after onCreate has run.
     */
    private var mGoogleSignInClient: GoogleSignInClient? = null
    /**
     * The same value is passed to startActivityForResult and checked in onActivityResult, so only
     * results from the Google sign-in launch reach handleSignInResult.
     */
    private val requestCode: Int = 7

    companion object {
        /**
         * Does nothing when activity is null; otherwise the "isFrom" value travels as an intent
         * extra with the same key.
         */
        fun startActivity(activity: BaseActivity?, isFrom: String) {
            activity?.let {
                val mIntent = Intent(it, SignUpActivity::class.java)
                mIntent.putExtra("isFrom", isFrom)
                Functions.fireIntent(it, mIntent, true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        // requestEmail makes the account's email available, which handleSignInResult copies into
        // GoogleLoginReq.email.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

        initClickListeners()
    }

    private fun initClickListeners(){
        ic_back_arrow?.setOnClickListener {
            onBackPressed()
        }
        signUpGoogleCard?.setOnClickListener {
            val signInIntent: Intent = mGoogleSignInClient!!.signInIntent
            startActivityForResult(signInIntent, requestCode)
        }
        // The checks run in order and stop at the first one that fails, each with its own toast.
        // For example, an empty first name together with a bad email shows only the first-name
        // message.
        btnSignUp.setOnClickListener {
            Functions.hideKeyPad(this, it)

            // Checking Internet connection
            if(!Functions.isConnected(this)){
                Functions.showToast(this, getString(R.string.internet_connection), 0)
                return@setOnClickListener
            }
            if (edtFirstName.text.toString().trim().isEmpty()) {
                Functions.showToast(this, getString(R.string.please_enter_FirstName), 0)
                return@setOnClickListener
            }

            if (edtLastName.text.toString().trim().isEmpty()) {
                Functions.showToast(this,getString(R.string.please_enter_LastName), 0)
                return@setOnClickListener
            }

            if (edtEmail.text.toString().trim().isEmpty()) {
                Functions.showToast(this,getString(R.string.please_enter_email), 0)
                return@setOnClickListener
            }

            // Runs after the emptiness check, so an empty email gets its own message rather than
            // the invalid-format one.
            if (!Functions.emailValidation(edtEmail.text.toString().trim())) {
                Functions.showToast(this,getString(R.string.please_enter_valid_email), 0)
                return@setOnClickListener
            }

            if (edtPassword.text.toString().trim().isEmpty()) {
                Functions.showToast(this,getString(R.string.please_enter_pass), 0)
                return@setOnClickListener
            }

            if (edtConfirmPassword.text.toString().trim().isEmpty()){
                Functions.showToast(this,getString(R.string.please_enter_cnf_pass), 0)
                return@setOnClickListener
            }

            // Both fields are compared after trimming, so "abc " and "abc" count as a match; the
            // trimmed value is also what gets sent as the password.
            if ((edtPassword.text.toString().trim() != edtConfirmPassword.text.toString().trim())) {
                Functions.showToast(this,getString(R.string.confirm_password_mismatch), 0)
                return@setOnClickListener
            }
            if (rbTermsAndConditions.isChecked.not()) {
                Functions.showToast(this,"Please accept terms of service", 0)
                return@setOnClickListener
            }
            // Fields the form does not collect are sent as empty strings.
            val req = RegisterReq()
            req.firstName = edtFirstName.text.toString().trim()
            req.surname = edtLastName.text.toString().trim()
            req.email = edtEmail.text.toString().trim()
            req.altEmail = ""
            req.phone = ""
            req.altPhone = ""
            req.password = edtPassword.text.toString().trim()
            req.device_os = Functions.getDeviceOS()
            req.device_id = Functions.getDeviceId(this)
            req.device_name = Functions.getDeviceName()
            req.user_agent = ""
            req.device_app_version = Functions.getAppVersion()
            req.reffrer_code = ""
            req.facebook_id = ""
            req.google_id = ""
            req.device_token = PrefUtils.getFCMToken(this)

            // The address fields are filled only when a default address is stored; otherwise they
            // keep whatever RegisterReq starts with.
            if (PrefUtils.getDefaultAddress(this) != null) {
                req.address1 = PrefUtils.getDefaultAddress(this).address1
                req.address2 = PrefUtils.getDefaultAddress(this).address2
                req.suburb = PrefUtils.getDefaultAddress(this).suburb
                req.city = PrefUtils.getDefaultAddress(this).city
                req.state = PrefUtils.getDefaultAddress(this).state
                req.country = PrefUtils.getDefaultAddress(this).country
                req.postcode = PrefUtils.getDefaultAddress(this).postcode
                req.lat = PrefUtils.getDefaultAddress(this).latitude
                req.long = PrefUtils.getDefaultAddress(this).longitude
            }
            // Each callback method calls closeProgress first, so this spinner is cleared whether
            // the call succeeds or fails.
            showProgress()
            RetroFitService.getService().register(PrefUtils.getSESSION(this),req).enqueue(responseCallback)
        }
    }

    /**
     * Built once, when the activity is constructed, and reused for every registration attempt from
     * this screen.
     */
    private val responseCallback = object : Callback<BaseResponse<UserResponse>> {
        override fun onFailure(call: Call<BaseResponse<UserResponse>>, t: Throwable) {
            closeProgress()
            t.printStackTrace()
            Log.e("createFrontCustomer", "" + Unit)
        }

        override fun onResponse(call: Call<BaseResponse<UserResponse>>, response: Response<BaseResponse<UserResponse>>) {
            closeProgress()
            if (response.body() != null) {
                // Success needs both the body's status string and the HTTP code to equal "200". If
                // the HTTP code differs, the server message is shown instead.
                if (response.body()!!.status == "200") {
                    val customerData = response.body()!!.details
                    if (response.code().toString() == "200") {
                        if (customerData != null) {
                            val data = response.body()?.details!!
                            PrefUtils.setSESSION(this@SignUpActivity, customerData.session)
                            PrefUtils.setCustomerData(this@SignUpActivity, data)
                            Functions.showToast(this@SignUpActivity, "Welcome ${customerData.fname} ${customerData.sname}!!", 1)
                            FireBaseAnalytics.signUpAnalytic(this@SignUpActivity, "Email", firebaseAnalytics)
                        }
                        // Runs whenever both codes are "200", even if details was null and nothing
                        // was stored.
                        PrefUtils.setLoggedIn(this@SignUpActivity, true)
                        AddAddressActivity.startActivity(this@SignUpActivity)
                    } else {
                        Functions.showToast(this@SignUpActivity, response.body()!!.message, 3)
                    }
                } else if (response.body()?.status.equals("201")||  response.body()?.status.equals("403") ) {
                    // A body status of "201" or "403" is treated as a session time-out. The screen
                    // sends the user to SignInActivity tagged "signup", closes itself, and then
                    // shows the time-out toast.
                    SignInActivity.startActivity(this@SignUpActivity, "signup")
                    finish()
                    Functions.showToast(this@SignUpActivity, getString(R.string.session_time_out), 3)
                } else if (response.body()?.status.equals("203")) {
                    // builder1 is the same builder, so the message and the UPDATE button end up on
                    // the dialog created below. Turning off cancel and outside touch means the
                    // user can only leave the dialog through that button, which calls
                    // Functions.redirectToPlayStore.
                    val builder = AlertDialog.Builder(this@SignUpActivity)
                    val builder1 = builder.setMessage(response.body()!!.message).setCancelable(false)
                    builder1.setPositiveButton("UPDATE") { dialog, which ->
                        dialog!!.dismiss()
                        Functions.redirectToPlayStore(this@SignUpActivity)
                    }
                    val alert = builder.create()
                    alert.setCanceledOnTouchOutside(false)
                    alert.setCancelable(false)
                    alert.show()
                } else {
                    Functions.showToast(this@SignUpActivity, response.body()!!.message, 3)
                }
            } else {
                // A null body shows the generic alert, but only while the activity is not
                // finishing, so no dialog is attached to a closing window.
                if (!isFinishing) {
                    Functions.openAlertDialog(this@SignUpActivity)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code go straight to the superclass.
        if (requestCode == this.requestCode) {
            // Failures are not checked here. getResult in handleSignInResult throws ApiException,
            // and the catch block at the end of that method logs it.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
            super.onActivityResult(requestCode, resultCode, data)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // Signing out the client does not change completedTask, which already holds the chosen
            // account, so the result can still be read afterwards.
            signOut()
            val account = completedTask.getResult(
                    ApiException::class.java
            )
            // The progress spinner appears only after getResult has returned an account; a thrown
            // ApiException skips it and the request entirely.
            if (!isFinishing) {
                showProgress()
            }

            val req = GoogleLoginReq()
            // Calling toString on a nullable value gives the text "null" rather than throwing, so
            // a missing email or id is sent as "null".
            req.email = account!!.email.toString()
            req.name = account.displayName.toString()
            req.google_id = account.id.toString()
            req.device_os = Functions.getDeviceOS()
            req.device_id = Functions.getDeviceId(this)
            req.device_name = Functions.getDeviceName()
            req.user_agent = ""
            req.ip_address = ""
            // A missing photo URL is sent as an empty string instead.
            req.image_url = account.photoUrl?.toString() ?: ""
            req.device_app_version = Functions.getAppVersion()
            req.device_token = PrefUtils.getFCMToken(this)

            // This check differs from the email path. It needs a non-empty stored ADDRESS and a
            // mall with a non-null stores list, and when either is missing, every address field is
            // sent blank.
            if(PrefUtils.getADDRESS(this) != "" && PrefUtils.getMall(this)?.stores != null)
            {
                req.address1 = PrefUtils.getDefaultAddress(this).address1
                req.address2 = PrefUtils.getDefaultAddress(this).address2
                req.suburb = PrefUtils.getDefaultAddress(this).suburb
                req.city = PrefUtils.getDefaultAddress(this).city
                req.state = PrefUtils.getDefaultAddress(this).state
                req.country = PrefUtils.getDefaultAddress(this).country
                req.postcode = PrefUtils.getDefaultAddress(this).postcode
                req.lat = PrefUtils.getDefaultAddress(this).latitude
                req.long = PrefUtils.getDefaultAddress(this).longitude
            }
            else{
                req.address1 = ""
                req.address2 = ""
                req.suburb = ""
                req.city = ""
                req.state = ""
                req.country = ""
                req.postcode = ""
                req.lat = ""
                req.long = ""
            }

            // Unlike registration, each sign-in creates a new anonymous callback, but that
            // callback handles statuses in the same order.
            RetroFitService.getService().googleLogin(PrefUtils.getSESSION(this),req).enqueue(object : Callback<BaseResponse<UserResponse>> {

                override fun onFailure(call: Call<BaseResponse<UserResponse>>, t: Throwable) {
                    closeProgress()
                    t.printStackTrace()
                    Log.e("googleLogin", "" + Unit)
                }
                
                override fun onResponse(call: Call<BaseResponse<UserResponse>>, response: Response<BaseResponse<UserResponse>>) {
                    closeProgress()
                    if (response.body() != null) {
                        // A body with a null status shows the generic alert, again only while the
                        // activity is not finishing.
                        if (response.body()?.status != null) {
                            // Success needs a non-null details object as well. A "200" response
                            // with null details falls through to the final branch and shows the
                            // server message.
                            if (response.body()?.status.equals("200") && response.body()!!.details != null) {
                                val data = response.body()!!.details!!
                                PrefUtils.setCustomerData(this@SignUpActivity,  data)
                                PrefUtils.setSESSION(this@SignUpActivity,  response.body()!!.details!!.session)
                                Functions.showToast(this@SignUpActivity, "Welcome ${response.body()!!.details!!.fname} ${response.body()!!.details!!.sname}!!", 1)
                                PrefUtils.setLoggedIn(this@SignUpActivity,  true)
                                // Both branches open AddAddressActivity, so the current_location
                                // value does not change where the user goes next.
                                if (data.shipping_address_data?.current_location == "") {
                                    AddAddressActivity.startActivity(this@SignUpActivity)
                                } else {
                                    AddAddressActivity.startActivity(this@SignUpActivity)
                                }
                            } else if (response.body()?.status.equals("201") || response.body()?.status.equals("403")) {
                                // Before redirecting, the stored logged-in flag, address and cart
                                // id are cleared. SignInActivity is opened with "signin" here,
                                // while the email path uses "signup".
                                PrefUtils.setLoggedIn(this@SignUpActivity, false)
                                PrefUtils.setADDRESS(this@SignUpActivity, "")
                                PrefUtils.setCARTID(this@SignUpActivity, "")
                                SignInActivity.startActivity(this@SignUpActivity, "signin")
                                finish()
                                Functions.showToast(this@SignUpActivity, getString(R.string.session_time_out), 3)
                            } else if (response.body()?.status.equals("203")) {
                                val builder = AlertDialog.Builder(this@SignUpActivity)
                                val builder1 = builder.setMessage(response.body()!!.message).setCancelable(false)
                                builder1.setPositiveButton("UPDATE") { dialog, which ->
                                    dialog!!.dismiss()
                                    Functions.redirectToPlayStore(this@SignUpActivity)
                                }
                                val alert = builder.create()
                                alert.setCanceledOnTouchOutside(false)
                                alert.setCancelable(false)
                                alert.show()
                            } else {
                                Functions.showToast(this@SignUpActivity, response.body()!!.message, 3)
                            }
                        } else {
                            if (!isFinishing) {
                                Functions.openAlertDialog(this@SignUpActivity)
                            }
                        }
                    } else {
                        // A null body leads to a toast here, whereas the email path opens the
                        // alert dialog.
                        Functions.showToast(this@SignUpActivity, getString(R.string.something_went_wrong), 3)
                    }
                }
            })

        } catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            Log.e("GLogin", e.message ?: "")
        }
    }

    /**
     * Nothing waits for the sign-out to finish; the completion listener is empty and
     * handleSignInResult carries on straight away.
     */
    private fun signOut() {
        mGoogleSignInClient?.signOut()
                ?.addOnCompleteListener(this
                ) { }
    }
}

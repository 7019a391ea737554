/*
 * Collects an email, a verification code and a new password, checks them on the device, and sends
 * them in one request to the service's verifyOTP call. onCreate fills the email from the
 * "userEmail" extra that the companion startActivity puts in, then initListeners wires the
 * buttons. The reset button runs its checks in order, and only if all pass does it show progress
 * and call verifyOTP. The Retrofit callback closes progress on every outcome; on success it opens
 * SignInActivity with "ResetPassword" and finishes this screen.
 */
package za.co.alletro.dash.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import kotlinx.android.synthetic.main.activity_reset_password.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.alletro.dash.R
import za.co.alletro.dash.custom.CustomToast
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.requestModels.ResetPasswordRequest
import za.co.alletro.dash.model.responseModels.MessageStatusResponse

class ResetPasswordActivity : BaseActivity() {

    /**
     * Holds the email passed in by startActivity; a missing extra becomes an empty string, so the
     * blank check in onCreate skips prefilling.
     */
    private var userEmail: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        userEmail = intent.getStringExtra("userEmail") ?: ""
        if (userEmail.isNotBlank()) {
            edtResetEmail.setText(userEmail)
        }

        initListeners()
    }

    private fun initListeners() {
        exitResetPasswordActivity?.setOnClickListener {
            onBackPressed()
            finish()
        }
        btnResetPassword?.setOnClickListener {
            // The checks run in a fixed order and stop at the first failure, so a tap shows at
            // most one toast: connection, then each empty field, then a mismatch between the two
            // passwords. Fields are trimmed first, so input of only spaces counts as empty, and
            // "abc " matches "abc".
            if (!Functions.isConnected(this)) {
                Functions.showToast(this, getString(R.string.internet_connection), 0)
                return@setOnClickListener
            } else {
                if (edtResetEmail.text.toString().trim().isEmpty()) {
                    Functions.showToast(this, getString(R.string.please_enter_email), 0)
                    return@setOnClickListener
                } else if (edtVerificationCode.text.toString().trim().isEmpty()) {
                    Functions.showToast(this, getString(R.string.please_enter_verification_code), 0)
                    return@setOnClickListener
                } else if (edtNewPassword.text.toString().trim().isEmpty()) {
                    Functions.showToast(this, getString(R.string.please_enter_pass), 0)
                    return@setOnClickListener
                } else if (edtConfirmNewPassword.text.toString().trim().isEmpty()) {
                    Functions.showToast(this, getString(R.string.please_enter_cnf_pass), 0)
                    return@setOnClickListener
                } else if (edtNewPassword.text.toString().trim() != edtConfirmNewPassword.text.toString().trim()) {
                    Functions.showToast(this, getString(R.string.confirm_password_mismatch), 0)
                    return@setOnClickListener
                } else if (Functions.isConnected(this)) {
                    // Skips the request when the activity is already finishing, so no progress is
                    // shown on a closing screen.
                    if (!isFinishing) {
                        showProgress()
                        verifyOTP()
                    }
                } else {
                    Functions.showToast(this, getString(R.string.internet_connection), 0)
                }
            }
        }
    }

    private fun verifyOTP() {
        val resetPasswordRequest = ResetPasswordRequest()
        // Values are trimmed the same way as in the checks, so the password sent is the one that
        // was compared with its confirmation.
        resetPasswordRequest.email = edtResetEmail.text.trim().toString()
        resetPasswordRequest.otp = edtVerificationCode.text.trim().toString()
        resetPasswordRequest.newPassword = edtNewPassword.text.trim().toString()

        val call: Call<MessageStatusResponse> =
            RetroFitService.getService().verifyOTP(resetPasswordRequest)
        call.enqueue(object : Callback<MessageStatusResponse> {
            override fun onResponse(
                call: Call<MessageStatusResponse>,
                response: Response<MessageStatusResponse>
            ) {
                // Progress closes before any branch, so it never stays up whatever the status is.
                closeProgress()
                val verifyResponse: MessageStatusResponse? = response.body()
                if (verifyResponse != null) {
                    // Two status levels are checked: the HTTP code and the status string inside
                    // the body. Only both equal to "200" counts as success; for example, HTTP 200
                    // with body status "400" shows the server message as an error toast.
                    if (response.code().toString() == "200") {
                        if (response.body()!!.status == "200") {
                            Functions.showToast(
                                this@ResetPasswordActivity,
                                response.body()!!.message,
                                1
                            )
                            SignInActivity.startActivity(this@ResetPasswordActivity, "ResetPassword")
                            finish()
                        } else {
                            Functions.showToast(
                                this@ResetPasswordActivity,
                                response.body()!!.message,
                                3,
                                CustomToast.LENGTH_LONG
                            )
                        }
                    } else if (response.code().toString() == "404") {
                        Functions.showToast(
                            this@ResetPasswordActivity,
                            response.body()!!.message,
                            0,
                            CustomToast.LENGTH_LONG
                        )
                    } else if (response.code().toString() == "201" || response.code().toString() == "403") {
                        // HTTP 201 or 403 is handled as an ended session: the shared
                        // expired-session handling runs and this screen closes.
                        expiredSessionResponse()
                        finish()
                    } else {
                        // Any other code shows the HTTP reason phrase, falling back to a generic
                        // string when there is none.
                        Functions.showToast(
                            this@ResetPasswordActivity,
                            response.message() ?: getString(R.string.something_went_wrong),
                            3
                        )
                    }
                } else {
                    Functions.showToast(this@ResetPasswordActivity, getString(R.string.something_went_wrong), 3)
                }
            }

            // Network or conversion failures only close progress and log; the user gets no toast.
            override fun onFailure(call: Call<MessageStatusResponse>, t: Throwable) {
                closeProgress()
                t.printStackTrace()

                Log.e("RESET_PASSWORD", Unit.toString())
            }
        })
    }

    companion object {
        /**
         * Opens this screen with the email to prefill; a null activity does nothing.
         */
        fun startActivity(activity: BaseActivity?, userEmail: String){
            activity?.let {
                val intent = Intent(activity, ResetPasswordActivity::class.java).apply {
                    putExtra("userEmail",userEmail)
                }
                Functions.fireIntent(activity, intent, true)
            }
        }
    }

}

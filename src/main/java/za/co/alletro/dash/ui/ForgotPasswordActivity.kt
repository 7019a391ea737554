/*
 * Collects an email address, checks connectivity and format, and posts a forgot-password request
 * through the Retrofit service. The reset button handler runs its checks in order and only then
 * shows progress and calls sendResetPasswordLinkToUserEmail. That method's callback closes the
 * progress before acting on the reply. A successful reply opens ResetPasswordActivity with the
 * entered email. The other links open ResetPasswordActivity with an empty email, or SignUpActivity
 * tagged "ForgotPassword".
 */
package za.co.alletro.dash.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log

import kotlinx.android.synthetic.main.activity_forgot_password.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.alletro.dash.R
import za.co.alletro.dash.custom.CustomToast
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.requestModels.ForgotPasswordRequest
import za.co.alletro.dash.model.responseModels.MessageStatusResponse

class ForgotPasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        initListeners()
    }

    private fun initListeners() {
        exitForgotPasswordActivity?.setOnClickListener {
            onBackPressed()
            finish()
        }

        btnResetPassword?.setOnClickListener {
            // Checks run in order, and each failure shows its own toast and returns. A request is
            // sent only with a connection and a trimmed email that is non-empty and passes
            // emailValidation; for example, an input of only spaces stops at the empty check.
            if (!Functions.isConnected(this)) {
                Functions.showToast(
                    this,
                    getString(R.string.internet_connection),
                    0
                )
                return@setOnClickListener
            } else if (edtResetEmail.text.toString().trim().isEmpty()) {
                Functions.showToast(
                    this,
                    getString(R.string.please_enter_email),
                    0
                )
                return@setOnClickListener
            } else if (!Functions.emailValidation(edtResetEmail.text.toString().trim())) {
                Functions.showToast(
                    this,
                    getString(R.string.please_enter_valid_email),
                    0
                )
                return@setOnClickListener
            } else if (Functions.isConnected(this)) {
                // No progress or request is started once the activity is finishing.
                if (!isFinishing) {
                    showProgress()
                    sendResetPasswordLinkToUserEmail()
                }
            } else {
                Functions.showToast(
                    this,
                    getString(R.string.internet_connection),
                    0
                )

            }
        }

        txtResetPassword?.setOnClickListener {
            // Opens the reset screen with an empty email, unlike the success path, which passes
            // the entered one.
            ResetPasswordActivity.startActivity(this, "")
        }

        txtRegisterAccountForgotPassword?.setOnClickListener {
            SignUpActivity.startActivity(this, "ForgotPassword")
        }
    }

    private fun sendResetPasswordLinkToUserEmail() {
        val request = ForgotPasswordRequest()
        // Trimmed the same way as in the click checks, so the address sent is the one that passed
        // them.
        request.email = edtResetEmail.text.trim().toString()

        RetroFitService.getService().forgotPassword(request).enqueue(object :
            Callback<MessageStatusResponse> {
            override fun onResponse(
                call: Call<MessageStatusResponse>,
                response: Response<MessageStatusResponse>
            ) {
                // Progress is closed before any branch, so every reply, including one with a null
                // body, ends the progress shown by the click handler.
                closeProgress()
                val messageStatusResponse = response.body()
                // Every branch below needs a parsed body; without one, only the generic error
                // toast is shown, whatever the HTTP code.
                if (messageStatusResponse != null) {
                    // Both the HTTP code and the body's own status must be "200" for success; an
                    // HTTP 200 whose body status is "400" shows the server message as an error
                    // instead.
                    if (response.code().toString() == "200") {
                        if (messageStatusResponse.status == "200") {
                            Functions.showToast(
                                this@ForgotPasswordActivity,
                                messageStatusResponse.message,
                                1
                            )

                            // The email is read here before the field is cleared on the next step;
                            // swapping the two would pass an empty address to the reset screen.
                            ResetPasswordActivity.startActivity(
                                this@ForgotPasswordActivity,
                                edtResetEmail.text.trim().toString()
                            )
                            edtResetEmail.text.clear()
                        } else {
                            Functions.showToast(
                                this@ForgotPasswordActivity,
                                messageStatusResponse.message,
                                3
                            )
                        }
                    } else if (response.code().toString() == "404") {
                        Functions.showToast(
                            this@ForgotPasswordActivity,
                            messageStatusResponse.message, 0, CustomToast.LENGTH_LONG
                        )

                    } else if (response.code().toString() == "201" || response.code()
                            .toString() == "403"
                    ) {
                        // HTTP 201 or 403 goes to the expired-session handling, and this screen
                        // then closes itself.
                        expiredSessionResponse()
                        finish()
                    } else {
                        // Falls back to the generic string when the server sent no message.
                        Functions.showToast(
                            this@ForgotPasswordActivity,
                            messageStatusResponse.message
                                ?: getString(R.string.something_went_wrong),
                            3
                        )
                    }
                } else {
                    Functions.showToast(
                        this@ForgotPasswordActivity,
                        getString(R.string.something_went_wrong),
                        3
                    )
                }
            }

            override fun onFailure(call: Call<MessageStatusResponse>, t: Throwable) {
                // A network or conversion failure only closes progress and logs; no toast is
                // shown.
                closeProgress()
                t.printStackTrace()
                Log.e("RESET_PASSWORD", Unit.toString())
            }

        })
    }

    companion object {

        /**
         * A null activity is ignored, so callers may pass a host that might be absent.
         */
        fun startActivity(baseActivity: BaseActivity?) {
            if (baseActivity != null) {
                val intent = Intent(baseActivity, ForgotPasswordActivity::class.java)
                Functions.fireIntent(baseActivity, intent, true)
            }
        }
    }


}

/*
 * Edits the checkout contact name, surname, mobile number and alternative number, and saves the
 * first three to the profile over the network. Four properties mirror the EditTexts in both
 * directions: their setters push values into the fields when a view exists, the text watchers
 * write typed text back, and onViewCreated copies values set earlier into the fields. The save
 * button runs isDataValid and then updateContactDetails, which posts the profile with the stored
 * session and notifies the OnSavedContactDetails listener on success.
 */
package za.co.alletro.dash.fragments.checkout

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.alletro.dash.R
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.requestModels.profile.UpdateProfileRequest
import za.co.alletro.dash.model.responseModels.profile.UpdateProfileResponse
import za.co.alletro.dash.ui.BaseActivity

class ContactDetailsFragment(host: BaseActivity? = null) : Fragment() {

    // A fragment the framework recreates has no host and uses the activity it is attached to.
    private val baseActivity: BaseActivity by lazy { host ?: activity as BaseActivity }

    /**
     * Stores the value and writes it into the field only when the field differs; without that
     * check, the watcher's assignment would call setText, which fires the watcher again without
     * end. Before the view exists, only the value is kept.
     */
    var name: String = ""
        set(value) {
            field = value
            if (view?.findViewById<EditText>(R.id.edtName)?.text?.toString() == value) return

            view?.findViewById<EditText>(R.id.edtName)?.setText(value)
        }

    /**
     * Mirrors the surname field the same way name does.
     */
    var surname: String = ""
        set(value) {
            field = value
            if (view?.findViewById<EditText>(R.id.edtSurname)?.text?.toString() == value) return

            view?.findViewById<EditText>(R.id.edtSurname)?.setText(value)
        }

    /**
     * Mirrors the field the same way name does; when isDataValid replaces the field with a
     * formatted number, that number flows back here through the watcher.
     */
    var mobileNumber: String = ""
        set(value) {
            field = value
            if (view?.findViewById<EditText>(R.id.edtMobile_ContactDetails)?.text?.toString() == value) return

            view?.findViewById<EditText>(R.id.edtMobile_ContactDetails)?.setText(value)
        }

    var alternativeNumber: String? = ""
        set(value) {
            // A null alternative number is stored and shown as an empty string.
            field = when (value) {
                null -> ""
                else -> value
            }

            if (view?.findViewById<EditText>(R.id.edtAlternativeNo_ContactDetails)?.text.toString() == field) return

            view?.findViewById<EditText>(R.id.edtAlternativeNo_ContactDetails)?.setText(field)
        }

    /**
     * Called only after the server answers 200 with a body; when it is null the save still
     * happens, but nothing is notified.
     */
    var onSavedContactDetails: OnSavedContactDetails? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contact_details_checkout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Copies values set before the view existed; these calls run before the watchers are
        // attached, so empty values are not marked red here.
        view?.findViewById<EditText>(R.id.edtName)?.setText(name)
        view?.findViewById<EditText>(R.id.edtSurname)?.setText(surname)
        view?.findViewById<EditText>(R.id.edtMobile_ContactDetails)?.setText(mobileNumber)
        view?.findViewById<EditText>(R.id.edtAlternativeNo_ContactDetails)?.setText(alternativeNumber)

        view?.findViewById<EditText>(R.id.edtName)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // This assignment reaches the setter, which returns at once because the field
                // already holds the text; an empty value turns the border red.
                name = s.toString()
                if (name.isEmpty()) {
                    view?.findViewById<EditText>(R.id.edtName)
                        ?.setBackgroundResource(R.drawable.transparent_rectangle_red)
                } else {
                    view?.findViewById<EditText>(R.id.edtName)
                        ?.setBackgroundResource(R.drawable.edit_text_border)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })

        view?.findViewById<EditText>(R.id.edtSurname)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                surname = s.toString()
                if (surname.isEmpty()) {
                    view?.findViewById<EditText>(R.id.edtSurname)
                        ?.setBackgroundResource(R.drawable.transparent_rectangle_red)
                } else {
                    view?.findViewById<EditText>(R.id.edtSurname)
                        ?.setBackgroundResource(R.drawable.edit_text_border)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })

        view?.findViewById<EditText>(R.id.edtMobile_ContactDetails)
            ?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    mobileNumber = s.toString()
                    if (mobileNumber.isEmpty()) {
                        view?.findViewById<EditText>(R.id.edtMobile_ContactDetails)
                            ?.setBackgroundResource(R.drawable.transparent_rectangle_red)
                    } else {
                        view?.findViewById<EditText>(R.id.edtMobile_ContactDetails)
                            ?.setBackgroundResource(R.drawable.edit_text_border)
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            })

        view?.findViewById<EditText>(R.id.edtAlternativeNo_ContactDetails)
            ?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // The alternative number gets no empty-field highlight and is neither
                    // validated nor sent by updateContactDetails.
                    alternativeNumber = s.toString()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            })
    
        view?.findViewById<TextView>(R.id.txtSaveContactDetails)?.setOnClickListener {
            // Any failed check, including a missing name, shows the phone-number message; the
            // per-field messages are in showInvalidToast.
            if (isDataValid()) {
                updateContactDetails()
            } else {
                Functions.showToast(
                    baseActivity,
                    getString(R.string.please_enter_phone_number),
                    0
                )
            }
        }
    }

    /**
     * Has the same effect as assigning onSavedContactDetails directly.
     */
    fun setListener(onSavedContactDetails: OnSavedContactDetails) {
        this@ContactDetailsFragment.onSavedContactDetails = onSavedContactDetails
    }

    private fun updateContactDetails() {

        // Only first name, surname and mobile go into the request; the mobile is the formatted
        // value if isDataValid has just rewritten the field.
        val request = UpdateProfileRequest()
        request?.setFname(this.name)
        request?.setSname(this.surname)
        request?.setPhone(mobileNumber)
        // The call carries the session from PrefUtils and runs asynchronously through enqueue, so
        // the result arrives in the callbacks below.
        val call: Call<UpdateProfileResponse> = RetroFitService.getService().updateProfile(
            PrefUtils.getSESSION(
                baseActivity
            ), request
        )
        call.enqueue(object : Callback<UpdateProfileResponse?> {
            override fun onResponse(
                call: Call<UpdateProfileResponse?>,
                response: Response<UpdateProfileResponse?>
            ) {
                baseActivity.closeProgress()
                if (response.body() != null || response.code() == 403) {
                    // Only status 200 with a body counts as success. Status 201 or 403 (which has
                    // no body) is handled as an expired session, and any other status or a missing
                    // body shows a generic error.
                    if (response.code().toString() == "200") {
                        onSavedContactDetails?.successfullySavedContactDetails()
                        Functions.showToast(
                            baseActivity,
                            response.body()!!.message,
                            1
                        )
                    } else if (response.code().toString() == "201" || response.code().toString() == "403") {
                        baseActivity.expiredSessionResponse()
                    } else {
                        Functions.showToast(
                            baseActivity,
                            getString(R.string.something_went_wrong),
                            3
                        )
                    }
                } else {
                    Functions.showToast(
                        baseActivity,
                        getString(R.string.something_went_wrong),
                        3
                    )
                }
            }

            // Network or parsing failures close the progress display and are only logged; the user
            // sees no message.
            override fun onFailure(call: Call<UpdateProfileResponse?>, t: Throwable) {
                baseActivity.closeProgress()
                t.printStackTrace()
                Log.e("UPDATE_PROFILE", Unit.toString())
            }
        })

    }

    /**
     * Reads the mobile field directly, so the view must exist; without a view, the !! throws a
     * NullPointerException.
     */
    fun isDataValid(): Boolean {
        val editPhoneText: Editable =
            view?.findViewById<EditText>(R.id.edtMobile_ContactDetails)?.text!!
        val formattedPhoneNumber = Functions.formatPhoneNumber(editPhoneText.trim().toString())

        // The name checks use the properties, which the watchers keep equal to the fields.
        val isNameValid = name.isNotEmpty() && surname.isNotEmpty()
        // Together with the 12-character length rule, this accepts only '+27', one character other
        // than 0, and then eight digits: '+27821234567' has 3+1+8 = 12 characters and passes,
        // while '0821234567' matches the pattern but has 10 characters and fails.
        val isPhoneValid = formattedPhoneNumber.matches(Regex("(0|\\+27)[^0][0-9]{8,9}"))
        val isPhoneLenValid = formattedPhoneNumber.length == 12
        if (isNameValid && isPhoneValid && isPhoneLenValid) {
            // The field is rewritten with the formatted number, and its watcher updates
            // mobileNumber before updateContactDetails reads it.
            view?.findViewById<EditText>(R.id.edtMobile_ContactDetails)?.setText(formattedPhoneNumber)
        }
        return (isNameValid && isPhoneValid && isPhoneLenValid)
    }

    /**
     * Shows a message only for the first failing check, in the order name, surname, mobile; when
     * every check passes, nothing is shown.
     */
    fun showInvalidToast() {
        if (name.isEmpty()) {
            Functions.showToast(
                baseActivity,
                getString(R.string.please_enter_FirstName),
                3
            )
        } else if (surname.isEmpty()) {
            Functions.showToast(
                baseActivity,
                getString(R.string.please_enter_LastName),
                3
            )
        } else if (!(mobileNumber.matches(Regex("(0|\\+([1-9]{1,3}))[^0][0-9]{8,9}")) && mobileNumber.length == 12)
        ) {
            Functions.showToast(
                baseActivity,
                getString(R.string.please_enter_phone_number),
                3
            )
        }
    }

    interface OnSavedContactDetails {
        fun successfullySavedContactDetails()
    }
}

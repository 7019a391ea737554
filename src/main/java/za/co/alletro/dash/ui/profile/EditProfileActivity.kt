/*
 * Lets a signed-in user load, edit and save their profile, including a profile picture taken with
 * the camera or picked from the gallery. On creation it fetches the profile over Retrofit and
 * fills the name, email and phone fields, then locks the email field. Save validates the fields in
 * order, normalises the phone number, and sends the names, phone and the image held in path to the
 * update endpoint. Picking or capturing an image goes through a permission check, a chooser dialog
 * and onActivityResult, which crops the image to a circle for display and stores a Base64 JPEG in
 * path. Both the back key and the exit icon return to the dashboard and finish this screen.
 */
package za.co.alletro.dash.ui.profile

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.facebook.drawee.view.SimpleDraweeView

import java.io.ByteArrayOutputStream
import java.io.IOException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.alletro.dash.R
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.requestModels.profile.GetProfileRequest
import za.co.alletro.dash.model.requestModels.profile.UpdateProfileRequest
import za.co.alletro.dash.model.responseModels.profile.GetProfileResponse
import za.co.alletro.dash.model.responseModels.profile.UpdateProfileResponse
import za.co.alletro.dash.model.responseModels.profile.UserProfileResponse
import za.co.alletro.dash.ui.BaseActivity
import za.co.alletro.dash.ui.DashboardActivity

class EditProfileActivity : BaseActivity() {

    var flag = false
    /**
     * Holds the details object from the last 200 profile response; it is only assigned in
     * getProfile and is null until that succeeds.
     */
    private var userProfileResponse: UserProfileResponse? = null

    /* Permission Code */
    private val permissionCode: Int = 1001

    /**
     * Request codes for startActivityForResult; onActivityResult picks its branch by comparing
     * against these two values.
     */
    private val gallery = 1
    private val camera = 2

    /**
     * Set to "Y" when a gallery or camera result arrives with data, and to "N" for any other
     * request code.
     */
    var customerImageStatus = ""

    /**
     * Base64 text of the chosen image as built by saveImage; stays empty until an image is picked,
     * and is sent as image_url on save.
     */
    var path = ""


    companion object {
        /**
         * Does nothing when given a null activity; otherwise opens this screen through
         * Functions.fireIntent.
         */
        fun startActivity(activity: BaseActivity?) {
            if (activity != null) {
                val intent = Intent(activity, EditProfileActivity::class.java)
                Functions.fireIntent(activity, intent, true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        initViews()
        initListeners()
    }

    private fun initViews() {
        // The profile is only requested when connected and the activity is not already finishing,
        // so no progress indicator is left open on a closing screen.
        if (Functions.isConnected(this)) {
            if (!this@EditProfileActivity.isFinishing) {
                showProgress()
                getProfile()
            }
        } else {
            Functions.showToast(
                this@EditProfileActivity,
                getString(R.string.internet_connection),
                0
            )
        }
    }

    /**
     * super is not called, so the normal back behaviour is replaced by going to the dashboard and
     * then finishing.
     */
    override fun onBackPressed() {
        DashboardActivity.startActivity(this, "EditProfile")
        finish()
    }

    private fun initListeners() {
        findViewById<ImageView>(R.id.exitEditProfile)?.setOnClickListener {
            DashboardActivity.startActivity(this, "EditProfile")
            finish()
        }

        findViewById<TextView>(R.id.txtEditAddProfilePicture)?.setOnClickListener {
            // Only the camera permission is checked, yet the gallery option is also reached
            // through this gate. Below API 23 permissions are granted at install, so the dialog
            // opens directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (ContextCompat.checkSelfPermission(
                        this@EditProfileActivity,
                        android.Manifest.permission.CAMERA
                    )
                    == PackageManager.PERMISSION_DENIED
                ) {

                    // Requesting the permission
                    requestPermissions(
                        arrayOf(
                            android.Manifest.permission.CAMERA,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), permissionCode
                    )
                } else {
                    showPictureDialog()
                }
            } else {
                showPictureDialog()
            }
        }

        findViewById<TextView>(R.id.txtSaveChanges)?.setOnClickListener {
            Functions.hideKeyPad(this, it)
            // Fields are checked in order (first name, last name, email, phone); the first failure
            // shows a toast and stops the save.
            val firstName = findViewById<EditText>(R.id.edtFirstName).text.toString()
            if (firstName.trim().isEmpty()) {
                Functions.showToast(
                    this@EditProfileActivity,
                    getString(R.string.please_enter_FirstName),
                    0
                )
                return@setOnClickListener
            }
            val lastName = findViewById<EditText>(R.id.edtLastName).text.toString()
            if (lastName.trim().isEmpty()) {
                Functions.showToast(
                    this@EditProfileActivity,
                    getString(R.string.please_enter_LastName),
                    0
                )
                return@setOnClickListener
            }
            val email = findViewById<EditText>(R.id.edtEmail).text.toString()
            if (email.trim().isEmpty()) {
                Functions.showToast(
                    this@EditProfileActivity,
                    getString(R.string.please_enter_email),
                    0
                )
                return@setOnClickListener
            } else if (!Functions.emailValidation(email.trim())) {
                Functions.showToast(
                    this@EditProfileActivity,
                    getString(R.string.please_enter_valid_email),
                    0
                )
                return@setOnClickListener
            }
            val phone = findViewById<EditText>(R.id.edtPhoneNumber).text.toString()
            val updatedPhoneNumber = Functions.formatPhoneNumber(phone.trim())
            // Full-match rule: "0" or "+" with one to three digits 1-9, then one character that is
            // not '0', then eight or nine digits; the length must also be exactly 12. For example
            // "+27821234567" is "+", "27", "8" and eight digits, giving 12 characters, so it
            // passes, while "0821234567" matches the pattern but has 10 characters and fails.
            val regex = Regex("(0|\\+([1-9]{1,3}))[^0][0-9]{8,9}")
            if (!regex.matches(updatedPhoneNumber) || (updatedPhoneNumber.length != 12)) {
                Functions.showToast(
                    this@EditProfileActivity,
                    getString(R.string.please_enter_phone_number),
                    0
                )
                return@setOnClickListener
            } else {
                // Writing the formatted number back into the field matters because updateProfile
                // reads the phone from the view, not from this local value.
                findViewById<EditText>(R.id.edtPhoneNumber).setText(updatedPhoneNumber)
            }
            if (Functions.isConnected(this)) {
                showProgress()
                updateProfile()
            } else {
                Functions.showToast(
                    this@EditProfileActivity,
                    getString(R.string.internet_connection),
                    0
                )
            }
        }
    }

    private fun getProfile() {
        val request = GetProfileRequest()
        request.appVersion = Functions.getAppVersion()
        request.deviceOS = Functions.getDeviceOS()
        RetroFitService.getService().getProfile(
            PrefUtils.getSESSION(this),
            request
        ).enqueue(object : Callback<GetProfileResponse> {
            override fun onFailure(call: Call<GetProfileResponse>, t: Throwable) {
                closeProgress()
                t.printStackTrace()
                Log.e("GET_PROFILE", "" + Unit)
            }

            override fun onResponse(
                call: Call<GetProfileResponse>,
                response: Response<GetProfileResponse>
            ) {
                // Branch on status: 200 fills the form, 201 or 403 goes to expiredSessionResponse,
                // and any other code shows the response message.
                if (response.body() != null || response.code() == 403) {
                    // A body is required before the code is checked, except for a 403. A 200
                    // without a body falls through to the generic toast below.
                    if (response.code().toString() == "200") {
                        val responseBody = response.body()
                        userProfileResponse = responseBody!!.details
                        userProfileResponse?.apply {
                            // Only the first profile entry is used to fill the fields.
                            if (this.profile != null) {
                                findViewById<EditText>(R.id.edtFirstName)?.setText(
                                    this.profile!![0].fname
                                )
                                findViewById<EditText>(R.id.edtLastName)?.setText(
                                    this.profile!![0].sname
                                )
                                findViewById<EditText>(R.id.edtEmail)?.setText(
                                    this.profile!![0].email
                                )
                                // The email is shown but disabled and greyed, and updateProfile
                                // does not send it, so it cannot be changed from this screen.
                                findViewById<EditText>(R.id.edtEmail)?.isEnabled = false
                                findViewById<EditText>(R.id.edtEmail)?.setTextColor(Color.GRAY)

                                findViewById<EditText>(R.id.edtPhoneNumber)?.setText(
                                    this.profile!![0].phone
                                )
                            }
                        }

                    } else if (response.code()
                            .toString() == "201" || response.code().toString() == "403"
                    ) {
                        expiredSessionResponse()
                    } else {
                        Functions.showToast(
                            this@EditProfileActivity,
                            response.message() ?: getString(R.string.something_went_wrong),
                            3
                        )
                    }
                } else {
                    Functions.showToast(
                        this@EditProfileActivity,
                        response.message() ?: getString(R.string.something_went_wrong),
                        3
                    )
                }
                // closeProgress runs after every response branch here; in updateProfile it runs
                // first instead, before onBackPressed can finish the activity.
                closeProgress()
            }
        })
    }


    private fun updateProfile() {
        val request = UpdateProfileRequest()
        // Values are read from the views at send time, so the phone field already holds the number
        // formatted during validation.
        request.fname = findViewById<EditText>(R.id.edtFirstName).text.toString()
        request.sname = findViewById<EditText>(R.id.edtLastName).text.toString()
        request.phone = findViewById<EditText>(R.id.edtPhoneNumber).text.toString()
        request.image_url = path
        RetroFitService.getService().updateProfile(
            PrefUtils.getSESSION(this),
            request
        ).enqueue(object : Callback<UpdateProfileResponse> {
            override fun onFailure(call: Call<UpdateProfileResponse>, t: Throwable) {
                closeProgress()
                t.printStackTrace()
                Log.e("UPDATE_PROFILE", Unit.toString())
            }

            override fun onResponse(
                call: Call<UpdateProfileResponse>,
                response: Response<UpdateProfileResponse>
            ) {
                closeProgress()
                if (response.body() != null || response.code() == 403) {
                    if (response.code().toString() == "200") {
                        val responseBody = response.body()
                        Functions.showToast(
                            this@EditProfileActivity,
                            responseBody!!.message,
                            1
                        )
                        // Reuses the back handling to open the dashboard and finish this screen
                        // after a successful save.
                        onBackPressed()
                    } else if (response.code()
                            .toString() == "201" || response.code().toString() == "403"
                    ) {
                        expiredSessionResponse()
                    } else {
                        Functions.showToast(
                            this@EditProfileActivity,
                            getString(R.string.something_went_wrong),
                            3
                        )
                    }
                } else {
                    Functions.showToast(
                        this@EditProfileActivity,
                        getString(R.string.something_went_wrong),
                        3
                    )
                }
            }
        })
    }


    private fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(this)
        pictureDialog.setTitle("Select Action")
        val pictureDialogItems = arrayOf(
            "Select photo from gallery",
            "Capture photo from camera"
        )
        // Item index 0 maps to the gallery and 1 to the camera, matching the order of
        // pictureDialogItems.
        pictureDialog.setItems(pictureDialogItems) { _, which ->
            when (which) {
                0 -> choosePhotoFromGallery()
                1 -> takePhotoFromCamera()
            }
        }
        pictureDialog.show()
    }

    private fun takePhotoFromCamera() {
        // Without an output URI, the camera app returns only a small thumbnail bitmap in the
        // "data" extra, which is what the camera branch of onActivityResult reads.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(intent, camera)
    }

    private fun choosePhotoFromGallery() {

        val galleryIntent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )

        startActivityForResult(galleryIntent, gallery)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        if (requestCode == permissionCode) {
            // Checking whether user granted the permission or not.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("Meassage", "Message")
                showPictureDialog()
            } else {
                Log.e("Meassage", "Message")
                Functions.showToast(
                    this@EditProfileActivity,
                    "Permission Denied...",
                    0
                )
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == gallery) {
            if (data != null) {
                val contentURI = data.data
                try {
                    customerImageStatus = "Y"
                    val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, contentURI)
                    // saveImage must run before getCircularBitmap, because getCircularBitmap
                    // recycles the bitmap passed to it and the full image could not be compressed
                    // afterwards.
                    path = saveImage(bitmap)
                    Log.e("Path", "Path" + path)
                    val circularBitmap = getCircularBitmap(bitmap)
                    flag = true
                    findViewById<SimpleDraweeView>(R.id.imgIcon).setImageBitmap(circularBitmap)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        } else if (requestCode == camera) {
            if (data != null) {
                try {
                    customerImageStatus = "Y"
                    // In this branch the circular image is what gets saved, so the uploaded
                    // picture is the cropped square rather than the full thumbnail.
                    val thumbnail = data.extras!!["data"] as Bitmap
                    val circularBitmap = getCircularBitmap(thumbnail) as Bitmap
                    flag = true
                    findViewById<SimpleDraweeView>(R.id.imgIcon).setImageBitmap(circularBitmap)
                    path = saveImage(circularBitmap)
                    Log.e("Path", "Path" + path)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        } else {
            customerImageStatus = "N"
        }
    }

    /**
     * Builds a square ARGB_8888 bitmap whose side is the shorter edge, draws a filled anti-aliased
     * oval, then draws the source with SRC_IN so only pixels inside the oval are kept. The same
     * rect is used as source and destination, so a 400x300 input gives a 300x300 result cut from
     * its top-left 300x300 region. The input bitmap is recycled, so callers must not use it
     * afterwards.
     */
    private fun getCircularBitmap(bitmap: Bitmap?): Bitmap? {
        // Square side is the shorter edge of the source bitmap
        val size = bitmap!!.width.coerceAtMost(bitmap.height)
        val output = Bitmap.createBitmap(
            size,
            size, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(output)
        val paint = Paint()
        paint.isAntiAlias = true
        val rect = Rect(0, 0, size, size)
        canvas.drawOval(RectF(rect), paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        bitmap.recycle()
        return output
    }

    /**
     * Nothing is written to storage: the bitmap is compressed to JPEG at quality 30 in memory and
     * returned as Base64 text. With Base64.DEFAULT the text includes line breaks, and it becomes
     * the image_url value sent by updateProfile.
     */
    private fun saveImage(myBitmap: Bitmap): String {
        val bytes = ByteArrayOutputStream()
        myBitmap.compress(Bitmap.CompressFormat.JPEG, 30, bytes)
        val imageInByte: ByteArray = bytes.toByteArray()
        return Base64.encodeToString(imageInByte, Base64.DEFAULT)
    }
}

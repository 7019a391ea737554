/*
 * Provides a shared parent for the app's screens: each activity sets up Fresco, analytics and one
 * reusable progress dialog, and gets helpers for sessions, stored mall data, back navigation and
 * grid spacing. Chat runs in two steps: getChatUser fetches the user over Retrofit and saves it to
 * preferences, then calls initClient, which reads that saved user back to connect a Stream
 * ChatClient and register the device token. The connected client is kept in globalClient.
 * showProgress and closeProgress share the dialog made in onCreate, so both depend on onCreate
 * having run first.
 */
package za.co.alletro.dash.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import io.getstream.chat.android.client.ChatClient
import io.getstream.chat.android.client.models.User
import io.getstream.chat.android.client.notifications.handler.NotificationConfig

import kotlin.math.roundToInt

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.alletro.dash.R
import za.co.alletro.dash.custom.CustomToast
import za.co.alletro.dash.custom.IncompleteBuilderException
import za.co.alletro.dash.helper.AppConstants
import za.co.alletro.dash.helper.FirebaseLogger
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.helper.SampleNotificationHandler
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.responseModels.MallResponse
import za.co.alletro.dash.model.responseModels.StoreDetail
import za.co.alletro.dash.model.responseModels.chat.ChatUser
import za.co.alletro.dash.model.responseModels.chat.ChatUserResponse
import za.co.alletro.dash.model.responseModels.nearestMall.MallModel

@Suppress("NAME_SHADOWING")
open class BaseActivity : AppCompatActivity() {
    /**
     * Set in onCreate, so reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Stays null until initClient builds a client; baseChatClient hands out this same reference.
     */
    var globalClient: ChatClient? = null
    /**
     * One dialog per activity, created in onCreate and reused by every showProgress call.
     */
    private var progressDialog: Dialog? = null
    /**
     * Set by the first back tap in doubleTapOnBackPress and cleared again 2000 ms later.
     */
    private var doubleBackToExitPressedOnce = false

    /**
     * Basic setup code
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SimpleDraweeView needs Fresco started before a layout holding one is inflated.
        if (!Fresco.hasBeenInitialized()) Fresco.initialize(applicationContext)
        Log.i(
            "[BASE_ACTIVITY]",
            "onCreate called for activity: $this"
        )

        // The dialog is tied to this activity, so it cannot outlive the screen that created it.
        progressDialog = Dialog(this@BaseActivity)

        firebaseAnalytics = Firebase.analytics

        //get session
        var sess = PrefUtils.getSESSION(this@BaseActivity)
        // The session and FCM token are only printed to standard output here, with no newline, and
        // nothing else in onCreate uses them.
        System.out.print(sess)

        //get fcm token
        var fcmToken = PrefUtils.getFCMToken(this@BaseActivity)
        System.out.print(fcmToken)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(
            "[BASE_ACTIVITY]",
            "onDestroy called for activity: $this"
        )
    }

    //get chat user
    fun getChatUser() {
        // The stored session is the only argument sent. enqueue runs the request off the main
        // thread, and Retrofit on Android delivers the callbacks back on the main thread.
        val call: Call<ChatUserResponse> =
            RetroFitService.getServerlessService()
                .getChatUser(
                    PrefUtils.getSESSION(this@BaseActivity)
                )

        call.enqueue(object : Callback<ChatUserResponse> {
            override fun onResponse(
                call: Call<ChatUserResponse>,
                response: Response<ChatUserResponse>
            ) {
                // Runs first on every response; closeProgress does nothing when no dialog is
                // showing.
                closeProgress()
                // A response with no body is ignored, except a 404 or a 403 (which have none), and
                // so is any status code not handled below, apart from the progress dialog being
                // closed.
                if (response.body() != null || response.code() == 404 || response.code() == 403) {
                    // Status codes are compared as strings, so "200" matches only an exact 200 and
                    // not any other 2xx code.
                    if (response.code().toString() == "200") {
                        val chatUserResponse = response.body()!!
                        // When details is null, nothing is saved and the chat client is not
                        // started.
                        val user: ChatUser? = chatUserResponse.details

                        //save chat user
                        if (user != null) {
                            PrefUtils.setChatUser(this@BaseActivity, user)

                            //init chat client
                            initClient()
                        }
                    } else if (response.code().toString() == "404") {
                        // A 404 sends the user to add an address and closes this screen. The toast
                        // shows the server's status message, falling back to something_went_wrong.
                        AddAddressActivity.startActivity(this@BaseActivity)
                        Functions.showToast(
                            this@BaseActivity,
                            if (response.message() != null) response.message() else getString(R.string.something_went_wrong),
                            3
                        )
                        finish()
                    } else if (response.code().toString() == "201"
                        || response.code().toString() == "403"
                    ) {
                        // Both 201 and 403 are handled as an expired session, which signs the user
                        // out.
                        expiredSessionResponse()
                        finish()
                    }
                }
            }

            // On a network failure the dialog is closed and the error is printed; there is no
            // retry and the user sees no message.
            override fun onFailure(call: Call<ChatUserResponse>, t: Throwable) {
                closeProgress()
                t.printStackTrace()
                Log.e("GET-CHAT-USER", "$Unit")
            }
        })
    }

    fun initClient() {
        // These names tell Stream's notification handling which keys in a Firebase message hold
        // the message id, channel id and channel type.
        var notificationConfig: NotificationConfig = NotificationConfig(
            firebaseMessageIdKey = "message_id",
            firebaseChannelIdKey = "channel_id",
            firebaseChannelTypeKey = "channel_type"
        )
        var notificationHandler: SampleNotificationHandler = SampleNotificationHandler(
            this,
            notificationConfig
        )

        // Each call builds a new client and overwrites globalClient.
        globalClient = ChatClient.Builder(AppConstants.STREAM_KEY, applicationContext)
            .loggerHandler(FirebaseLogger)
            .notifications(notificationHandler)
            .build()

        var chatUser: ChatUser? = PrefUtils.getChatUser(this@BaseActivity)
        if (chatUser == null) {
            // Without a saved chat user, a ChatUser built with no arguments is used, so the
            // connection proceeds with whatever that object holds.
            chatUser = ChatUser()
        }

        //set user
        val user = User(id = chatUser.userID)
        // The display name travels in Stream's extraData under the key "name".
        user.extraData.put("name", chatUser.name)

        val userToken = chatUser.token

        // The device can only be added after connectUser succeeds. A failed connect is silently
        // dropped.
        globalClient!!.connectUser(user, userToken).enqueue { result ->
            if (result.isSuccess) {
                //Add auto-generated FCM DeviceToken to the connected Stream user device list
                val firebaseToken = PrefUtils.getChatFCMToken(this)
                // Registers the stored chat FCM token. Only when that succeeds is the connection
                // id from the earlier connect result saved to preferences.
                globalClient!!.addDevice(firebaseToken).enqueue { firebaseTokenResult ->
                    if (firebaseTokenResult.isSuccess) {
                        val connectionId = result.data().connectionId
                        PrefUtils.setStreamConnID(this, connectionId)
                        System.out.print("==============================FB CONNECTION")
                        System.out.print(result.data().toString())
                        System.out.print(result.data().connectionId)
                        System.out.print("==============================END FB CONNECTION")
                    } else {
                        CustomToast.makeText(
                            this@BaseActivity,
                            "Couldn't connect user to chat notifications!",
                            3
                        ).show()
                    }
                }
            }
        }
    }

    fun baseChatClient(): ChatClient? {
        return globalClient
    }

    fun getStores(): MutableList<StoreDetail> {
        val mall: MallResponse? = PrefUtils.getMall(this@BaseActivity)
        // Returns an empty list when no mall is stored or the stored mall has no stores.
        return mall?.stores ?: mutableListOf();
    }

    /**
     * The loop keeps overwriting storeID, so the last store with null overriddenCategories wins.
     * For example, stores A(null), B(set), C(null) give C's ID. With no match or no stores, the
     * result is "".
     */
    fun getBaseStoreID(): String {
        var storeID = ""
        for (store in getStores()) {
            if (store?.overriddenCategories == null) {
                storeID = store?.ID.toString()
            }
        }
        return storeID
    }

    fun getMallID(): Int {
        val mall: MallModel? = PrefUtils.getMallData(this@BaseActivity)
        // Returns 0 when no mall data is stored.
        return mall?.ID ?: 0
    }


    /**
     * Progress Dialog
     */
    fun showProgress() {
        // Dismisses the dialog if it is already showing, then reconfigures and shows it again; any
        // exception from dismiss is printed, not thrown.
        try {
            if (progressDialog != null) {
                if (progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // Needs the dialog created in onCreate. Because it is not cancelable, back presses cannot
        // close it and only closeProgress can.
        progressDialog!!.window?.setGravity(Gravity.CENTER)
        progressDialog!!.setCancelable(false)
        progressDialog!!.setContentView(R.layout.progress_layout)
        progressDialog!!.show()
    }

    fun closeProgress() {
        // Does nothing when the dialog is not showing; any exception from dismiss is printed, not
        // thrown.
        try {
            if (progressDialog != null) {
                if (progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }


    //region util interface
    override fun onBackPressed() {
        // After the default back handling, this finishes the screen and plays the
        // slide-in-left/slide-out-right transition. Subclasses that don't override it inherit this
        // behaviour.
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * A second back press within 2000 ms exits; the first only shows a toast. For example, taps at
     * 0 s and 1.5 s exit, but taps at 0 s and 2.5 s each show the toast. Exiting calls
     * super.onBackPressed directly, so the slide transition above is not played.
     */
    fun doubleTapOnBackPress() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            finish()
            return
        }
        doubleBackToExitPressedOnce = true
        Toast.makeText(this, "Click back again to exit", Toast.LENGTH_SHORT).show()
        // Posting to the main looper resets the flag on the UI thread once the window ends.
        Handler(Looper.getMainLooper()).postDelayed(
            { doubleBackToExitPressedOnce = false },
            2000
        )
    }

    //endregion

    fun expiredSessionResponse() {
        // Shows the timeout toast, clears the logged-in flag, blanks the cart id and address,
        // opens sign-in with "dashboard", then closes this screen.
        Functions.showToast(
            this,
            getString(R.string.session_time_out),
            3
        )
        PrefUtils.setLoggedIn(this@BaseActivity, false)
        PrefUtils.setCARTID(this@BaseActivity, "")
        PrefUtils.setADDRESS(this@BaseActivity, "")
        SignInActivity.startActivity(this@BaseActivity, "dashboard")
        finish()
    }


    //region utils and helpers
    abstract class Builder<T>(context: Context) {
        /**
         * The intent is created once, during construction, through createIntent. createIntent
         * therefore runs before any subclass field is initialised and must rely only on its
         * context argument. The casts to T assume T is the concrete builder type.
         */
        protected var intent: Intent = createIntent(context)

        protected abstract fun createIntent(context: Context): Intent
        private fun addBundle(b: Bundle): T {
            intent.extras!!.putAll(b)
            return this as T
        }

        private fun setFlags(flags: Int): T {
            intent.flags = flags
            return this as T
        }

        private fun addFlags(flags: Int): T {
            intent.addFlags(flags)
            return this as T
        }

        private fun addExtras(b: Bundle): T {
            intent.putExtras(b)
            return this as T
        }

        private fun addExtras(b: Intent): T {
            intent.putExtras(b)
            return this as T
        }

        private fun setData(uri: Uri?): T {
            intent.data = uri
            return this as T
        }

        /**
         * Throws IncompleteBuilderException when checkIntentCompleteness returns false; the
         * default implementation always returns true.
         */
        fun build(): Intent {
            if (!checkIntentCompleteness()) {
                throw IncompleteBuilderException("Not all required intent values provided")
            }
            return intent
        }

        /**
         * Does nothing unless the context is an Activity. Unlike build(), it runs no completeness
         * check before starting the intent.
         */
        fun startActivityAndFinish() {
            if (context is Activity) {
                context.startActivity(intent)
                context.finish()
            }
        }

        fun startActivity() {
            if (context is Activity) {
                context.startActivity(intent)
            }
        }

        protected open fun checkIntentCompleteness(): Boolean {
            return true
        }

        /**
         * Assigned in init from the constructor argument, after the intent has already been built
         * from that same argument.
         */
        private val context: Context

        init {
            this.context = context
        }
    }

    /**
     * Multiplies by the display density and rounds to the nearest pixel; for example, 10 dp at
     * density 2.625 gives 26.25, which rounds to 26.
     */
    fun dpToPxConverter(dp: Int): Int {
        val resources: Resources = this.resources
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(), resources.displayMetrics
        ).roundToInt()
    }

    /**
     * Spaces a grid evenly by splitting each gap between neighbouring columns. The right inset of
     * one column plus the left inset of the next always add up to spacing, apart from remainders
     * lost to integer division.
     */
    class GridSpacingItemDecoration(
        private val spanCount: Int,
        private val spacing: Int,
        private val includeEdge: Boolean
    ) :
        RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position: Int = parent.getChildAdapterPosition(view) // item position
            val column: Int = position % spanCount // item column
            // Example with spanCount 3 and spacing 30: columns get left/right insets of 30/10,
            // 20/20 and 10/30. Each inner gap is 30 and the outer edges are 30. Only the first row
            // gets a top inset, and every item gets a bottom inset.
            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount // spacing - column * ((1f / spanCount) * spacing)
                outRect.right =
                    (column + 1) * spacing / spanCount // (column + 1) * ((1f / spanCount) * spacing)
                if (position < spanCount) { // top edge
                    outRect.top = spacing
                }
                outRect.bottom = spacing // item bottom
            } else {
                // Without edges, the same grid gets 0/20, 10/10 and 20/0, so the outer edges are
                // 0. Only rows after the first get a top inset.
                outRect.left = column * spacing / spanCount // column * ((1f / spanCount) * spacing)
                outRect.right =
                    spacing - (column + 1) * spacing / spanCount // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing // item top
                }
            }
        }
    }
    //endregion
}

/*
 * Hosts the app's main screen, where a bottom navigation bar switches among home, orders, cart and
 * profile fragments, and see-all, product details and search screens are laid over them and taken
 * down by the back button. Each switch runs a fragment transaction that hides the fragment held in
 * activeFragment, shows the target and stores it as active; most switches then call
 * removeUnActiveFragments to strip the others from the manager. onCreate registers a local
 * broadcast receiver and sets up Stream chat with a chat bubble and unread counter. It then picks
 * the starting tab from the "isFrom" extra or saved push data, and fetches the cart and profile.
 * Each successful cart add or remove goes through CartService and reloads the cart, so the badge
 * on the third navigation item follows the number of product lines.
 */
package za.co.alletro.dash.ui

import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.VolleyError
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson

import io.getstream.chat.android.client.ChatClient
import io.getstream.chat.android.client.api.models.QuerySort
import io.getstream.chat.android.client.call.Call
import io.getstream.chat.android.client.errors.ChatError
import io.getstream.chat.android.client.models.Channel
import io.getstream.chat.android.client.models.Filters
import io.getstream.chat.android.client.utils.Result
import io.getstream.chat.android.livedata.ChatDomain
import io.getstream.chat.android.livedata.controller.QueryChannelsController
import io.getstream.chat.android.livedata.utils.RetryPolicy

import retrofit2.Callback
import retrofit2.Response

import serviceController.CartService

import za.co.alletro.dash.R
import za.co.alletro.dash.fcm.PushBroadCastReceiver
import za.co.alletro.dash.fragments.BottomAlertFragment
import za.co.alletro.dash.fragments.HomeFragment
import za.co.alletro.dash.fragments.ProductDetailsFragment
import za.co.alletro.dash.fragments.ProfileFragment
import za.co.alletro.dash.fragments.SeeAllFragment
import za.co.alletro.dash.fragments.cart.CartFragment
import za.co.alletro.dash.fragments.orders.OrdersFragment
import za.co.alletro.dash.fragments.search.SearchFragment
import za.co.alletro.dash.helper.FireBaseAnalytics
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.helper.SharedPrefManager
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.requestModels.cart.AddToCartRequest
import za.co.alletro.dash.model.requestModels.cart.GetCartCountRequest
import za.co.alletro.dash.model.requestModels.cart.GetCartRequest
import za.co.alletro.dash.model.requestModels.cart.RemoveFromCartRequest
import za.co.alletro.dash.model.requestModels.profile.GetProfileRequest
import za.co.alletro.dash.model.responseModels.Product
import za.co.alletro.dash.model.responseModels.ProductCategory
import za.co.alletro.dash.model.responseModels.cart.AddToCartResponse
import za.co.alletro.dash.model.responseModels.cart.GetCartCountResponse
import za.co.alletro.dash.model.responseModels.cart.GetCartResponse
import za.co.alletro.dash.model.responseModels.cart.RemoveFromCartResponse
import za.co.alletro.dash.model.responseModels.chat.NotificationChannel
import za.co.alletro.dash.model.responseModels.home.HomeModel
import za.co.alletro.dash.model.responseModels.profile.GetProfileResponse
import za.co.alletro.dash.model.responseModels.profile.UserProfileResponse
import za.co.alletro.dash.ui.chat.ChannelActivity
import za.co.alletro.dash.ui.chat.ChatActivity

/**
 * Each fragment is created once per activity instance, with the activity passed in. Removing a
 * fragment and later re-adding it reuses the same object. Navigation and back handling are driven
 * entirely by these objects' isAdded and isVisible flags, not by a back stack.
 */
class DashboardActivity : BaseActivity() {

    /**
     * Kept so that removeSearchFragment can rebuild the see-all screen with the list it last
     * showed.
     */
    private var homeModel: HomeModel? = null
    private val homeFragment = HomeFragment.newInstance(this)
    private val ordersFragment = OrdersFragment.newInstance(this)
    private val cartFragment = CartFragment.newInstance(this)
    private val profileFragment = ProfileFragment.newInstance(this)
    private val searchFragment = SearchFragment(this)
    private val seeAllFragment = SeeAllFragment(this)
    private val productDetailsFragment = ProductDetailsFragment.newInstance(this)
    /**
     * The fragment most recently shown. Every transaction hides this one before showing the next,
     * and removeUnActiveFragments decides what to remove from it. It starts as homeFragment before
     * that fragment has been added.
     */
    private var activeFragment: Fragment = homeFragment
    private var pushBroadcastReceiver: PushBroadCastReceiver? = null
    /**
     * Badge view inflated lazily by getBadge. A null value means no live badge is held;
     * removeBadge sets it back to null, so the next addBadge inflates and attaches a fresh view.
     */
    private var cartCountBadge: View? = null
    /**
     * Cached from the navigation bar's first child the first time the badge is inflated.
     */
    private var bottomNavigationMenuView: BottomNavigationMenuView? = null
    /**
     * Filled in by getProfile from the details of a successful response.
     */
    private var userProfileResponse: UserProfileResponse? = null

    /**
     * Handles both user taps and the setSelectedItemId calls in onCreate. Returning true at the
     * end marks the item as selected in every branch, including the login-required ones where the
     * shown fragment does not change.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener {
        when (it.getItemId()) {
            R.id.navHome -> {
                // Skipped when home is already on screen, so repeated taps do not commit redundant
                // transactions.
                if (!homeFragment.isVisible) {
                    showHomeFragment()
                }
            }
            R.id.navOrders -> {
                if (!ordersFragment.isVisible) {
                    // Orders need a login. Guests get the bottom sheet instead, and dismissing it
                    // opens sign-in.
                    if (PrefUtils.isUserLoggedIn(this)) {
                        val transaction = supportFragmentManager.beginTransaction()
                        // A fragment that is not yet in the manager is added hidden in this same
                        // transaction, so the show() call below is the single step that makes it
                        // visible.
                        if (!ordersFragment.isAdded) transaction.add(R.id.fragmentContainer, ordersFragment).hide(ordersFragment)
                        if (homeFragment.isVisible) {
                        } else if (profileFragment.isVisible) {
                        } else if (cartFragment.isVisible) {
                        }
                        transaction.hide(activeFragment).show(ordersFragment)
                        activeFragment = ordersFragment
                        // removeUnActiveFragments commits its own removal transaction before this
                        // one is committed, with activeFragment already set to orders.
                        removeUnActiveFragments()
                        transaction.commit()
                    } else {
                        showLoginBottomAlertFragment("Login Required", "Login to view orders")
                    }
                }
            }
            R.id.navCart -> {
                if (!cartFragment.isVisible) {
                    // This runs while activeFragment still names the previous screen, so the
                    // fragments it removes are chosen relative to that screen rather than to the
                    // cart.
                    removeUnActiveFragments()
                    showCartFragment()
                }
            }
            R.id.navProfile -> {
                if (!profileFragment.isVisible) {
                    // Profile has the same login gate as orders, with its own prompt text.
                    if (PrefUtils.isUserLoggedIn(this)) {
                        val transaction = supportFragmentManager.beginTransaction()
                        if (!profileFragment.isAdded) transaction.add(R.id.fragmentContainer, profileFragment).hide(ordersFragment)
                        transaction.hide(activeFragment).show(profileFragment)
                        transaction.commit()
                        // activeFragment is set after the commit here. removeUnActiveFragments
                        // then removes everything except the profile.
                        activeFragment = profileFragment
                        removeUnActiveFragments()
                    } else {
                        showLoginBottomAlertFragment("Login Required", "Please login to view profile")
                    }
                }
            }
            else -> {
                // Any other menu id shows the profile without checking login and without changing
                // activeFragment.
                val transaction = supportFragmentManager.beginTransaction()
                transaction.hide(activeFragment).show(profileFragment)
                transaction.commit()
            }
        }
        true
    }

    /**
     * Setup runs in this order: receiver, chat deep link, chat, navigation listener, start tab,
     * saved push event, then network fetches. The listener must be attached before the
     * setSelectedItemId calls below, because selecting a tab is what runs the first fragment
     * transaction.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        setUpBroadCast()

        // Opened from a chat notification: jump straight into the channel
        if (intent.action == "OPEN_ACTIVITY_1" && intent.hasExtra("channel")) {
            // A missing extra becomes an empty string, so the single blank check below covers both
            // cases.
            val channel = intent.getStringExtra("channel") ?: ""
            if (channel.isNotBlank()) {
                val gson = Gson()
                val ch = try {
                    // The extra holds JSON for a NotificationChannel. Malformed JSON is printed
                    // and treated as no channel, so the dashboard still opens normally.
                    gson.fromJson(channel, NotificationChannel::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                ch?.let {
                    // The first id argument is the Stream cid form, type and id joined by a colon.
                    // For example, type "messaging" and id "42" give "messaging:42".
                    ChatActivity.startActivity(
                        this@DashboardActivity,
                        "${it.type}:${it.id}",
                        it.id, it.type,
                        false
                    )
                }
            }
        }

        getChatUser()
        // initChat reads the chat user stored in PrefUtils and needs a chat client from the base
        // activity.
        initChat()

        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        // Set by startActivity below from the calling screen. It only chooses which tab is
        // selected first.
        val isFrom: String? = intent.getStringExtra("isFrom")

        when (isFrom) {
            "TrackOrder" -> {
                findViewById<BottomNavigationView>(R.id.navigation).setSelectedItemId(R.id.navOrders)
            }
            "OrderConfirmation" -> {
                findViewById<BottomNavigationView>(R.id.navigation).setSelectedItemId(R.id.navOrders)
            }
            "CompletedOrderDetails" -> {
                // Set before the tab switch below, so the value is already in place when the
                // orders fragment is shown.
                ordersFragment.setSelectedTab(1)
                findViewById<BottomNavigationView>(R.id.navigation).setSelectedItemId(R.id.navOrders)
            }
            "ReOrder" -> {
                findViewById<BottomNavigationView>(R.id.navigation).setSelectedItemId(R.id.navCart)
            }
            "EditProfile" -> {
                findViewById<BottomNavigationView>(R.id.navigation).setSelectedItemId(R.id.navProfile)
            }
            else -> {
                // Any other value, including a missing extra, opens home. Selecting home here is
                // what adds the home fragment for the first time, through the listener.
                findViewById<BottomNavigationView>(R.id.navigation).setSelectedItemId(R.id.navHome)
            }
        }

        // Push data saved elsewhere in the app. It is applied after the isFrom choice, so it can
        // override that choice.
        val firebaseData = PrefUtils.getNotificationData(this)

        if (firebaseData != null && firebaseData.event.isNotBlank()) {
            // These two events move the user to the orders tab. The saved data is left in place
            // for them.
            if (firebaseData.event == "onecart.order.shopper.started" || firebaseData.event == "onecart.order.driver.started") {
                findViewById<BottomNavigationView>(R.id.navigation).setSelectedItemId(R.id.navOrders)
            }
            if (firebaseData.event == "onecart.order.driver.completed" || firebaseData.event == "onecart.order.rate" || firebaseData.event == "rate.order") {
                // Completion and rating events open the rating screen for the order. The saved
                // data is then cleared, so the same prompt is not raised on the next launch.
                RateActivity.startActivity(this, "Home", firebaseData.orderID)
                PrefUtils.setNotificationData(this, null)
            }
        }
        // Offline, both fetches are skipped and only a toast is shown. The cart is fetched for
        // guests too, because every cart request marks the user type as "U" or "A".
        if (Functions.isConnected(this)) {
            if (!isFinishing) {
                getCart()
                if (PrefUtils.isUserLoggedIn(this))
                    // onResume also fetches the profile, so on a first start a logged-in user's
                    // profile is requested from both places.
                    getProfile()
            }
        } else {
            Functions.showToast(this, getString(R.string.internet_connection), 0)
        }
        // Wires the chat bubble. The bubble stays hidden until initChat finds a channel.
        initClickListeners()
    }

    /**
     * Needs both a chat client from the base activity and a stored chat user. If either is
     * missing, it calls initClient and, only when a user is stored, calls itself again. With no
     * stored user, it returns and chat stays off for this screen.
     */
    private fun initChat() {
        val chatUser = PrefUtils.getChatUser(this)
        if (null == baseChatClient() || null == chatUser) {
            initClient()
            if (chatUser != null) {
                initChat()
            }
            return
        }
        // Builds the ChatDomain with offline storage and user presence enabled. The
        // ChatDomain.instance() calls below depend on this build having run first.
        ChatDomain.Builder(baseChatClient()!!, this).offlineEnabled().userPresenceEnabled()
            .build()

        // Retry with a linearly growing delay, up to three retries
        ChatDomain.instance().setRetryPolicy(object : RetryPolicy, com.android.volley.RetryPolicy {
            // The delay grows with the attempt number: attempt 1 waits 1000 ms, attempt 2 waits
            // 2000 ms, and attempt 3 waits 3000 ms.
            override fun retryTimeout(client: ChatClient, attempt: Int, error: ChatError): Int {
                return attempt * 1000
            }

            override fun shouldRetry(client: ChatClient, attempt: Int, error: ChatError): Boolean {
                // Attempt values below 4 retry. For example, attempt 3 retries after 3000 ms, and
                // attempt 4 gives up.
                return attempt < 4
            }

            // The Volley RetryPolicy members return constants, and retry ignores its error.
            override fun getCurrentTimeout(): Int {
                return 2000
            }

            override fun getCurrentRetryCount(): Int {
                return 2
            }

            override fun retry(error: VolleyError?) {

            }
        })

        // Matches channels whose members include the stored chat user's id.
        val filter =
            Filters.and(Filters.`in`("members", listOf(chatUser.userID)))
        val sort = QuerySort<Channel>()

        // Only the first channel of the result is used below.
        ChatDomain.instance().useCases.queryChannels(filter, sort, 1, 1)
            .enqueue(object : Call.Callback<QueryChannelsController> {
            override fun onResult(result: Result<QueryChannelsController>) {
                if (result.isSuccess) {
                    result.data().let {
                        // The channel list is LiveData bound to this activity's lifecycle, so it
                        // keeps updating while the activity lives. A non-empty list stores its
                        // first channel and shows the bubble. An empty list changes nothing, so
                        // the bubble keeps whatever visibility it already had.
                        it.channels.observe(this@DashboardActivity) { channels ->
                            if (channels.isNotEmpty()) {
                                channel = channels[0]
                                if (channels.isNotEmpty()) {
                                    findViewById<RelativeLayout>(R.id.rlChatBubble).visibility = View.VISIBLE
                                } else {
                                    findViewById<RelativeLayout>(R.id.rlChatBubble).visibility = View.GONE
                                }
                            }
                        }
                    }
                }
            }
        })

        // The unread counter is hidden at zero and otherwise shows the number. For example, 5
        // unread messages display "5". The null-safe lookups tolerate a layout without the
        // counter.
        ChatDomain.instance().useCases.getTotalUnreadCount().execute().data().observe(this) {
            if (it == 0) {
                findViewById<TextView>(R.id.unread_message_count)?.visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.unread_message_count)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.unread_message_count)?.text = it.toString()
            }
        }
    }

    private fun initClickListeners() {
        // Opens the channel list screen.
        findViewById<RelativeLayout>(R.id.rlChatBubble)?.setOnClickListener {
            ChannelActivity.startActivity(this)
        }
    }

    /**
     * First channel from the chat query, written by the observer in initChat.
     */
    private var channel: Channel? = null

    /**
     * Each return to this screen refreshes the profile, so the session, update and address checks
     * in getProfile run again after the user visits other screens.
     */
    override fun onResume() {
        super.onResume()
        if (Functions.isConnected(this)) {
            if (!isFinishing && PrefUtils.isUserLoggedIn(this)) {
                getProfile()
            }
        } else {
            Functions.showToast(this, getString(R.string.internet_connection), 0)
        }
    }

    /**
     * Sends the app version and device OS along with the stored session. The progress shown here
     * is closed in both callbacks before anything else happens.
     */
    private fun getProfile() {
        val getProfileRequest: GetProfileRequest = GetProfileRequest()
        getProfileRequest.appVersion = Functions.getAppVersion()
        getProfileRequest.deviceOS = Functions.getDeviceOS()
        showProgress()
        RetroFitService.getService().getProfile(PrefUtils.getSESSION(this), getProfileRequest)
            .enqueue(object :
                Callback<GetProfileResponse> {
                override fun onFailure(call: retrofit2.Call<GetProfileResponse>, t: Throwable) {
                    closeProgress()
                    t.printStackTrace()
                    Log.e("GET_PROFILE", "" + Unit)
                }

                override fun onResponse(
                    call: retrofit2.Call<GetProfileResponse>,
                    response: Response<GetProfileResponse>
                ) {
                    closeProgress()
                    if (response.body() != null) {
                        // On HTTP 200, the body's own status decides what follows. The details and
                        // any new session are saved first. Then status 203 shows the update
                        // dialog, 201 or 403 expire the session, and 204 clears the saved address
                        // and opens the add-address screen.
                        if (response.code().toString() == "200") {
                            userProfileResponse = response.body()!!.details

                            // A blank session in the response leaves the stored one unchanged.
                            if (response.body()!!.session.isNotBlank()) {
                                PrefUtils.setSESSION(
                                    this@DashboardActivity,
                                    response.body()!!.session
                                )
                            }

                            if (response.body()?.status == "203") {
                                showUpdateAppDialog(response.body()!!.message)
                            }

                            if (response.body()?.status == "201") {
                                expiredSessionResponse()
                            } else if (response.body()?.status == "403") {
                                expiredSessionResponse()
                            }

                            if (response.body()?.status == "204") {
                                PrefUtils.setDefaultAddress(this@DashboardActivity, null)
                                PrefUtils.setADDRESS(this@DashboardActivity, "")
                                AddAddressActivity.startActivity(this@DashboardActivity)
                            }
                        } else if (response.body()?.status == "203") {
                            showUpdateAppDialog(response.body()!!.message)
                        } else if (response.body()?.status == "201") {
                            expiredSessionResponse()
                        } else if (response.body()?.status == "403") {
                            expiredSessionResponse()
                        } else Functions.showToast(
                            this@DashboardActivity,
                            response.message() ?: getString(R.string.something_went_wrong),
                            3
                        )

                    } else Functions.showToast(
                        this@DashboardActivity,
                        response.message() ?: getString(R.string.something_went_wrong),
                        3
                    )
                }
            })
    }

    /**
     * Neither back nor an outside tap can cancel the dialog, so the UPDATE button is the only way
     * out. That button dismisses the dialog and runs the store redirect.
     */
    private fun showUpdateAppDialog(message: String) {
        val dialogClickListener =
            DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
                Functions.redirectToPlayStore(this)
            }
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message).setCancelable(false)
            .setPositiveButton("UPDATE", dialogClickListener)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Keeps the receiver in a field so that onDestroy can unregister the same instance from the
     * local broadcast manager.
     */
    private fun setUpBroadCast() {
        pushBroadcastReceiver = PushBroadCastReceiver()
        val intentFilter = IntentFilter("")
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(pushBroadcastReceiver!!, intentFilter)
    }

    /**
     * Unregisters before super.onDestroy. The !! relies on setUpBroadCast having run in onCreate.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(pushBroadcastReceiver!!)
        super.onDestroy()
    }

    /**
     * Dismissing the sheet always opens the sign-in screen, so the prompt doubles as the route to
     * log in.
     */
    private fun showLoginBottomAlertFragment(title: String, description: String) {
        val bottomSheetDialogFragment = BottomAlertFragment(
            title,
            description,
            object : BottomAlertFragment.DismissListener {
                override fun onDismiss() {
                    SignInActivity.startActivity(this@DashboardActivity, "")
                }
            }
        )
        bottomSheetDialogFragment.show(supportFragmentManager, bottomSheetDialogFragment.tag)
    }

    /**
     * Uses the add-hidden, hide-active, show sequence shared by the other screens.
     * removeUnActiveFragments then runs with home active and removes every other fragment.
     */
    private fun showHomeFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        if (!homeFragment.isAdded) transaction.add(R.id.fragmentContainer, homeFragment).hide(homeFragment)
        transaction.hide(activeFragment).show(homeFragment)
        transaction.commit()
        activeFragment = homeFragment
        removeUnActiveFragments()
    }

    /**
     * Unlike the other show helpers, this does not call removeUnActiveFragments; the cart tab
     * listener calls it beforehand.
     */
    private fun showCartFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        if (homeFragment.isVisible) {
        } else if (profileFragment.isVisible) {
        } else if (ordersFragment.isVisible) {
        }
        if (!cartFragment.isAdded) transaction.add(R.id.fragmentContainer, cartFragment).hide(cartFragment)
        transaction.hide(activeFragment).show(cartFragment)
        transaction.commit()
        activeFragment = cartFragment
    }

    /**
     * Public so that fragments can hide the bar. The full-screen helpers below call it as well.
     */
    fun hideNavBar() {
        findViewById<BottomNavigationView>(R.id.navigation).setVisibility(View.GONE)
    }

    private fun showNavBar() {
        findViewById<BottomNavigationView>(R.id.navigation).setVisibility(View.VISIBLE)
    }

    /**
     * One source is expected, either a HomeModel list or a ProductCategory. Each branch clears the
     * other field, so if both are non-null the category wins, because it is applied second. The
     * bar stays hidden until a removal path shows it again.
     */
    fun showSeeAllFragment(homeModel: HomeModel?, productCategory: ProductCategory?) {
        this.homeModel = homeModel
        hideNavBar()
        homeModel?.let {
            seeAllFragment.homeModel = homeModel
            seeAllFragment.productCategory = null
            // A storeID of 0 falls back to the base store id. For example, storeID 0 with a base
            // id of "12" gives 12.
            seeAllFragment.storeID = if (homeModel.storeID != 0) homeModel.storeID else getBaseStoreID().toInt()
        }
        productCategory?.let {
            seeAllFragment.productCategory = productCategory
            seeAllFragment.homeModel = null
            seeAllFragment.storeID = productCategory.storeID
        }
        val transaction = supportFragmentManager.beginTransaction()
        if (!seeAllFragment.isAdded) transaction.add(R.id.fragmentContainer, seeAllFragment).hide(seeAllFragment)
        transaction.hide(activeFragment).show(seeAllFragment)
        transaction.commit()
        activeFragment = seeAllFragment
        removeUnActiveFragments()
    }

    /**
     * Restores the bar and removes see-all. Home is re-added and made active only when it had been
     * removed; otherwise activeFragment keeps its previous value.
     */
    fun removeSeeAllFragment() {
        if (findViewById<BottomNavigationView>(R.id.navigation).getVisibility() == View.GONE) {
            showNavBar()
        }
        val transaction = supportFragmentManager.beginTransaction()
        transaction.remove(seeAllFragment)
        if (!homeFragment.isAdded) {
            transaction.add(R.id.fragmentContainer, homeFragment).show(homeFragment)
            activeFragment = homeFragment
        }
        transaction.commit()
    }

    /**
     * qty is reset to 0 on every call, so the details screen never starts with a previous
     * product's quantity.
     */
    fun showProductDetailsFragment(product: Product) {
        hideNavBar()
        productDetailsFragment.product = product
        productDetailsFragment.qty = 0
        val transaction = supportFragmentManager.beginTransaction()
        if (!productDetailsFragment.isAdded) transaction.add(R.id.fragmentContainer, productDetailsFragment).hide(productDetailsFragment)
        transaction.hide(activeFragment).show(productDetailsFragment)
        transaction.commit()
        activeFragment = productDetailsFragment
        removeUnActiveFragments()
    }

    /**
     * The flags say which screen lies under the details: see-all, search, or home when both are
     * false. The first block removes the details and brings back that screen. For the see-all and
     * home cases, a second transaction then removes the details again and shows the underlying
     * fragment, and the home case also makes home active.
     */
    private fun removeProductDetailsFragment(isSeeAllAdded: Boolean, isSearchAdded: Boolean) {
        if (isSeeAllAdded) {
            if (findViewById<BottomNavigationView>(R.id.navigation).getVisibility() == View.GONE) {
                showNavBar()
            }
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(productDetailsFragment)
            if (!seeAllFragment.isAdded) {
                transaction.add(R.id.fragmentContainer, seeAllFragment).show(seeAllFragment)
                activeFragment = seeAllFragment
            }
            transaction.commit()
        } else if (isSearchAdded) {
            if (findViewById<BottomNavigationView>(R.id.navigation).getVisibility() == View.GONE) {
                showNavBar()
            }
            val transaction = supportFragmentManager.beginTransaction()
            // Search runs without the bar, so the bar is hidden again right after the visibility
            // check above.
            hideNavBar()
            transaction.remove(productDetailsFragment).show(searchFragment)
            transaction.commit()
            activeFragment = searchFragment
        } else {
            if (findViewById<BottomNavigationView>(R.id.navigation).getVisibility() == View.GONE) {
                showNavBar()
            }
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(productDetailsFragment)
            if (!homeFragment.isAdded) {
                transaction.add(R.id.fragmentContainer, homeFragment).show(homeFragment)
                activeFragment = homeFragment
            }
            transaction.commit()
        }
        if (!isSearchAdded) {
            if (isSeeAllAdded) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.remove(productDetailsFragment).show(seeAllFragment)
                transaction.commit()
            } else {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.remove(productDetailsFragment).show(homeFragment)
                activeFragment = homeFragment
                transaction.commit()
            }
        }
    }

    /**
     * The query text and category are reset on every call, so search always opens empty. The
     * stores come from the base activity.
     */
    fun showSearchFragment() {
        hideNavBar()
        searchFragment.searchedText = ""
        searchFragment.stores = getStores()
        searchFragment.categoryID = ""
        val transaction = supportFragmentManager.beginTransaction()
        if (!searchFragment.isAdded) transaction.add(R.id.fragmentContainer, searchFragment).hide(searchFragment)
        transaction.hide(activeFragment).show(searchFragment)
        transaction.commit()
        activeFragment = searchFragment
        removeUnActiveFragments()
    }

    /**
     * After removing search, this returns to home unless see-all is still added. In that case
     * see-all is rebuilt from the saved homeModel, and nothing new is shown if that model is null.
     */
    private fun removeSearchFragment() {
        if (findViewById<BottomNavigationView>(R.id.navigation).getVisibility() == View.GONE) {
            showNavBar()
        }
        val transaction = supportFragmentManager.beginTransaction()
        transaction.remove(searchFragment)
        transaction.commit()
        if (!seeAllFragment.isAdded) showHomeFragment() else {
            homeModel?.let {
                showSeeAllFragment(homeModel, null)
            }
        }
    }

    /**
     * The system default runs only when none of the seven fragments is added. Otherwise the chain
     * below checks stacked screens first: details over see-all, details over search, search over
     * see-all, then single overlay screens, and finally the tabs, which leave through the base
     * activity's double-tap handling.
     */
    override fun onBackPressed() {
        if (!seeAllFragment.isAdded && !productDetailsFragment.isAdded && !searchFragment.isAdded) {
            if (cartFragment.isAdded) {
            } else if (ordersFragment.isAdded) {
            } else if (profileFragment.isAdded) {
            } else if (homeFragment.isAdded) {
            } else {
                super.onBackPressed()
            }
        }
        if (cartFragment.isVisible) {
            // While the cart is visible, back restarts the dashboard with isFrom "Cart", without
            // animation, and finishes this instance. "Cart" matches no case in onCreate, so the
            // new instance opens on home.
            startActivity(this, "Cart")
            overridePendingTransition(0, 0)
            finish()
        }
        if (seeAllFragment.isAdded && productDetailsFragment.isAdded) {
            removeProductDetailsFragment(true, false)
        } else if (searchFragment.isAdded && productDetailsFragment.isAdded) {
            removeProductDetailsFragment(false, true)
        } else if (seeAllFragment.isAdded && searchFragment.isAdded) {
            removeSearchFragment()
        } else if (seeAllFragment.isAdded) {
            removeSeeAllFragment()
        } else if (productDetailsFragment.isAdded) {
            removeProductDetailsFragment(false, false)
        } else if (searchFragment.isAdded) {
            removeSearchFragment()
        } else if (profileFragment.isAdded) {
            doubleTapOnBackPress()
        } else if (ordersFragment.isAdded) {
            doubleTapOnBackPress()
        } else if (homeFragment.isAdded) {
            doubleTapOnBackPress()
        }
    }

    // Detaches every fragment except the currently active one
    private fun removeUnActiveFragments() {
        // Each branch commits one transaction that removes the other fragments. Going back to a
        // removed screen later re-adds the same fragment object.
        if (activeFragment == homeFragment) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(ordersFragment)
            transaction.remove(cartFragment)
            transaction.remove(profileFragment)
            transaction.remove(searchFragment)
            transaction.remove(productDetailsFragment)
            transaction.remove(seeAllFragment)
            transaction.commit()
        } else if (activeFragment == ordersFragment) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(cartFragment)
            transaction.remove(profileFragment)
            transaction.remove(searchFragment)
            transaction.remove(productDetailsFragment)
            transaction.remove(seeAllFragment)
            transaction.remove(homeFragment)
            transaction.commit()
        } else if (activeFragment == cartFragment) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(ordersFragment)
            transaction.remove(homeFragment)
            transaction.remove(profileFragment)
            transaction.remove(searchFragment)
            transaction.remove(productDetailsFragment)
            transaction.remove(seeAllFragment)
            transaction.commit()
        } else if (activeFragment == profileFragment) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(ordersFragment)
            transaction.remove(cartFragment)
            transaction.remove(homeFragment)
            transaction.remove(seeAllFragment)
            transaction.remove(productDetailsFragment)
            transaction.remove(searchFragment)
            transaction.commit()
        } else if (activeFragment == seeAllFragment) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(ordersFragment)
            transaction.remove(cartFragment)
            transaction.remove(homeFragment)
            transaction.remove(profileFragment)
            transaction.remove(productDetailsFragment)
            transaction.remove(searchFragment)
            transaction.commit()
        } else if (activeFragment == productDetailsFragment) {
            // When details is active, searchFragment is the one fragment this branch does not
            // remove.
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(ordersFragment)
            transaction.remove(cartFragment)
            transaction.remove(homeFragment)
            transaction.remove(profileFragment)
            transaction.remove(ordersFragment)
            transaction.remove(seeAllFragment)
            transaction.commit()
        }
    }

    /**
     * The request takes one of three shapes. A substitute sends quantity 0 for the original
     * product id and names the substitute with quantity 1. A product note sends quantity 0 with
     * the note text. Any other call adds one unit of the product.
     */
    fun addToCart(
        product: Product,
        qty: Int,
        incrementQuantityForProductCallBack: () -> Unit,
        isSubstitute: Boolean? = null,
        isAddProductNote: Boolean? = null,
        productNote: String = ""
    ) {
        showProgress()
        val request = AddToCartRequest()
        if (isSubstitute == true) {
            request.storeID = "${product.storeID}"
            request.mallID = getMallID()
            request.productID = product.originalProductID
            request.quantity = 0
            request.substitute_productID = "${product.ID}"
            request.substitute_productQty = 1
        } else if (isAddProductNote == true) {
            request.storeID = "${product.storeID}"
            request.mallID = getMallID()
            request.productID = "${product.ID}"
            request.quantity = 0
            request.product_note = productNote
        } else {
            request.storeID = "${product.storeID}"
            request.mallID = getMallID()
            request.productID = "${product.ID}"
            request.quantity = 1
        }
        if (PrefUtils.isUserLoggedIn(this))
            // "U" marks a logged-in user and "A" a guest. All four cart requests in this class
            // apply the same rule.
            request.type = "U"
        else request.type = "A"

        CartService.addToCart(
            PrefUtils.getSESSION(this),
            request, object : CartService.OnAddToCart {
                override fun onAddToCart(it: AddToCartResponse) {
                    closeProgress()
                    // On 200, the caller's callback runs first, then the cart is reloaded to
                    // refresh the badge, and the add is logged to analytics. Statuses 201 and 403
                    // expire the session, and any other status shows the server's message.
                    when (it.status) {
                        "200" -> {
                            incrementQuantityForProductCallBack.invoke()
                            getCart()
                            FireBaseAnalytics.productAddedToCart(
                                this@DashboardActivity,
                                product,
                                firebaseAnalytics
                            )
                        }

                        "201" -> {
                            expiredSessionResponse()
                        }

                        "403" -> {
                            expiredSessionResponse()
                        }

                        "400" -> {
                            Functions.showToast(
                                this@DashboardActivity,
                                it.message,
                                3
                            )
                        }

                        else -> {
                            Functions.showToast(
                                this@DashboardActivity,
                                it.message,
                                3
                            )
                        }
                    }
                }

                override fun onError() {
                    closeProgress()
                    Functions.showToast(this@DashboardActivity, getString(R.string.something_went_wrong), 3)
                }
            }
        )
    }

    /**
     * customerID carries the session value, and qty defaults to 1. On success, the cart reloads
     * before the caller's decrement callback runs, which is the reverse of the order used in
     * addToCart.
     */
    fun removeFromCart(
        product: Product,
        qty: Int = 1,
        decrementQuantityForProductCallBack: () -> Unit
    ) {
        showProgress()
        val removeFromCartRequest = RemoveFromCartRequest()
        removeFromCartRequest.customerID = PrefUtils.getSESSION(this)
        removeFromCartRequest.productID = "${product.ID}"
        removeFromCartRequest.quantity = qty
        if (PrefUtils.isUserLoggedIn(this))
            removeFromCartRequest.type = "U"
        else removeFromCartRequest.type = "A"

        CartService.removeFromCart(removeFromCartRequest, object : CartService.OnRemoveFromCart {
            override fun onRemoveFromCart(it: RemoveFromCartResponse) {
                closeProgress()
                when (it.status) {
                    "200" -> {
                        getCart()
                        decrementQuantityForProductCallBack.invoke()
                    }

                    "201" -> {
                        expiredSessionResponse()
                    }

                    "403" -> {
                        expiredSessionResponse()
                    }

                    else -> {
                        Functions.showToast(
                            this@DashboardActivity,
                            it.message,
                            3
                        )
                    }
                }
            }

            override fun onError() {
                closeProgress()
                Functions.showToast(
                    this@DashboardActivity,
                    getString(R.string.something_went_wrong),
                    3
                )
            }
        })
    }

    /**
     * Reloads the cart without a progress dialog. On 200 with details, it stores the cart id and
     * cart data, then sets the badge to the number of product lines. For example, three lines of
     * any quantities show "3", and no lines remove the badge.
     */
    private fun getCart() {
        val getCartRequest = GetCartRequest()
        getCartRequest.customerID = PrefUtils.getSESSION(this)
        if (PrefUtils.isUserLoggedIn(this))
            getCartRequest.type = "U"
        else getCartRequest.type = "A"

        CartService.getCart(
            PrefUtils.getSESSION(this),
            getCartRequest,
            object : CartService.OnGetCart {
                override fun onGetCart(it: GetCartResponse) {
                    if (it.status == "200" && it.details != null) {
                        if (it.details != null) {
                            PrefUtils.setCARTID(this@DashboardActivity, it.details!!.cartID.toString())
                            SharedPrefManager.setCartData(this@DashboardActivity, it.details)
                        }
                        val products = it.details?.products
                        if (null != products && products.isNotEmpty()) {
                            addBadge(products.size.toString())
                        } else {
                            removeBadge()
                        }
                    } else if (it.status == "201" || it.status == "403") {
                        expiredSessionResponse()
                    } else {
                        // Any other status clears the stored cart and item count but leaves the
                        // badge as it is.
                        SharedPrefManager.setCartData(this@DashboardActivity, null)
                        PrefUtils.setCartItem(this@DashboardActivity, 0)
                    }
                }

                override fun onError() {
                    Functions.showToast(this@DashboardActivity, getString(R.string.something_went_wrong), 3)
                }
            })
    }

    /**
     * Public, and updates only the badge. Here 201 and 403 are compared against the HTTP code,
     * whereas getProfile reads those statuses from the body.
     */
    fun getCartCount() {
        val cartCountRequest = GetCartCountRequest()
        if (PrefUtils.isUserLoggedIn(this))
            cartCountRequest.type = "U"
        else cartCountRequest.type = "A"

        RetroFitService.getService().getCartCount(
            PrefUtils.getSESSION(this),
            cartCountRequest
        ).enqueue(object :
            Callback<GetCartCountResponse> {
            override fun onFailure(call: retrofit2.Call<GetCartCountResponse>, t: Throwable) {
                closeProgress()
                t.printStackTrace()
                Log.e("GET_CART_COUNT", "" + Unit)
            }

            override fun onResponse(
                call: retrofit2.Call<GetCartCountResponse>,
                response: Response<GetCartCountResponse>
            ) {
                if (response.body() != null) {
                    if (response.code().toString() == "200") {
                        val count = response.body()!!.count
                        // A count of 0 or less removes the badge.
                        if (count > 0) {
                            addBadge(count.toString())
                        } else {
                            removeBadge()
                        }
                    } else if (response.code().toString() == "201" || response.code()
                            .toString() == "403"
                    ) {
                        expiredSessionResponse()
                    } else Functions.showToast(
                        this@DashboardActivity,
                        response.message() ?: getString(R.string.something_went_wrong),
                        3
                    )
                } else Functions.showToast(
                    this@DashboardActivity,
                    response.message() ?: getString(R.string.something_went_wrong),
                    3
                )
            }
        })
    }

    /**
     * Inflates the badge once and caches it. The menu view is taken as the navigation bar's first
     * child, and the cast requires it to be a BottomNavigationMenuView. The badge is inflated
     * without attaching it; addBadge attaches it.
     */
    private fun getBadge(): View? {
        if (cartCountBadge != null) return cartCountBadge
        bottomNavigationMenuView = findViewById<BottomNavigationView>(R.id.navigation).getChildAt(0) as BottomNavigationMenuView
        cartCountBadge = LayoutInflater.from(this).inflate(
            R.layout.cart_count_text,
            bottomNavigationMenuView,
            false
        )
        return cartCountBadge
    }

    /**
     * When a badge is already held, only its text changes. Otherwise a new badge is inflated and
     * attached to the cart item, but only for a count above zero. Callers pass integer strings,
     * which toInt needs.
     */
    private fun addBadge(count: String) {
        if (cartCountBadge != null) {
            cartCountBadge?.findViewById<TextView>(R.id.txtCartCount)?.text = count
        } else {
            getBadge()
            if (cartCountBadge == null || bottomNavigationMenuView == null) return
            if (count.toInt() > 0) {
                cartCountBadge?.findViewById<TextView>(R.id.txtCartCount)?.text = count
                // The cart tab is the third item of the bottom navigation
                val navigationItemView = bottomNavigationMenuView?.getChildAt(2) as BottomNavigationItemView
                navigationItemView.addView(cartCountBadge)
            }
        }
    }

    /**
     * Hides the text and drops the reference without detaching the view from the menu item. The
     * next addBadge therefore inflates and attaches a new badge beside the hidden one.
     */
    private fun removeBadge() {
        if (cartCountBadge != null) {
            cartCountBadge!!.findViewById<TextView>(R.id.txtCartCount).visibility = View.GONE
            cartCountBadge = null
        }
    }

    /**
     * Runs the given edits on a new transaction and commits it in a single call.
     */
    private inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> Unit) {
        beginTransaction().apply { func() }.commit()
    }

    /**
     * Drops the last chars characters; for example, ("abc", 1) gives "ab". A negative chars value,
     * or one larger than the length, makes substring throw.
     */
    fun removeLastChars(str: String, chars: Int): String {
        return str.substring(0, str.length - chars)
    }

    companion object {
        /**
         * Entry point for other screens. isFrom picks the starting tab in onCreate, and a null
         * activity makes the call do nothing.
         */
        fun startActivity(activity: BaseActivity?, isFrom: String) {
            activity?.apply {
                val intent = Intent(activity, DashboardActivity::class.java)
                intent.putExtra("isFrom", isFrom)
                Functions.fireIntent(activity, intent, true)
            }
        }
    }

}

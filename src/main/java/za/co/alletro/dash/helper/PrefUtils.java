/*
 * Static helpers that read and write app state through the Prefs wrapper, each keyed by one of the
 * string constants below. Plain values (session, tokens, ids, counts, flags) are saved directly.
 * Model objects are turned into JSON strings with Gson on save and parsed back into their class on
 * read. The one exception is the home response, which is held only in a static field for the life
 * of the process. The shared state is therefore the preference store plus that field. Any caller
 * can overwrite a value, and the last write wins.
 */
package za.co.alletro.dash.helper;

import android.content.Context;

import co.za.alletro.dash.model.responseModels.BaseResponse;

import com.google.gson.Gson;

import retrofit2.Response;

import za.co.alletro.dash.model.responseModels.MallResponse;
import za.co.alletro.dash.model.responseModels.StoreDetail;
import za.co.alletro.dash.model.responseModels.SubstitutesAndProductNotes;
import za.co.alletro.dash.model.responseModels.UserResponse;
import za.co.alletro.dash.model.responseModels.chat.ChatUser;
import za.co.alletro.dash.model.responseModels.home.HomeResponse;
import za.co.alletro.dash.model.responseModels.nearestMall.MallModel;
import za.co.alletro.dash.model.responseModels.notifications.OrdersNotification;
import za.co.alletro.dash.model.responseModels.profile.UserAddress;
import za.co.alletro.dash.ui.BaseActivity;

public class PrefUtils {

    // kept in memory only, not persisted
    private static Response<BaseResponse<HomeResponse>> homeResponse;
    /**
     * Each constant is the exact key text a value is stored under. Editing the text of a key makes
     * values already saved under the old text unreachable, and readers then get their defaults.
     * NOTIFICATION_DATA, for example, is stored under the text NOTIFICATION_TYPE, so renaming the
     * constant is harmless but changing the string is not.
     */
    private static String SESSION = "SESSION";
    private static String SIGN_IN = "SIGN_IN";
    private static String CUSTOMER_PROFILE = "CUSTOMER_PROFILE";
    private static String COMPLETE_ORDERID = "COMPLETE_ORDERID";
    private static String CARTID = "cartid";
    private static String FCM_TOKEN = "FCM_TOKEN";
    private static String CART_ITEM = "cart_item";
    private static String SESSION_VALID = "session_valid";
    private static String STORE_DETAIL = "store_detail";
    private static String COUPON = "coupon";
    private static String SEARCHED_TEXT = "searched_text";
    private static String ADDRESS = "ADDRESS";
    private static String DEFAULT_ADDRESS = "DEFAULT_ADDRESS";
    private static String LATLONG = "LATLONG";
    private static String DEEP_LINK_WALLET = "wallet_deep_link";
    private static String STORE_DISTANCE = "STORE_DISTANCE";
    private static String STORE_DURATION = "STORE_DURATION";
    private static String DID_VIEW_DEALS_PAGE = "DID_VIEW_DEALS_PAGE";
    private static String REFRESH_ORDERS_VIEW = "REFRESH_ORDERS_VIEW";
    private static String SUBSTITUTE_ID = "substitute_id";
    private static String PRODUCT_NOTE = "product_note";
    private static String REFERRAL_CODE = "REFERRAL_CODE";
    private static String NOTIFICATION_DATA = "NOTIFICATION_TYPE";
    private static String DEALS_ON_BOARDING = "DEALS_ON_BOARDING";
    private static String NEAREST_MALL_MODEL = "NEAREST_MALL_MODEL";
    private static String SUBSTITUTES_AND_PRODUCT_NOTE = "SUBSTITUTES_AND_PRODUCT_NOTE";
    private static final String RE_ORDER = "RE_ORDER";
    private static String SHOWED_CLOSED_STORE_MESSAGE = "SHOWED_CLOSED_STORE_MESSAGE";
    private static final String CHAT_USER = "CHAT_USER";
    private static String CHAT_FCM_TOKEN = "CHAT_FCM_TOKEN";
    private static String CHAT_BUBBLE = "CHAT_BUBBLE";
    private static String LAST_ORDER_ID = "LAST_ORDER_ID";
    private static final String STREAM_CONN_ID = "STREAM_CONN_ID";
    private static String CURRENT_ORDER_STATUS = "CURRENT_ORDER_STATUS";
    private static final String MALL = "MALL";

    /**
     * Setters skip the write entirely when the context is null, so the previously stored value
     * stays in place and no error is raised.
     */
    public static void setSESSION(Context context, String sess) {
        if (context != null) {
            Prefs.Companion.with(context).save(SESSION, sess);
        }
    }

    /**
     * Returns an empty string when no session has been saved. The getters do not check the context
     * for null the way the setters do.
     */
    public static String getSESSION(Context context) {
        return Prefs.Companion.with(context).getString(SESSION, "");
    }


    /**
     * The login flag takes a BaseActivity, not a plain Context, so it can only be set from an
     * activity of that type.
     */
    public static void setLoggedIn(BaseActivity mContext, boolean b) {
        if (mContext != null) {
            Prefs.Companion.with(mContext).save(SIGN_IN, b);
        }
    }

    public static boolean isUserLoggedIn(BaseActivity mContext) {
        return Prefs.Companion.with(mContext).getBoolean(SIGN_IN, false);
    }

    public static void setStoreDistance(Context mContext, String value) {
        if (mContext != null) {
            Prefs.Companion.with(mContext).save(STORE_DISTANCE, value);
        }
    }

    public static String getStoreDistance(Context mContext) {
        return Prefs.Companion.with(mContext).getString(STORE_DISTANCE, "");
    }

    /**
     * Duration is stored as an int, while distance above is stored as a String. Callers must use
     * the matching getter type for each key.
     */
    public static void setStoreDuration(Context mContext, int value) {
        if (mContext != null) {
            Prefs.Companion.with(mContext).save(STORE_DURATION, value);
        }
    }

    /**
     * Returns 0 when nothing has been stored, so 0 cannot be told apart from a real zero duration.
     */
    public static int getStoreDuration(Context mContext) {
        return Prefs.Companion.with(mContext).getInt(STORE_DURATION, 0);
    }

    public static void setADDRESS(Context mContext, String value) {
        if (mContext != null) {
            Prefs.Companion.with(mContext).save(ADDRESS, value);
        }
    }

    public static String getADDRESS(Context mContext) {
        return Prefs.Companion.with(mContext).getString(ADDRESS, "");
    }


    /**
     * The object is serialized before the null-context check, so the JSON is built even when
     * nothing gets saved. Passing a null address stores the text null, which reads back as a null
     * object.
     */
    public static void setDefaultAddress(BaseActivity mContext, UserAddress address) {
        Gson gson = new Gson();
        final String responseString = gson.toJson(address);

        if (mContext != null) {
            Prefs.Companion.with(mContext).save(DEFAULT_ADDRESS, responseString);
        }
    }

    /**
     * Reads the JSON and parses it. With nothing stored, the empty default makes Gson return null.
     * Malformed JSON is logged and also yields null, so callers must handle null in both cases.
     */
    public static UserAddress getDefaultAddress(BaseActivity mContext) {
        UserAddress baseModel = null;
        Gson gson = new Gson();
        String responseString = Prefs.Companion.with(mContext).getString(DEFAULT_ADDRESS, "");
        try {
            baseModel = gson.fromJson(responseString, UserAddress.class);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return baseModel;
    }

    public static void setLatLong(BaseActivity mContext, String value) {
        if (mContext != null) {
            Prefs.Companion.with(mContext).save(LATLONG, value);
        }
    }

    /**
     * Falls back to the text 0.00,0.00 rather than an empty string. A caller splitting on the
     * comma therefore always gets two parts, even before any location has been saved.
     */
    public static String getLatLong(BaseActivity mContext) {
        return Prefs.Companion.with(mContext).getString(LATLONG, "0.00,0.00");
    }

    /**
     * Same save pattern as the default address: Gson to JSON, then a write under CUSTOMER_PROFILE
     * only when the context is present.
     */
    public static void setCustomerData(BaseActivity mContext, UserResponse userResponse) {
        Gson gson = new Gson();
        final String responseString = gson.toJson(userResponse);

        if (mContext != null) {
            Prefs.Companion.with(mContext).save(CUSTOMER_PROFILE, responseString);
        }
    }

    /**
     * Returns null when no profile has been saved or the stored JSON cannot be parsed into
     * UserResponse.
     */
    public static UserResponse getCustomerData(BaseActivity mContext) {
        UserResponse baseModel = null;
        Gson gson = new Gson();
        String responseString = Prefs.Companion.with(mContext).getString(CUSTOMER_PROFILE, "");
        try {
            baseModel = gson.fromJson(responseString, UserResponse.class);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return baseModel;
    }

    /**
     * Order ids here are stored as int and default to 0. LAST_ORDER_ID further down keeps its
     * order id as a String instead.
     */
    public static void setCompleteOrderid(Context mContext, int orderId) {
        if (mContext != null) {
            Prefs.Companion.with(mContext).save(COMPLETE_ORDERID, orderId);
        }
    }

    public static int getCompleteOrderid(Context mContext) {
        return Prefs.Companion.with(mContext).getInt(COMPLETE_ORDERID, 0);
    }

    public static void setFCMToken(Context mContext, String token) {
        if (mContext != null) {
            Prefs.Companion.with(mContext).save(FCM_TOKEN, token);
        }
    }

    public static String getFCMToken(Context mContext) {
        return Prefs.Companion.with(mContext).getString(FCM_TOKEN, "");
    }

    public static void setChatFCMToken(Context mContext, String token) {
        if (mContext != null) {
            Prefs.Companion.with(mContext).save(CHAT_FCM_TOKEN, token);
        }
    }

    public static String getChatFCMToken(Context mContext) {
        return Prefs.Companion.with(mContext).getString(CHAT_FCM_TOKEN, "");
    }

    /**
     * Stores a count of cart items, not the items themselves. The cart's identity is kept
     * separately under CARTID.
     */
    public static void setCartItem(Context mContext, int count) {
        if (mContext != null) {
            Prefs.Companion.with(mContext).save(CART_ITEM, count);
        }
    }

    public static int getCartItem(Context mContext) {
        return Prefs.Companion.with(mContext).getInt(CART_ITEM, 0);
    }

    /**
     * The substitute id reads back as 0 when unset, so 0 acts as "none selected" for callers.
     */
    public static void setSubstituteId(Context mContext, int substituteId) {
        if (mContext != null) {
            Prefs.Companion.with(mContext).save(SUBSTITUTE_ID, substituteId);
        }
    }

    public static int getSubstituteId(Context mContext) {
        return Prefs.Companion.with(mContext).getInt(SUBSTITUTE_ID, 0);
    }

    public static void setCARTID(Context mContext, String cartId) {
        if (mContext != null) {
            Prefs.Companion.with(mContext).save(CARTID, cartId);
        }
    }

    public static String getCARTID(Context mContext) {
        return Prefs.Companion.with(mContext).getString(CARTID, "");
    }

    public static void setSessionValid(BaseActivity mContext, boolean isValid) {
        if (mContext != null) {
            Prefs.Companion.with(mContext).save(SESSION_VALID, isValid);
        }
    }

    /**
     * Saves under the single shared STORE_DETAIL key. setStoreDetailVendor keeps separate
     * per-vendor copies under other keys.
     */
    public static void setStoreDetail(BaseActivity mContext, StoreDetail storeDetail) {
        Gson gson = new Gson();
        final String responseString = gson.toJson(storeDetail);

        if (mContext != null) {
            Prefs.Companion.with(mContext).save(STORE_DETAIL, responseString);
        }
    }

    /**
     * Unlike the other JSON getters, a parse failure here is swallowed without logging. The only
     * sign of it is the null result.
     */
    public static StoreDetail getStoreDetail(BaseActivity mContext) {
        StoreDetail baseModel = null;
        Gson gson = new Gson();
        String responseString = Prefs.Companion.with(mContext).getString(STORE_DETAIL, "");
        try {
            baseModel = gson.fromJson(responseString, StoreDetail.class);
        } catch (Exception ignore) {
        }
        return baseModel;
    }

    /**
     * The key is the base text followed by the vendor id, so vendor 12 is stored under
     * store_detail12. This never collides with the plain store_detail key, because the vendor id
     * always appends characters.
     */
    public static void setStoreDetailVendor(BaseActivity mContext, StoreDetail storeDetail, int vendorID) {
        Gson gson = new Gson();
        final String responseString = gson.toJson(storeDetail);

        if (mContext != null) {
            Prefs.Companion.with(mContext).save(STORE_DETAIL+vendorID, responseString);
        }
    }

    /**
     * Must be called with the same vendorID used when saving. A different id reads a different key
     * and returns null.
     */
    public static StoreDetail getStoreDetailVendor(BaseActivity mContext, int vendorID) {
        StoreDetail baseModel = null;
        Gson gson = new Gson();
        String responseString = Prefs.Companion.with(mContext).getString(STORE_DETAIL+vendorID, "");
        try {
            baseModel = gson.fromJson(responseString, StoreDetail.class);
        } catch (Exception ignore) {
        }
        return baseModel;
    }

    /**
     * Held only in a static field, so the response is lost when the process is killed and is never
     * written to preferences. The context argument is not used.
     */
    public static void setHomeResponse(BaseActivity mContext, Response<BaseResponse<HomeResponse>> response) {
        homeResponse = response;
    }

    /**
     * Returns null until setHomeResponse has been called in the current process.
     */
    public static Response<BaseResponse<HomeResponse>> getHomeResponse(BaseActivity mContext) {
        return homeResponse;
    }

    public static void setSearchText(BaseActivity mContext, String text) {
        if (mContext != null) {
            Prefs.Companion.with(mContext).save(SEARCHED_TEXT, text);
        }
    }

    public static String getSearchText(BaseActivity mContext) {
        return Prefs.Companion.with(mContext).getString(SEARCHED_TEXT, "");
    }

    public static void setIsWalletDeepLink(BaseActivity activity, boolean isDeepLink) {
        if (activity != null) {
            Prefs.Companion.with(activity).save(DEEP_LINK_WALLET, isDeepLink);
        }
    }

    public static boolean getIsWalletDeepLink(BaseActivity activity) {
        return Prefs.Companion.with(activity).getBoolean(DEEP_LINK_WALLET, false);
    }

    /**
     * A null activity returns true, so a caller that shows the deals page only when this is false
     * will not show it without an activity.
     */
    public static boolean getDidViewDeals(BaseActivity activity) {
        if (activity !=null){
            return Prefs.Companion.with(activity).getBoolean(DID_VIEW_DEALS_PAGE, false);
        }
        return true;
    }

    /**
     * This can only set the flag to true. Nothing in this class clears it.
     */
    public static void setDidViewDeals(BaseActivity activity) {
        if (activity !=null){
            Prefs.Companion.with(activity).save(DID_VIEW_DEALS_PAGE, true);
        }
    }

    public static void setRefreshOrdersView(BaseActivity activity, boolean refresh) {
        if (activity != null) {
            Prefs.Companion.with(activity).save(REFRESH_ORDERS_VIEW, refresh);
        }
    }

    public static boolean getRefreshOrdersView(BaseActivity activity) {
        return Prefs.Companion.with(activity).getBoolean(REFRESH_ORDERS_VIEW, false);
    }

    public static void setReferralCode(BaseActivity mContext, String text) {
        if (mContext != null) {
            Prefs.Companion.with(mContext).save(REFERRAL_CODE, text);
        }
    }

    public static String getReferralCode(BaseActivity mContext) {
        return Prefs.Companion.with(mContext).getString(REFERRAL_CODE, "");
    }

    /**
     * Serialized with Gson and saved under the key text NOTIFICATION_TYPE. The getter below reads
     * that same key.
     */
    public static void setNotificationData(BaseActivity activity, OrdersNotification data) {
        Gson gson = new Gson();
        final String responseString = gson.toJson(data);
        if (activity != null) {
            Prefs.Companion.with(activity).save(NOTIFICATION_DATA, responseString);
        }
    }

    /**
     * Returns null when nothing is stored or the JSON does not match OrdersNotification. Parse
     * errors are printed.
     */
    public static OrdersNotification getNotificationData(BaseActivity activity) {
        OrdersNotification baseModel = null;
        Gson gson = new Gson();
        String responseString = Prefs.Companion.with(activity).getString(NOTIFICATION_DATA, "");
        try {
            baseModel = gson.fromJson(responseString, OrdersNotification.class);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return baseModel;
    }

    /**
     * Same rule as getDidViewDeals: with a null activity the onboarding counts as already shown,
     * and the result is true.
     */
    public static boolean shownDealsOnBoarding(BaseActivity activity) {
        if (activity !=null){
            return Prefs.Companion.with(activity).getBoolean(DEALS_ON_BOARDING, false);
        }
        return true;
    }

    public static void setShownDealsOnBoarding(BaseActivity activity) {
        if (activity !=null){
            Prefs.Companion.with(activity).save(DEALS_ON_BOARDING, true);
        }
    }

    /**
     * Saves the nearest-mall model. The separate MALL key near the end of the class holds a
     * MallResponse, and the two are independent values.
     */
    public static void setMallData(BaseActivity activity, MallModel data) {
        Gson gson = new Gson();
        final String responseString = gson.toJson(data);
        if (activity != null) {
            Prefs.Companion.with(activity).save(NEAREST_MALL_MODEL, responseString);
        }
    }

    public static MallModel getMallData(BaseActivity activity) {
        MallModel baseModel = null;
        Gson gson = new Gson();
        String responseString = Prefs.Companion.with(activity).getString(NEAREST_MALL_MODEL, "");
        try {
            baseModel = gson.fromJson(responseString, MallModel.class);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return baseModel;
    }

    public static void setSubstitutesAndProductNoteData(BaseActivity activity, SubstitutesAndProductNotes data) {
        Gson gson = new Gson();
        final String responseString = gson.toJson(data);
        if (activity != null) {
            Prefs.Companion.with(activity).save(SUBSTITUTES_AND_PRODUCT_NOTE, responseString);
        }
    }

    /**
     * Returns null if nothing has been saved or parsing fails, so callers need a null check before
     * reading substitutes or notes.
     */
    public static SubstitutesAndProductNotes getSubstitutesAndProductNoteData(BaseActivity activity) {
        SubstitutesAndProductNotes baseModel = null;
        Gson gson = new Gson();
        String responseString = Prefs.Companion.with(activity).getString(SUBSTITUTES_AND_PRODUCT_NOTE, "");
        try {
            baseModel = gson.fromJson(responseString, SubstitutesAndProductNotes.class);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return baseModel;
    }

    public static void setIsReOrder(BaseActivity activity, boolean isReOrder) {
        if (activity != null) {
            Prefs.Companion.with(activity).save(RE_ORDER, isReOrder);
        }
    }

    public static boolean getIsReOrder(BaseActivity activity) {
        return Prefs.Companion.with(activity).getBoolean(RE_ORDER, false);
    }

    /**
     * Defaults to false, so the closed-store message counts as not yet shown until the setter
     * stores true.
     */
    public static boolean getShowedClosedStoreMessage(BaseActivity activity) {
        return Prefs.Companion.with(activity).getBoolean(SHOWED_CLOSED_STORE_MESSAGE, false);
    }

    /**
     * The if has no braces, so it guards only the single save statement that follows it.
     */
    public static void setShowedClosedStoreMessage(BaseActivity activity,boolean hasSeen) {
        if (activity != null)
        Prefs.Companion.with(activity).save(SHOWED_CLOSED_STORE_MESSAGE, hasSeen);
    }

    /**
     * A null user is stored as the JSON text null, which getChatUser later returns as a null
     * object.
     */
    public static void setChatUser(BaseActivity mContext, ChatUser user) {

        Gson gson = new Gson();
        final String responseString = gson.toJson(user);

        if (mContext != null) {
            Prefs.Companion.with(mContext).save(CHAT_USER, responseString);
        }
    }

    public static ChatUser getChatUser(BaseActivity mContext) {
        ChatUser baseModel = null;
        Gson gson = new Gson();
        String responseString = Prefs.Companion.with(mContext).getString(CHAT_USER, "");
        try {
            baseModel = gson.fromJson(responseString, ChatUser.class);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return baseModel;
    }

    /**
     * The chat bubble is off by default until setShowChatBubble stores true.
     */
    public static boolean getShowChatBubble(BaseActivity activity) {
        return Prefs.Companion.with(activity).getBoolean(CHAT_BUBBLE, false);
    }

    public static void setShowChatBubble(BaseActivity activity, boolean enable) {
        if (activity != null) {
            Prefs.Companion.with(activity).save(CHAT_BUBBLE, enable);
        }
    }

    /**
     * Accepts any Context rather than BaseActivity, like the other id and token setters nearby, so
     * it can be called from outside an activity.
     */
    public static void setLastOrderID(Context activity, String orderId) {
        if (activity != null) {
            Prefs.Companion.with(activity).save(LAST_ORDER_ID, orderId);
        }
    }

    public static String getLastOrderID(Context activity) {
        return Prefs.Companion.with(activity).getString(LAST_ORDER_ID, "");
    }

    /**
     * The stream connection id is kept as text and defaults to an empty string when unset.
     */
    public static void setStreamConnID(Context activity, String connectionId) {
        if (activity != null) {
            Prefs.Companion.with(activity).save(STREAM_CONN_ID, connectionId);
        }
    }

    public static String getStreamConnID(Context activity) {
        return Prefs.Companion.with(activity).getString(STREAM_CONN_ID, "");
    }

    /**
     * Serializes the MallResponse and stores it under MALL only when the activity is not null.
     */
    public static void setMall(BaseActivity mContext, MallResponse mallResponse) {

        Gson gson = new Gson();
        final String responseString = gson.toJson(mallResponse);

        if (mContext != null) {
            Prefs.Companion.with(mContext).save(MALL, responseString);
        }

    }

    /**
     * Returns null when no mall has been saved, because Gson returns null for the empty default,
     * or when the stored JSON fails to parse.
     */
    public static MallResponse getMall(BaseActivity mContext) {
        MallResponse baseModel = null;
        Gson gson = new Gson();
        String responseString = Prefs.Companion.with(mContext).getString(MALL, "");
        try {
            baseModel = gson.fromJson(responseString, MallResponse.class);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return baseModel;
    }

}

package za.co.alletro.dash.helper

import android.content.Context

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson

import za.co.alletro.dash.model.responseModels.cart.CartModel
import za.co.alletro.dash.model.responseModels.profile.UserAddress

/**
 * Keeps the cached cart, the customer's addresses and the store location as Gson JSON in Prefs.
 */
object SharedPrefManager {

    private const val CART_DATA = "CART_DATA"
    private const val CUSTOMER_ADDRESSES = "CUSTOMER_ADDRESSES"
    private const val STORE_LAT_LNG = "STORE_LAT_LNG"

    /**
     * A null cart is stored as the JSON text "null", which reads back as null.
     */
    fun setCartData(context: Context, cartModel: CartModel?) {
        Prefs.with(context).save(CART_DATA, Gson().toJson(cartModel))
    }

    /**
     * Returns null when no cart is cached or the stored JSON no longer parses.
     */
    fun getCartData(context: Context): CartModel? {
        return try {
            // With no cart cached the stored text is "", and Gson returns null for it rather than
            // throwing.
            Gson().fromJson(Prefs.with(context).getString(CART_DATA, ""), CartModel::class.java)
        } catch (e: Exception) {
            // Every parse failure is swallowed, so a cart saved in a form CartModel can no longer
            // read is dropped and not thrown.
            e.printStackTrace()
            null
        }
    }

    fun setCustomerAddresses(context: Context, addresses: List<UserAddress>) {
        // The whole list is rewritten each time; an empty list is stored as "[]".
        Prefs.with(context).save(CUSTOMER_ADDRESSES, Gson().toJson(addresses))
    }

    fun setStoreLatLng(context: Context, latLng: LatLng) {
        // LatLng is written field by field, as latitude and longitude.
        Prefs.with(context).save(STORE_LAT_LNG, Gson().toJson(latLng))
    }
}

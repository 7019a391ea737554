/*
 * Builds analytics events for product views, cart additions, cancelled orders, coupons, checkout,
 * purchase, search, unserved addresses, sign-up and cart views, and logs each on the
 * FirebaseAnalytics instance the caller passes in. Each method fills a fresh ParametersBuilder
 * with string or double values, turns it into a Bundle with getBundle, and logs it under a fixed
 * event name. Nothing is kept between calls, so the methods can be called in any order. The three
 * cart-based methods read the saved cart through SharedPrefManager and log nothing when the cart
 * or its product list is null.
 */
package za.co.alletro.dash.helper

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.util.Date
import za.co.alletro.dash.model.responseModels.Product
import za.co.alletro.dash.model.responseModels.orders.Order
import za.co.alletro.dash.model.responseModels.profile.UserAddress
import za.co.alletro.dash.ui.BaseActivity

object FireBaseAnalytics {

    /**
     * Sends the same parameters as productAddedToCart; only the event name differs. Currency is
     * always the literal "ZAR", and mall is the activity's getMallID value turned into text.
     */
    fun productViewed(context: BaseActivity, product: Product, firebaseAnalytics: FirebaseAnalytics) {
        var bundle = ParametersBuilder()
        bundle.param("product_id",product.ID.toString())
        bundle.param("name",product.name)
        bundle.param("price",product.price)
        bundle.param("currency","ZAR")
        bundle.param("mall",context.getMallID().toString())
        bundle.param("image_url",product.imageURL)
        firebaseAnalytics.logEvent("ProductViewed",bundle.getBundle())
    }

    /**
     * The same as productViewed, apart from the "ProductAdded" event name.
     */
    fun productAddedToCart(context: BaseActivity, product: Product, firebaseAnalytics: FirebaseAnalytics) {
        var bundle = ParametersBuilder()
        bundle.param("product_id",product.ID.toString())
        bundle.param("name",product.name)
        bundle.param("price",product.price)
        bundle.param("currency","ZAR")
        bundle.param("mall",context.getMallID().toString())
        bundle.param("image_url",product.imageURL)
        firebaseAnalytics.logEvent("ProductAdded",bundle.getBundle())
    }

    /**
     * Only the order ID is sent; the context argument is not read here.
     */
    fun orderCancelled(context: BaseActivity, order: Order, firebaseAnalytics: FirebaseAnalytics) {
        var bundle = ParametersBuilder()
        bundle.param("order_id",order.ID)
        firebaseAnalytics.logEvent("OrderCancelled",bundle.getBundle())
    }

    /**
     * cart_id is read from PrefUtils at call time, so it is whatever cart ID is stored when the
     * coupon is applied.
     */
    fun appliedCoupon(context: BaseActivity, amount: Double, couponCode: String, firebaseAnalytics: FirebaseAnalytics) {
        var bundle = ParametersBuilder()
        bundle.param("cart_id",PrefUtils.getCARTID(context))
        bundle.param("discount",amount)
        bundle.param("coupon_name",couponCode)
        firebaseAnalytics.logEvent("CouponApplied",bundle.getBundle())
    }

    /**
     * value adds the discount back onto the subtotal: subtotal 180.0 with couponDiscount 20.0
     * gives value 200.0, revenue 180.0 and discount 20.0.
     */
    fun initiatedCheckOut(context: BaseActivity, subtotal: Double, couponName: String, couponDiscount: Double, firebaseAnalytics: FirebaseAnalytics) {
        if(SharedPrefManager.getCartData(context) != null) {
            if(SharedPrefManager.getCartData(context)!!.products != null) {
                // The saved cart is fetched again on each of these three lines rather than kept in
                // a local variable.
                var list = SharedPrefManager.getCartData(context)!!.products!!
                // Serialize the cart products into individual JSON elements
                var jsonArray  = JsonArray()
                try {
                    var gson = Gson()
                    // The product list is written to JSON text and parsed back into a JsonArray;
                    // if either step throws, the stack trace is printed and jsonArray stays empty,
                    // so the event is still logged with products "[]".
                    var json = gson.toJson(list)
                    var jsonParser = JsonParser()
                    jsonArray = jsonParser.parse(json).asJsonArray
                } catch (e: Exception){
                    e.printStackTrace()
                }
                // Copying the elements into a Kotlin list means toString below renders them as
                // "[a, b]", each element being its compact JSON text.
                val products: MutableList<JsonElement> = ArrayList()
                for (i in 0 until jsonArray.size()) {
                    products.add(jsonArray.get(i))
                }
                var bundle = ParametersBuilder()
                bundle.param("value",subtotal + couponDiscount)
                bundle.param("revenue",subtotal)
                bundle.param("coupon",couponName)
                bundle.param("currency","ZAR")
                bundle.param("discount",couponDiscount)
                // The whole product list goes out as one string parameter rather than as separate
                // items.
                bundle.param("products",products.toString())
                firebaseAnalytics.logEvent("CheckoutStarted",bundle.getBundle())
            }
        }
    }

    /**
     * Follows the same steps as initiatedCheckOut and adds order_id, but logs under the standard
     * FirebaseAnalytics.Event.PURCHASE name instead of a custom one.
     */
    fun checkOutCompleted(context: BaseActivity, orderId: String, subtotal: Double, couponName: String, couponDiscount: Double, firebaseAnalytics: FirebaseAnalytics) {
        if(SharedPrefManager.getCartData(context) != null) {
            if(SharedPrefManager.getCartData(context)!!.products != null) {
                var list = SharedPrefManager.getCartData(context)!!.products!!
                // Serialize the cart products into individual JSON elements
                var jsonArray  = JsonArray()
                try {
                    var gson = Gson()
                    var json = gson.toJson(list)
                    var jsonParser = JsonParser()
                    // A failed parse leaves the empty array from above, so the purchase event is
                    // still sent.
                    jsonArray = jsonParser.parse(json).asJsonArray
                } catch (e: Exception){
                    e.printStackTrace()
                }
                val products: MutableList<JsonElement> = ArrayList()
                for (i in 0 until jsonArray.size()) {
                    products.add(jsonArray.get(i))
                }
                var bundle = ParametersBuilder()
                bundle.param("order_id",orderId)
                bundle.param("value",subtotal + couponDiscount)
                bundle.param("revenue",subtotal)
                bundle.param("coupon",couponName)
                bundle.param("currency","ZAR")
                bundle.param("discount",couponDiscount)
                bundle.param("products",products.toString())
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE,bundle.getBundle())
            }
        }
    }

    /**
     * The search text is sent as given; the context argument is not read.
     */
    fun searchedProduct(context: BaseActivity, searchedWord: String, firebaseAnalytics: FirebaseAnalytics) {
        var bundle = ParametersBuilder()
        bundle.param("query",searchedWord)
        firebaseAnalytics.logEvent("SearchedProduct",bundle.getBundle())
    }

    fun notInArea(context: BaseActivity, address: UserAddress, firebaseAnalytics: FirebaseAnalytics) {
        var bundle = ParametersBuilder()
        bundle.param("suburb",address.suburb)
        // The city parameter takes the address's address1 field, not a separate city field.
        bundle.param("city",address.address1)
        bundle.param("latitude",address.latitude)
        bundle.param("longitude",address.longitude)
        firebaseAnalytics.logEvent("NotInArea",bundle.getBundle())
    }

    fun signUpAnalytic(context: BaseActivity, signUpMethod: String, firebaseAnalytics: FirebaseAnalytics) {
        var bundle = ParametersBuilder()
        bundle.param("registration_method",signUpMethod)
        // registration_date is the device's current time in Date.toString's default format, taken
        // when this method runs.
        bundle.param("registration_date",Date().toString())
        bundle.param("push_notification_token",PrefUtils.getFCMToken(context))
        // getCustomerData is called once for each of the three name and email fields.
        bundle.param("first_name",PrefUtils.getCustomerData(context).fname)
        bundle.param("last_name",PrefUtils.getCustomerData(context).sname)
        bundle.param("email",PrefUtils.getCustomerData(context).email)
        firebaseAnalytics.logEvent("SignUp",bundle.getBundle())
    }

    /**
     * Logs nothing when no cart or no product list is saved; otherwise sends the stored cart ID
     * with the products serialized the same way as in the checkout methods.
     */
    fun viewedCart(context: BaseActivity, firebaseAnalytics: FirebaseAnalytics) {
        if(SharedPrefManager.getCartData(context) != null) {
            if(SharedPrefManager.getCartData(context)!!.products != null) {
                var list = SharedPrefManager.getCartData(context)!!.products!!
                // Serialize the cart products into individual JSON elements
                var jsonArray  = JsonArray()
                try {
                    var gson = Gson()
                    var json = gson.toJson(list)
                    var jsonParser = JsonParser()
                    jsonArray = jsonParser.parse(json).asJsonArray
                } catch (e: Exception){
                    e.printStackTrace()
                }
                val products: MutableList<JsonElement> = ArrayList()
                for (i in 0 until jsonArray.size()) {
                    products.add(jsonArray.get(i))
                }
                var bundle = ParametersBuilder()
                bundle.param("cart_id",PrefUtils.getCARTID(context))
                bundle.param("products",products.toString())
                firebaseAnalytics.logEvent("ViewedCart",bundle.getBundle())
            }
        }
    }

}

/*
 * Declares the app's HTTP endpoints as a Retrofit interface. Retrofit builds each request from the
 * annotations: @Path values go into the path, @Query and @QueryMap entries go into the query
 * string, @Header values are sent as headers, and @Body is serialized by the converter. Most
 * methods return a Call that the caller must enqueue or execute. The cart and pay methods return
 * an RxJava Observable that sends the request only when subscribed. RetroFitService hands this
 * interface out from three Retrofit instances with different base URLs, so each relative path goes
 * to the host of whichever instance built the proxy.
 */
package za.co.alletro.dash.model

import co.za.alletro.dash.model.requestModels.GoogleLoginReq
import co.za.alletro.dash.model.requestModels.LoginRequest
import co.za.alletro.dash.model.requestModels.RegisterReq
import co.za.alletro.dash.model.responseModels.BaseResponse

import io.reactivex.Observable

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

import za.co.alletro.dash.model.requestModels.ApplyCouponRequest
import za.co.alletro.dash.model.requestModels.ForgotPasswordRequest
import za.co.alletro.dash.model.requestModels.ResetPasswordRequest
import za.co.alletro.dash.model.requestModels.StoreDistanceReq
import za.co.alletro.dash.model.requestModels.UploadFileReq
import za.co.alletro.dash.model.requestModels.cart.AddToCartRequest
import za.co.alletro.dash.model.requestModels.cart.AvailableDateSlotRequest
import za.co.alletro.dash.model.requestModels.cart.BookSlotReq
import za.co.alletro.dash.model.requestModels.cart.DeleteCartRequest
import za.co.alletro.dash.model.requestModels.cart.GetCartCountRequest
import za.co.alletro.dash.model.requestModels.cart.GetCartRequest
import za.co.alletro.dash.model.requestModels.cart.RemoveFromCartRequest
import za.co.alletro.dash.model.requestModels.cart.TimeSlotRequest
import za.co.alletro.dash.model.requestModels.checkout.NotifyReq
import za.co.alletro.dash.model.requestModels.checkout.PaymentReq
import za.co.alletro.dash.model.requestModels.checkout.UpdateSubstituteOptionReq
import za.co.alletro.dash.model.requestModels.orders.CancelOrderRequest
import za.co.alletro.dash.model.requestModels.orders.CreateOrderRequest
import za.co.alletro.dash.model.requestModels.orders.GetCurrentOrdersRequest
import za.co.alletro.dash.model.requestModels.orders.OrderDetailsRequest
import za.co.alletro.dash.model.requestModels.orders.RateOrderRequest
import za.co.alletro.dash.model.requestModels.orders.ReOrderRequest
import za.co.alletro.dash.model.requestModels.profile.GetProfileRequest
import za.co.alletro.dash.model.requestModels.profile.MarkAddressAsDefaultRequest
import za.co.alletro.dash.model.requestModels.profile.RemoveAddressRequest
import za.co.alletro.dash.model.requestModels.profile.UpdateProfileRequest
import za.co.alletro.dash.model.responseModels.CategoriesResponse
import za.co.alletro.dash.model.responseModels.GetAddressesResponse
import za.co.alletro.dash.model.responseModels.MallResponse
import za.co.alletro.dash.model.responseModels.MessageStatusResponse
import za.co.alletro.dash.model.responseModels.ProductDetailsResponse
import za.co.alletro.dash.model.responseModels.ProductsListResponse
import za.co.alletro.dash.model.responseModels.UserResponse
import za.co.alletro.dash.model.responseModels.cart.AddToCartResponse
import za.co.alletro.dash.model.responseModels.cart.ApplyCouponResponse
import za.co.alletro.dash.model.responseModels.cart.AvailableDateSlotResponse
import za.co.alletro.dash.model.responseModels.cart.BookSlotResponse
import za.co.alletro.dash.model.responseModels.cart.DeleteCartResponse
import za.co.alletro.dash.model.responseModels.cart.GetCartCountResponse
import za.co.alletro.dash.model.responseModels.cart.GetCartResponse
import za.co.alletro.dash.model.responseModels.cart.RemoveFromCartResponse
import za.co.alletro.dash.model.responseModels.cart.TimeSlotResponse
import za.co.alletro.dash.model.responseModels.chat.ChatUserResponse
import za.co.alletro.dash.model.responseModels.chat.ImageResponse
import za.co.alletro.dash.model.responseModels.checkout.GetAddressesTypeResponse
import za.co.alletro.dash.model.responseModels.home.HomeResponse
import za.co.alletro.dash.model.responseModels.nearestMall.NearestMallResponse
import za.co.alletro.dash.model.responseModels.orders.CancelReason
import za.co.alletro.dash.model.responseModels.orders.CompletedOrderDetailResponse
import za.co.alletro.dash.model.responseModels.orders.CreateOrderResponse
import za.co.alletro.dash.model.responseModels.orders.CurrentOrderDetailsResponse
import za.co.alletro.dash.model.responseModels.orders.CurrentOrdersResponse
import za.co.alletro.dash.model.responseModels.orders.OrderDetailsResponse
import za.co.alletro.dash.model.responseModels.orders.TaxInvoiceResponse
import za.co.alletro.dash.model.responseModels.payment.IpayResponse
import za.co.alletro.dash.model.responseModels.payment.PeachBaseResponse
import za.co.alletro.dash.model.responseModels.payment.PeachResponse
import za.co.alletro.dash.model.responseModels.profile.GetProfileResponse
import za.co.alletro.dash.model.responseModels.profile.LoginResponse
import za.co.alletro.dash.model.responseModels.profile.UpdateProfileResponse
import za.co.alletro.dash.model.responseModels.profile.UserAddress
import za.co.alletro.dash.model.responseModels.sanity.SanityResponse

/**
 * Signed-in endpoints take the caller's token as a plain String header argument, named session or
 * Authorization depending on the endpoint. Retrofit sends the string exactly as given, so any
 * prefix the server expects must already be part of it.
 */
interface AppApi {
    /**
     * No header is sent, so only the serialized LoginRequest reaches the server, and the reply is
     * parsed straight into LoginResponse rather than into a BaseResponse wrapper.
     */
    @POST("login")
    fun login(@Body loginRequest: LoginRequest): Call<LoginResponse>

    /**
     * Unlike login, this passes a session header alongside the body and wraps the user in
     * BaseResponse, the same reply shape as register.
     */
    @POST("googleLogin")
    fun googleLogin(
        @Header("session") sessionid: String,
        @Body googleLoginReq: GoogleLoginReq
    ): Call<BaseResponse<UserResponse>>

    /**
     * The Kotlin name and the path differ: forgotPassword posts to resetPassword, while the
     * ResetPasswordRequest type is posted to verifyOTP below.
     */
    @POST("resetPassword")
    fun forgotPassword(@Body forgotPasswordRequest: ForgotPasswordRequest): Call<MessageStatusResponse>

    @POST("verifyOTP")
    fun verifyOTP(@Body resetPasswordRequest: ResetPasswordRequest): Call<MessageStatusResponse>

    /**
     * The header sent here is literally named headers, not session, and carries whatever string
     * the caller passes.
     */
    @POST("signup")
    fun register(
        @Header("headers") headers: String,
        @Body registrationReq: RegisterReq
    ): Call<BaseResponse<UserResponse>>

    /*home screen api calls*/
    @GET("malls/{mallID}")
    fun getMall(
        @Header("Authorization") Authorization: String,
        @Path("mallID") mallID: String
    ): Call<BaseResponse<MallResponse>>

    /**
     * Retrofit URL-encodes storeID before it replaces {storeID}, so a value such as a/b is sent as
     * a%2Fb instead of adding a path segment. getStoreCategories below builds the identical
     * request.
     */
    @GET("stores/{storeID}/categories")
    fun getHomeCategories(
        @Path("storeID") storeID: String
    ): Call<CategoriesResponse>

    /**
     * The whole query text goes in one parameter named query, which Retrofit URL-encodes, so
     * spaces and quotes need no escaping by the caller. getClosedStoreMessage below sends the same
     * request shape and differs only in the text passed in.
     */
    @GET("production")
    fun getHomeSliderImages(
        @Query("query") queryString: String
    ): Call<SanityResponse>

    @GET("production")
    fun getClosedStoreMessage(
        @Query("query") queryString: String
    ): Call<SanityResponse>

    // Woolies home products api
    @Headers("Content-Type: application/json")
    @GET("stores/{storeID}/productsGroupedByCategory")
    fun getWooliesHomeProducts(
        @Path("storeID") storeID: String, @QueryMap params: Map<String, String>
    ): Call<HomeResponse>

    //category Products
    @GET("stores/{storeID}/categories/{categoryID}/products")
    fun getProductsByCategory(
        @Path("storeID") storeID: String, @Path("categoryID") categoryID: String
    ): Call<ProductsListResponse>


    //Sort Products
    @GET("stores/{storeID}/categories/{categoryID}/products")
    fun sortProducts(
        @Path("storeID") storeID: String,
        @Path("categoryID") categoryID: String,
        @QueryMap params: Map<String, String>
    ): Call<ProductsListResponse>


    //product details
    @GET("stores/{storeID}/products/{productID}")
    fun getProductDetails(
        @Path("storeID") storeID: String, @Path("productID") productID: String
    ): Call<ProductDetailsResponse>

    //similar products list
    @GET("stores/{storeID}/similarProducts/{productID}")
    fun getSimilarProducts(
        @Path("storeID") storeID: String, @Path("productID") productID: String
    ): Call<ProductsListResponse>

    /**
     * Same path and response type as getHomeCategories; Retrofit treats the two as independent
     * methods that build identical requests.
     */
    @GET("stores/{storeID}/categories")
    fun getStoreCategories(
        @Path("storeID") storeID: String
    ): Call<CategoriesResponse>


    //active orders
    @POST("getCurrentOrders")
    fun getCurrentOrders(
        @Header("session") session: String,
        @Body getActiveOrdersRequest: GetCurrentOrdersRequest
    ): Call<CurrentOrdersResponse>

    //completed orders
    @POST("getCompletedOrders")
    fun getCompletedOrders(
        @Header("session") session: String,
        @Body getCurrentOrdersRequest: GetCurrentOrdersRequest
    ): Call<CurrentOrdersResponse>

    /**
     * OrderDetailsRequest is also the body for getCompletedOrderDetails and getOrderDetails. The
     * three differ only in path and in the response type Gson parses the reply into.
     */
    @POST("getCurrentOrder")
    fun getCurrentOrderDetails(
        @Header("session") session: String,
        @Body orderDetailsRequest: OrderDetailsRequest
    ): Call<CurrentOrderDetailsResponse>

    @POST("getCompletedOrderDetail")
    fun getCompletedOrderDetails(
        @Header("session") session: String,
        @Body orderDetailsRequest: OrderDetailsRequest
    ): Call<CompletedOrderDetailResponse>

    /**
     * Returns only a MessageStatusResponse, so the caller learns whether the server accepted the
     * cancellation but gets no updated order back.
     */
    @POST("cancelCustomerOrder")
    fun cancelOrder(
        @Header("session") session: String,
        @Body cancelOrderRequest: CancelOrderRequest
    ): Call<MessageStatusResponse>


    @POST("rateOrder")
    fun rateOrder(
        @Header("session") session: String,
        @Body rateOrderRequest: RateOrderRequest
    ): Call<MessageStatusResponse>

    @POST("removeAddress")
    fun removeAddress(
        @Header("session") session: String,
        @Body removeAddressRequest: RemoveAddressRequest
    ): Call<MessageStatusResponse>

    @POST("markDefaultAddress")
    fun setDefaultAddress(
        @Header("session") session: String,
        @Body markAddressAsDefaultRequest: MarkAddressAsDefaultRequest
    ): Call<MessageStatusResponse>

    @POST("updateProfile")
    fun updateProfile(
        @Header("session") session: String, @Body updateProfile: UpdateProfileRequest
    ): Call<UpdateProfileResponse>

    /**
     * No body is posted; only the session header identifies the user being logged out.
     */
    @POST("logout")
    fun logoutUser(@Header("session") session: String): Call<MessageStatusResponse>

    /**
     * updateAddress and addAddress post the same UserAddress type, so only the path tells the
     * server whether to change an existing address or create a new one.
     */
    @POST("updateAddress")
    fun updateAddress(
        @Header("session") session: String,
        @Body userAddress: UserAddress
    ): Call<MessageStatusResponse>

    @POST("addAddress")
    fun addAddress(
        @Header("session") session: String,
        @Body userAddress: UserAddress
    ): Call<MessageStatusResponse>

    @POST("getProfile")
    fun getProfile(
        @Header("session") session: String,
        @Body getProfileReq: GetProfileRequest
    ): Call<GetProfileResponse>

    @POST("getAddresses")
    fun getAddresses(
        @Header("session") session: String
    ): Call<GetAddressesResponse>

    @POST("customerReorder")
    fun reOrder(
        @Header("session") session: String,
        @Body reOrderRequest: ReOrderRequest
    ): Call<MessageStatusResponse>

    /**
     * orderID is URL-encoded into the path like storeID above. This is a GET, so no request body
     * is sent.
     */
    @GET("invoice/{orderID}")
    fun getTaxInvoice(
        @Header("Authorization") Authorization: String,
        @Path("orderID") orderID: String
    ): Call<TaxInvoiceResponse>

    /**
     * Takes no header or body, so the POST goes out empty.
     */
    @POST("getAddressTypes")
    fun getAddressesType(): Call<GetAddressesTypeResponse>

    /**
     * Each map entry becomes one query parameter with its Double written as text, so a map of lat
     * to -26.2 adds lat=-26.2. The keys are whatever the caller puts in the map. The Content-Type
     * header is added statically even though this GET carries no body.
     */
    @Headers("Content-Type: application/json")
    @GET("malls/nearest")
    fun getNearestMall(
        @Header("Authorization") Authorization: String,
        @QueryMap params: Map<String, Double>
    ): Call<NearestMallResponse>

    /**
     * Returns an Observable, so nothing is sent until it is subscribed. RetroFitService.useNetwork
     * can wrap it so the request runs on the io scheduler and the result arrives on the main
     * thread.
     */
    @POST("addCartItem")
    fun addToCart(
        @Header("session") session: String,
        @Body addToCartRequest: AddToCartRequest
    ): Observable<AddToCartResponse>

    @POST("getCart")
    fun getCart(
        @Header("session") session: String,
        @Body getCartRequest: GetCartRequest
    ): Observable<GetCartResponse>

    /**
     * Unlike the other cart calls, this sends no session header, so only the serialized
     * RemoveFromCartRequest reaches the server.
     */
    @POST("removeItem")
    fun removeFromCart(
        @Body removeFromCartRequest: RemoveFromCartRequest
    ): Observable<RemoveFromCartResponse>

    @POST("applyCoupon")
    fun applyCoupon(
        @Header("session") session: String,
        @Body applyCouponRequest: ApplyCouponRequest
    ): Call<ApplyCouponResponse>

    @POST("getCartCount")
    fun getCartCount(
        @Header("session") session: String, @Body type: GetCartCountRequest
    ): Call<GetCartCountResponse>

    @POST("deleteCart")
    fun deleteCart(
        @Header("session") session: String,
        @Body deleteCartRequest: DeleteCartRequest
    ): Call<DeleteCartResponse>

    @POST("createOrder")
    fun createOrder(
        @Header("session") session: String, @Body createOrderRequest: CreateOrderRequest
    ): Call<CreateOrderResponse>

    /**
     * The list arrives wrapped in BaseResponse. Gson keeps the List element type because Retrofit
     * passes the full generic return type to the converter.
     */
    @POST("availableDates")
    fun availableDates(
        @Header("session") session: String,
        @Body availableDateSlotRequest: AvailableDateSlotRequest
    ): Call<BaseResponse<List<AvailableDateSlotResponse>>>

    /**
     * Despite its get prefix, this method posts to bookSlot with the BookSlotReq body.
     */
    @POST("bookSlot")
    fun getBookSlot(
        @Header("session") session: String,
        @Body bookSlotReq: BookSlotReq
    ): Call<BaseResponse<BookSlotResponse>>

    /**
     * makePeachPayment, makeWalletPayment and makeIpayPayment all post the same PaymentReq to the
     * same pay path. Choosing which method to call only decides the type Gson parses the reply
     * into, so a reply shaped for another type leaves the unmatched fields null.
     */
    @POST("pay") // for peach payments
    fun makePeachPayment(
        @Header("session") session: String,
        @Body paymentReq: PaymentReq
    ): Observable<PeachBaseResponse<PeachResponse>>

    /**
     * Same request as makePeachPayment, but the reply is read as a BaseResponse holding a
     * CreateOrderResponse.
     */
    @POST("pay") // for wallet payment
    fun makeWalletPayment(
        @Header("session") session: String,
        @Body paymentReq: PaymentReq
    ): Observable<BaseResponse<CreateOrderResponse>>

    /**
     * Same request again, with the reply read as an unwrapped IpayResponse.
     */
    @POST("pay") // for ipay payments
    fun makeIpayPayment(
        @Header("session") session: String,
        @Body paymentReq: PaymentReq
    ): Observable<IpayResponse>

    /**
     * Only the body is posted, with no token header. BaseResponse<Any> leaves the data field as
     * whatever Gson builds for untyped JSON, such as maps, lists, strings or doubles.
     */
    @POST("StoreDistance")
    fun setStoreDistance(
        @Body storeDistanceReq: StoreDistanceReq
    ): Call<BaseResponse<Any>>

    /**
     * Data is untyped here as well, so callers can rely only on the BaseResponse wrapper fields.
     */
    @POST("notify")
    fun makePeachNotify(
        @Header("session") session: String,
        @Body notifyReq: NotifyReq
    ): Call<BaseResponse<Any>>

    /**
     * The leading slash makes this path absolute. Retrofit keeps only the scheme and host of the
     * base URL, so with a base ending in /api/ the request goes to /v1/orders/cancel/reasons on
     * that host, not /api/v1/orders/cancel/reasons.
     */
    @GET("/v1/orders/cancel/reasons")
    fun getCancelOrderReasons(
        @Header("Authorization") Authorization: String
    ): Call<BaseResponse<List<CancelReason>>>

    @POST("getOrderDetails")
    fun getOrderDetails(
        @Header("session") session: String,
        @Body orderRequest: OrderDetailsRequest
    ): Call<OrderDetailsResponse>

    /**
     * Posts to getSlots and, like availableDates, returns a list wrapped in BaseResponse.
     */
    @POST("getSlots")
    fun getTimeSlots(
        @Header("session") session: String,
        @Body timeSlotRequest: TimeSlotRequest
    ): Call<BaseResponse<List<TimeSlotResponse>>>

    @POST("updateSubstituteOption")
    fun updateSubstituteOption(
        @Header("session") session: String,
        @Body updateSubstituteOptionReq: UpdateSubstituteOptionReq
    ): Call<MessageStatusResponse>

    /*chat*/
    @GET("chat/customer/authenticate")
    fun getChatUser(
        @Header("Authorization") Authorization: String
    ): Call<ChatUserResponse>

    @POST("chat/customer/file")
    fun uploadChatFile(
        @Header("Authorization") Authorization: String,
        @Body uploadFileReq: UploadFileReq
    ): Call<BaseResponse<ImageResponse>>

}

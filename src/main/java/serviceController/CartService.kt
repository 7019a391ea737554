/*
 * Sends cart and order requests and reports each outcome through a listener interface made for
 * that operation. Three functions pass the service request to RetroFitService.useNetwork and
 * subscribe with a success handler and an error handler. createOrder instead enqueues the Retrofit
 * call directly and translates its two callbacks. On every failure path the listener's onError
 * runs and the throwable is logged under the same tag and message.
 */
package serviceController

import android.util.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.requestModels.cart.AddToCartRequest
import za.co.alletro.dash.model.requestModels.cart.GetCartRequest
import za.co.alletro.dash.model.requestModels.cart.RemoveFromCartRequest
import za.co.alletro.dash.model.requestModels.orders.CreateOrderRequest
import za.co.alletro.dash.model.responseModels.cart.AddToCartResponse
import za.co.alletro.dash.model.responseModels.cart.GetCartResponse
import za.co.alletro.dash.model.responseModels.cart.RemoveFromCartResponse
import za.co.alletro.dash.model.responseModels.orders.CreateOrderResponse

class CartService {

    /**
     * The success method receives the parsed response. onError takes no argument, so the cause of
     * a failure shows up only in the log.
     */
    interface OnAddToCart {
        fun onAddToCart(it: AddToCartResponse)
        fun onError()
    }

    interface OnRemoveFromCart {
        fun onRemoveFromCart(it: RemoveFromCartResponse)
        fun onError()
    }

    interface OnGetCart {
        fun onGetCart(it: GetCartResponse)
        fun onError()
    }

    interface OnCreateOrder {
        fun onCreateOrder(it: CreateOrderResponse)
        fun onError()
    }

    companion object {

        fun addToCart(session: String, addToCartReq: AddToCartRequest, onAddToCart: OnAddToCart) {
            // The value returned by subscribe is not kept, so the listener is the caller's only
            // channel for the result.
            RetroFitService.useNetwork(RetroFitService.getService().addToCart(session, addToCartReq))
                .subscribe({ response -> onAddToCart.onAddToCart(response) }, { e ->
                    onAddToCart.onError()
                    // The message reads "Timeout" for any error passed here, not only for
                    // timeouts.
                    Log.e("[RETROFIT]", "Timeout: ", e)
                })
        }

        /**
         * Unlike the other cart functions, this one sends no session to the service.
         */
        fun removeFromCart(removeCartReq: RemoveFromCartRequest, onRemoveFromCart: OnRemoveFromCart) {
            RetroFitService.useNetwork(RetroFitService.getService().removeFromCart(removeCartReq))
                .subscribe({ response -> onRemoveFromCart.onRemoveFromCart(response) }, { e ->
                    onRemoveFromCart.onError()
                    Log.e("[RETROFIT]", "Timeout: ", e)
                })
        }

        fun getCart(session: String, getCartReq: GetCartRequest, onGetCart: OnGetCart) {
            // The session and the request body are forwarded unchanged, as in addToCart.
            RetroFitService.useNetwork(RetroFitService.getService().getCart(session, getCartReq))
                .subscribe({ response -> onGetCart.onGetCart(response) }, { e ->
                    onGetCart.onError()
                    Log.e("[RETROFIT]", "Timeout: ", e)
                })
        }

        fun createOrder(session: String, createOrderRequest: CreateOrderRequest, onCreateOrder: OnCreateOrder) {
            // enqueue runs the request asynchronously, and Retrofit then delivers either
            // onResponse or onFailure for this request.
            RetroFitService.getService().createOrder(session, createOrderRequest).enqueue(object : Callback<CreateOrderResponse> {
                override fun onResponse(call: Call<CreateOrderResponse>, response: Response<CreateOrderResponse>) {
                    // onResponse also fires for HTTP error codes, where body() is null; then
                    // onError is called.
                    response.body()?.let {
                        onCreateOrder.onCreateOrder(it)
                    } ?: onCreateOrder.onError()
                }

                // Retrofit calls this for network or conversion failures. HTTP error statuses go
                // to onResponse instead.
                override fun onFailure(call: Call<CreateOrderResponse>, t: Throwable) {
                    onCreateOrder.onError()
                    Log.e("[RETROFIT]", "Timeout: ", t)
                }
            })
        }
    }
}

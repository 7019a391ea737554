/*
 * Starts wallet, iPay and Peach payments for a session and passes each outcome to a listener made
 * for that payment type. Every function builds its request through RetroFitService.getService(),
 * wraps it with useNetwork and subscribes. On success the response goes to the listener's payment
 * method. On error the listener's onError runs and the throwable is logged.
 */
package serviceController

import android.util.Log
import co.za.alletro.dash.model.responseModels.BaseResponse
import za.co.alletro.dash.model.RetroFitService
import za.co.alletro.dash.model.requestModels.checkout.PaymentReq
import za.co.alletro.dash.model.responseModels.orders.CreateOrderResponse
import za.co.alletro.dash.model.responseModels.payment.IpayResponse
import za.co.alletro.dash.model.responseModels.payment.PeachBaseResponse
import za.co.alletro.dash.model.responseModels.payment.PeachResponse

class PaymentService {

    interface OnWalletPayment {
        fun onWalletPayment(it: BaseResponse<CreateOrderResponse>)
        fun onError()
    }

    /**
     * iPay results arrive as a plain IpayResponse, while Peach results come wrapped in
     * PeachBaseResponse.
     */
    interface OnIpayPayment {
        fun onIpayPayment(it: IpayResponse)
        fun onError()
    }

    interface OnPeachPayment {
        fun onPeachPayment(it: PeachBaseResponse<PeachResponse>)
        fun onError()
    }

    companion object {

        fun makeWalletPayment(session: String, paymentReq: PaymentReq, onWalletPayment: OnWalletPayment) {
            // The wallet result is the created order wrapped in BaseResponse.
            RetroFitService.useNetwork(RetroFitService.getService().makeWalletPayment(session, paymentReq))
                .subscribe({ response -> onWalletPayment.onWalletPayment(response) }, { e ->
                    onWalletPayment.onError()
                    // The three functions log with the same tag and text, so only the throwable
                    // tells their log entries apart.
                    Log.e("[RETROFIT]", "Timeout: ", e)
                })
        }

        /**
         * This has the same shape as makeWalletPayment, with only the service method and the
         * response type changed.
         */
        fun makeIpayPayment(session: String, paymentReq: PaymentReq, onIpayPayment: OnIpayPayment) {
            RetroFitService.useNetwork(RetroFitService.getService().makeIpayPayment(session, paymentReq))
                .subscribe({ response -> onIpayPayment.onIpayPayment(response) }, { e ->
                    onIpayPayment.onError()
                    Log.e("[RETROFIT]", "Timeout: ", e)
                })
        }

        /**
         * The PaymentReq and session are sent as given. Which gateway is used depends only on
         * which function the caller picks.
         */
        fun makePeachPayment(session: String, paymentReq: PaymentReq, onPeachPayment: OnPeachPayment) {
            RetroFitService.useNetwork(RetroFitService.getService().makePeachPayment(session, paymentReq))
                .subscribe({ response -> onPeachPayment.onPeachPayment(response) }, { e ->
                    onPeachPayment.onError()
                    Log.e("[RETROFIT]", "Timeout: ", e)
                })
        }
    }
}

// Stand-in for the OPPWA (Peach Payments) mobile SDK: the settings of one checkout, and the intent
// that opens the (stand-in) checkout screen with them.
package com.oppwa.mobile.connect.checkout.meta;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.oppwa.mobile.connect.checkout.dialog.CheckoutActivity;
import com.oppwa.mobile.connect.provider.Connect;

import java.util.ArrayList;
import java.util.Set;

public class CheckoutSettings {

    private final String checkoutId;
    private final Set<String> paymentBrands;
    private final Connect.ProviderMode providerMode;
    private String shopperResultUrl;
    private CheckoutStorePaymentDetailsMode storePaymentDetailsMode = CheckoutStorePaymentDetailsMode.NEVER;
    private boolean totalAmountRequired;

    public CheckoutSettings(String checkoutId, Set<String> paymentBrands, Connect.ProviderMode providerMode) {
        this.checkoutId = checkoutId;
        this.paymentBrands = paymentBrands;
        this.providerMode = providerMode;
    }

    public CheckoutSettings setShopperResultUrl(String shopperResultUrl) {
        this.shopperResultUrl = shopperResultUrl;
        return this;
    }

    public CheckoutSettings setStorePaymentDetailsMode(CheckoutStorePaymentDetailsMode storePaymentDetailsMode) {
        this.storePaymentDetailsMode = storePaymentDetailsMode;
        return this;
    }

    public CheckoutSettings setTotalAmountRequired(boolean totalAmountRequired) {
        this.totalAmountRequired = totalAmountRequired;
        return this;
    }

    /** The receiver, if given, is asked before the payment is submitted (ACTION_ON_BEFORE_SUBMIT). */
    public Intent createCheckoutActivityIntent(Context context, ComponentName receiverComponentName) {
        return new Intent(context, CheckoutActivity.class)
                .putExtra(CheckoutActivity.EXTRA_CHECKOUT_ID, checkoutId)
                .putStringArrayListExtra(CheckoutActivity.EXTRA_PAYMENT_BRANDS, new ArrayList<>(paymentBrands))
                .putExtra(CheckoutActivity.EXTRA_PROVIDER_MODE, providerMode.name())
                .putExtra(CheckoutActivity.EXTRA_SHOPPER_RESULT_URL, shopperResultUrl)
                .putExtra(CheckoutActivity.EXTRA_STORE_PAYMENT_DETAILS, storePaymentDetailsMode == CheckoutStorePaymentDetailsMode.ALWAYS)
                .putExtra(CheckoutActivity.EXTRA_TOTAL_AMOUNT_REQUIRED, totalAmountRequired)
                .putExtra(CheckoutActivity.EXTRA_RECEIVER_COMPONENT_NAME, receiverComponentName);
    }
}

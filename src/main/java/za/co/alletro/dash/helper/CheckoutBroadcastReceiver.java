/*
 * Handles the checkout SDK's before-submit broadcast by replying to the component that sent it,
 * which lets the payment go ahead. The reply reuses the same action string and carries the
 * checkout id back with the transaction-aborted flag set to false. Broadcasts with any other
 * action are ignored.
 */
package za.co.alletro.dash.helper;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for actions send by the checkout sdk.
 *
 */

public class CheckoutBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.oppwa.mobile.connect.checkout.dialog.action.ACTION_ON_BEFORE_SUBMIT".equals(intent.getAction())) {

            final String paymentBrand = intent.getStringExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_PAYMENT_BRAND");
            final String checkoutId = intent.getStringExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_CHECKOUT_ID");

            // The reply is aimed at this component. Both the component and the package are read
            // from it on the next lines.
            final ComponentName senderComponent =
                    intent.getParcelableExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_SENDER_COMPONENT_NAME");

            // send the response back to the checkout sender
            Intent responseIntent = new Intent("com.oppwa.mobile.connect.checkout.dialog.action.ACTION_ON_BEFORE_SUBMIT");
            responseIntent.setComponent(senderComponent);
            responseIntent.setPackage(senderComponent.getPackageName());

            // NEW_TASK is needed because the reply is started as an activity from a receiver's
            // Context, which is not an Activity.
            responseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            responseIntent.putExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_CHECKOUT_ID", checkoutId);
            // A false value here is what lets the checkout continue; true would cancel the
            // transaction on the sender's side.
            responseIntent.putExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_TRANSACTION_ABORTED", false);
            context.startActivity(responseIntent);
        }
    }
}

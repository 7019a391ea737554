// Stand-in for the OPPWA (Peach Payments) mobile SDK: a plain checkout screen. It is a billing
// stand-in: it takes no payment and answers unpaid (result 102 with a PaymentError), unless a
// test's own call to setTestPaymentPaid(true) makes it answer paid (result 100). Back answers
// cancelled (101).
package com.oppwa.mobile.connect.checkout.dialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.oppwa.mobile.connect.exception.PaymentError;

import java.util.ArrayList;

public class CheckoutActivity extends Activity {

    private static final String PREFIX = "com.oppwa.mobile.connect.checkout.dialog.";

    public static final int RESULT_OK = 100;
    public static final int RESULT_CANCELED = 101;
    public static final int RESULT_ERROR = 102;

    public static final String ACTION_ON_BEFORE_SUBMIT = PREFIX + "action.ACTION_ON_BEFORE_SUBMIT";
    public static final String CHECKOUT_RESULT_ERROR = PREFIX + "CHECKOUT_RESULT_ERROR";
    public static final String EXTRA_CHECKOUT_ID = PREFIX + "EXTRA_CHECKOUT_ID";
    public static final String EXTRA_PAYMENT_BRAND = PREFIX + "EXTRA_PAYMENT_BRAND";
    public static final String EXTRA_SENDER_COMPONENT_NAME = PREFIX + "EXTRA_SENDER_COMPONENT_NAME";
    public static final String EXTRA_TRANSACTION_ABORTED = PREFIX + "EXTRA_TRANSACTION_ABORTED";
    public static final String EXTRA_PAYMENT_BRANDS = PREFIX + "EXTRA_PAYMENT_BRANDS";
    public static final String EXTRA_PROVIDER_MODE = PREFIX + "EXTRA_PROVIDER_MODE";
    public static final String EXTRA_SHOPPER_RESULT_URL = PREFIX + "EXTRA_SHOPPER_RESULT_URL";
    public static final String EXTRA_STORE_PAYMENT_DETAILS = PREFIX + "EXTRA_STORE_PAYMENT_DETAILS";
    public static final String EXTRA_TOTAL_AMOUNT_REQUIRED = PREFIX + "EXTRA_TOTAL_AMOUNT_REQUIRED";
    public static final String EXTRA_RECEIVER_COMPONENT_NAME = PREFIX + "EXTRA_RECEIVER_COMPONENT_NAME";

    private static volatile boolean testPaymentPaid;

    private String checkoutId;
    private ComponentName receiver;
    private RadioGroup brands;
    private boolean awaitingReceiver;

    /** For tests only: whether the checkout answers paid; it answers unpaid until a test sets this. */
    public static void setTestPaymentPaid(boolean paid) {
        testPaymentPaid = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        checkoutId = intent.getStringExtra(EXTRA_CHECKOUT_ID);
        receiver = intent.getParcelableExtra(EXTRA_RECEIVER_COMPONENT_NAME);

        // The screen is only the brand choices and two buttons, with none of the card entry fields
        // the SDK's checkout shows.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText("Checkout " + checkoutId + " (" + intent.getStringExtra(EXTRA_PROVIDER_MODE) + ")");
        layout.addView(title);

        brands = new RadioGroup(this);
        ArrayList<String> brandNames = intent.getStringArrayListExtra(EXTRA_PAYMENT_BRANDS);
        if (brandNames != null) {
            for (String brand : brandNames) {
                RadioButton button = new RadioButton(this);
                button.setId(brands.getChildCount() + 1);
                button.setText(brand);
                button.setTag(brand);
                brands.addView(button);
            }
        }
        if (brands.getChildCount() > 0) {
            brands.check(1);
        }
        layout.addView(brands);

        if (intent.getBooleanExtra(EXTRA_STORE_PAYMENT_DETAILS, false)) {
            TextView store = new TextView(this);
            store.setText("Your payment details will be stored for later checkouts.");
            layout.addView(store);
        }

        Button pay = new Button(this);
        pay.setText("Pay");
        pay.setTag("pay");
        pay.setOnClickListener(v -> submit());
        layout.addView(pay);

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setTag("cancel");
        cancel.setOnClickListener(v -> onBackPressed());
        layout.addView(cancel);

        setContentView(layout);
    }

    /** Asks the merchant's receiver first, when there is one; its answer arrives through onNewIntent. */
    private void submit() {
        if (receiver == null) {
            answer();
            return;
        }
        awaitingReceiver = true;
        RadioButton brand = brands.findViewById(brands.getCheckedRadioButtonId());
        sendBroadcast(new Intent(ACTION_ON_BEFORE_SUBMIT)
                .setComponent(receiver)
                .putExtra(EXTRA_PAYMENT_BRAND, brand == null ? null : (String) brand.getTag())
                .putExtra(EXTRA_CHECKOUT_ID, checkoutId)
                .putExtra(EXTRA_SENDER_COMPONENT_NAME, getComponentName()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (awaitingReceiver && ACTION_ON_BEFORE_SUBMIT.equals(intent.getAction())
                && checkoutId != null && checkoutId.equals(intent.getStringExtra(EXTRA_CHECKOUT_ID))) {
            awaitingReceiver = false;
            if (intent.getBooleanExtra(EXTRA_TRANSACTION_ABORTED, false)) {
                onBackPressed();
            } else {
                answer();
            }
        }
    }

    private void answer() {
        if (testPaymentPaid) {
            // A paid answer carries only the checkout id, with no transaction or resource path
            // such as the SDK's result holds.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_CHECKOUT_ID, checkoutId));
        } else {
            setResult(RESULT_ERROR, new Intent().putExtra(CHECKOUT_RESULT_ERROR, new PaymentError(
                    "ERROR_CODE_TRANSACTION_DECLINED", "The payment was not made", "checkout " + checkoutId + " is unpaid")));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}

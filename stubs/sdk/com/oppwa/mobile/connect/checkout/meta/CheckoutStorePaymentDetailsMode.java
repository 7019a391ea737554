// Stand-in for the OPPWA (Peach Payments) mobile SDK: whether the shopper's payment details are
// stored for later checkouts.
package com.oppwa.mobile.connect.checkout.meta;

public enum CheckoutStorePaymentDetailsMode {
    NEVER, ALWAYS
}

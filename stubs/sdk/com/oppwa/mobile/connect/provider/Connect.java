// Stand-in for the OPPWA (Peach Payments) mobile SDK: the payment provider's modes.
package com.oppwa.mobile.connect.provider;

public final class Connect {

    private Connect() {
    }

    public enum ProviderMode {
        TEST, LIVE
    }
}

// Stand-in for the billing flow parameters handed to BillingClient.b.
package com.android.billingclient.api;

public class u {

    final String productId;
    final String type;

    u(String productId, String type) {
        this.productId = productId;
        this.type = type;
    }

    /** A new builder. */
    public static t p() {
        return new t();
    }
}

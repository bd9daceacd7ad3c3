// Stand-in for the billing flow parameters' builder (product id and type).
package com.android.billingclient.api;

public class t {

    private String productId;
    private String type;

    /** Product id. */
    public t b(String productId) {
        this.productId = productId;
        return this;
    }

    /** Product type. */
    public t c(String type) {
        this.type = type;
        return this;
    }

    /** Builds the parameters. */
    public u a() {
        return new u(productId, type);
    }
}

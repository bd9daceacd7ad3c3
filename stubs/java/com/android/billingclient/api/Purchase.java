// Stand-in for a billing purchase: the product id it is for.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final String productId;

    public Purchase(String productId) {
        this.productId = productId;
    }

    /** Product id. */
    public String d() {
        return productId;
    }

    public static class PurchasesResult {

        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}

// Stand-in for the Play billing client: connects at once, answers unpaid and has every purchase flow cancelled by the user; only a test's own call records a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    private static final List<Purchase> testPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: records a purchase that queryPurchases then reports. Nothing in the app calls it. */
    public static void recordTestPurchase(Purchase purchase) {
        testPurchases.add(purchase);
    }

    /** For tests only: forgets the recorded purchases. */
    public static void clearTestPurchases() {
        testPurchases.clear();
    }

    /** Setup succeeds at once with response code 0. */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(0);
    }

    /** Is ready. */
    public boolean a() {
        return ready;
    }

    /** Launches the purchase flow, which the user cancels: response code 1 and no purchases. */
    public void b(Activity activity, u params) {
        listener.onPurchasesUpdated(1, null);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(testPurchases));
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}

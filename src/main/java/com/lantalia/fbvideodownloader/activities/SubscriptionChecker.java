/*
 * Handles the billing connection that BillingActivity.queryPurchases starts. When setup returns
 * code 0, it queries "subs" purchases and sets the ads-removed flag if any purchase's d() value
 * matches the remove-ads string. It broadcasts "subscription_updated" only when the stored flag
 * changes. On a disconnect it retries the whole connection after one minute.
 */
package com.lantalia.fbvideodownloader.activities;

import android.content.Intent;
import android.os.Handler;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.lantalia.download.support.AppPrefs;

import java.util.List;

class SubscriptionChecker implements BillingClientStateListener {

    final BillingActivity activity;

    SubscriptionChecker(BillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        if (responseCode == 0) {
            List<Purchase> result = activity.billingClient.queryPurchases("subs").getPurchasesList();
            boolean subscriptionFound = false;
            if (result != null) {
                for (Purchase purchase : result) {
                    if ("fb.video.downloader.removeads".equals(purchase.d())) {
                        subscriptionFound = true;
                    }
                }
            }

            if (AppPrefs.isAdsRemoved(activity.getApplicationContext()) != subscriptionFound) {
                AppPrefs.setAdsRemoved(activity.getApplicationContext(), subscriptionFound);

                Intent i = new Intent("subscription_updated");
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
            }
        }
    }

    private void refreshPurchases() {
        activity.queryPurchases();
    }

    @Override
    public void onBillingServiceDisconnected() {
        // 1000 * 60 ms is 60,000 ms, one minute. Each disconnect posts one retry on the main
        // thread, which calls startConnection again with a new checker.
        new Handler(activity.getMainLooper()).postDelayed(
                () -> refreshPurchases(),
                1000 * 60);
    }
}

/*
 * Keeps a stored ads-removed preference in step with the user's billing state for each activity
 * that extends this class. onCreate builds a BillingClient with this activity as its purchase
 * listener, then starts a connection that SubscriptionChecker handles. Purchase changes reported
 * later arrive in onPurchasesUpdated. Both paths write AppPrefs only when the stored flag differs,
 * then send a local "subscription_updated" broadcast. Between onStart and onStop, a
 * SnackbarReceiver listens for local "download_successful" broadcasts.
 */
package com.lantalia.fbvideodownloader.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.lantalia.download.support.AppPrefs;
import com.lantalia.fbvideodownloader.receivers.SnackbarReceiver;

import java.util.List;

public abstract class BillingActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Public so SubscriptionChecker can query purchases through it; assigned in onCreate.
     */
    public BillingClient billingClient;
    private SnackbarReceiver downloadReceiver;

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        boolean subscriptionFound;

        // With code 0, the billing library's OK code, and a non-null list, the flag is true if any
        // purchase's d() value equals the remove-ads string. An empty list gives false.
        if (responseCode == 0 && purchases != null) {
            subscriptionFound = false;
            for (Purchase purchase : purchases) {
                if ("fb.video.downloader.removeads".equals(purchase.d())) {
                    subscriptionFound = true;
                }
            }
        } else if (responseCode == 1) { // User canceled the billing flow.
            // Handle an error caused by a user cancelling the purchase flow.
            subscriptionFound = false;
        } else if (responseCode == 7) { // Item already owned.
            // An already-owned item counts as active even though no purchase list is checked.
            subscriptionFound = true;
        } else {
            subscriptionFound = false;
        }


        // Writing and broadcasting only on a change means repeated identical results send no
        // broadcast.
        if (AppPrefs.isAdsRemoved(getApplicationContext()) != subscriptionFound) {
            AppPrefs.setAdsRemoved(getApplicationContext(), subscriptionFound);

            Intent i = new Intent("subscription_updated");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
    }

    public void queryPurchases() {
        billingClient.startConnection(new SubscriptionChecker(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadReceiver = new SnackbarReceiver(this);
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.setListener(this);
        billingClient = builder.build();

        // Runs on every creation, and the answer reaches SubscriptionChecker rather than
        // onPurchasesUpdated.
        queryPurchases();
    }

    @Override
    protected void onStart() {
        super.onStart();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(
                getApplicationContext())
                .registerReceiver(
                        downloadReceiver,
                        new IntentFilter("download_successful")
                );
    }

    @Override
    protected void onStop() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(
                getApplicationContext())
                .unregisterReceiver(
                        downloadReceiver
                );
        super.onStop();
    }

}

/*
 * Keeps the shared InterstitialAds.interstitialAd loading with the stored AdRequest. It requests a
 * new ad each time one is closed, and after a failed load it retries 60 s later on the given
 * handler. A load requested while an ad is still loaded or loading is recorded to Crashlytics but
 * is still sent.
 */
package com.lantalia.download.support;

import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

class InterstitialRetryListener extends AdListener {
    final Handler handler;
    final AdRequest request;

    InterstitialRetryListener(Handler handler, AdRequest request) {
        this.handler = handler;
        this.request = request;
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        if (InterstitialAds.interstitialAd.isLoaded() || InterstitialAds.interstitialAd.isLoading()) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("interstitial is loaded is loading"));
        }
        InterstitialAds.interstitialAd.loadAd(request);

    }

    @Override
    public void onAdFailedToLoad(int i) {
        super.onAdFailedToLoad(i);
        // Retry loading after a minute
        handler.postDelayed(() -> {
            if (InterstitialAds.interstitialAd.isLoaded() || InterstitialAds.interstitialAd.isLoading()) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("interstitial is loaded is loading"));
            }
            InterstitialAds.interstitialAd.loadAd(request);
        }, 60000);
    }
}

/*
 * Keeps one shared interstitial ad and uses a static action counter to decide which calls show it.
 * loadInterstitial resets every counter, picks the ad unit and the show interval from remote
 * config, and starts a load unless ads are removed. showInterstitial shows the ad when the counter
 * sits on a multiple of the interval and the ad is ready, and tick advances the counter without
 * showing. All state is static, so every activity shares one cadence, and errors go to Crashlytics
 * instead of propagating.
 */
package com.lantalia.download.support;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import fb.videocgggft.downloader.video.R;

public abstract class InterstitialAds {


    private static int adsShown = 0;
    private static int actionCount = 0;
    private static int lastShownAt = 0;
    private static int interval = 3;

    private static Context appContext;


    static InterstitialAd interstitialAd;


    /**
     * Advances the counter only when it is off a show point; on a show point it holds, so the next
     * showInterstitial call still gets its turn.
     */
    public static void tick() {
        if ((actionCount - lastShownAt) % interval != 0)
            actionCount++;
    }

    public static void loadInterstitial(Activity activity) {
        try {
            interstitialAd = null;
            actionCount = 0;
            adsShown = 0;
            lastShownAt = 0;
            appContext = activity.getApplicationContext();
            // Create the InterstitialAd and set the adUnitId.
            interstitialAd = new InterstitialAd(appContext);
            boolean testInterstitial = FirebaseRemoteConfig.getInstance()
                    .getBoolean("new_interstitial_id");
            if (testInterstitial)
                interstitialAd.setAdUnitId(activity.getString(R.string.test_admob_intersitials));
            else
                interstitialAd.setAdUnitId(activity.getString(R.string.admob_intersitials));

            interval = (int) FirebaseRemoteConfig.getInstance()
                    .getLong("frequency");
            // A missing key also reads as 0, and the fallback of 3 keeps the modulo checks from
            // dividing by zero.
            if (interval == 0)
                interval = 3;

            final AdRequest adRequest = new AdRequest.Builder().build();

            // The handler is bound to the main looper; it goes to the listener together with the
            // same request used for the first load.
            Handler mainHandler = new Handler(appContext.getMainLooper());

            interstitialAd.setAdListener(new InterstitialRetryListener(mainHandler, adRequest));

            if (!AppPrefs.isAdsRemoved(activity))
                interstitialAd.loadAd(adRequest);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static boolean isAdLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    public static void showInterstitial(Activity activity) {
        if (AppPrefs.isAdsRemoved(activity))
            return;

        // On first use this only loads and returns, so the call shows nothing.
        if (appContext == null) {
            loadInterstitial(activity);
            return;
        }

        try {
            if (interstitialAd != null) {
                // This is a show point: with interval 3 and lastShownAt 0, shows fall on counts 0,
                // 3, 6, and so on, because every call adds one below.
                if ((actionCount - lastShownAt) % interval == 0) {

                    if (99999 > adsShown) {
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                            ++adsShown;
                        } else {
                            // The ad is not ready yet, so this undoes the increment below; the
                            // counter stays on the show point and the next call tries again.
                            --actionCount;
                        }
                    }
                }
            }
            actionCount++;

            // After every second ad the cycle restarts from the count at which that ad was shown.
            // Example: with interval 3, a show at count 3 leaves the counter at 4, so lastShownAt
            // becomes 3 and the next show still lands at count 6.
            if (adsShown > 0 && adsShown % 2 == 0) {
                interval += 0;
                adsShown = 0;
                lastShownAt = actionCount - 1;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

}

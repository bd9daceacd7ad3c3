/*
 * Robolectric tests of how often the interstitial is shown, of banners and the remove-ads menu
 * item after billing reports a purchase, and of how each purchase result sets the stored ad-free
 * flag. Each test starts with no LocalBroadcastManager singleton. Each test ends by clearing the
 * download engine's default configuration and the billing stub's recorded purchases, because both
 * are static and would carry into the next test.
 */
package com.lantalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.lantalia.Screens;
import com.lantalia.download.support.AppPrefs;
import com.lantalia.download.support.InterstitialAds;
import com.lantalia.fbvideodownloader.activities.MainActivity;
import com.lantalia.fbvideodownloader.activities.SplashScreenActivity;

import fb.videocgggft.downloader.video.R;

import downloader.engine.api.DownloadManager2;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Interstitial pacing, banners, and the remove-ads purchase (BillingActivity's results). */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Robolectric's application; preferences set through it are the ones the activities read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * LocalBroadcastManager's singleton outlives a test and keeps that test's application, whose
     * preferences the fragments' receivers would then read.
     */
    @Before
    public void freshBroadcastManager() {
        // Nulling the static field makes the next getInstance build a manager for this test's
        // application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void reset() {
        DownloadManager2.Companion.setDefaultInstanceConfiguration(null);
        BillingClient.clearTestPurchases();
    }

    /** Counts the shows of the loaded interstitial, keeping the app's own listener. */
    private static int[] countShows() {
        // The static ad exists only after the splash screen has loaded it. The app's listener is
        // read from the ad's field named listener.
        InterstitialAd ad = ReflectionHelpers.getStaticField(InterstitialAds.class, "interstitialAd");
        AdListener appListener = ReflectionHelpers.getField(ad, "listener");
        int[] shows = {0};
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Each close counts as one show, and forwarding keeps whatever the app does after
                // a close.
                shows[0]++;
                appListener.onAdClosed();
            }
        });
        return shows;
    }

    @Test
    public void interstitialShowsEveryThirdActionAndTicksStopAtTheNextShow() {
        // The splash screen loads the interstitial (Remote Config gives no frequency: 3) and ticks.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).create().get();
        int[] shows = countShows();
        // With a frequency of 3, the first call shows and the next two are skipped, so the count
        // after the fourth call is 2.
        int[] expected = {1, 1, 1, 2};
        for (int shown : expected) {
            InterstitialAds.showInterstitial(splash);
            assertEquals(shown, shows[0]);
        }
        // After five ticks the next call shows (3), and the two calls after it add nothing.
        for (int i = 0; i < 5; i++) {
            InterstitialAds.tick();
        }
        InterstitialAds.showInterstitial(splash);
        assertEquals(3, shows[0]);
        InterstitialAds.showInterstitial(splash);
        InterstitialAds.showInterstitial(splash);
        assertEquals(3, shows[0]);

        // The next call is a show point, but not for an ad-free app.
        AppPrefs.setAdsRemoved(app, true);
        InterstitialAds.showInterstitial(splash);
        assertEquals(3, shows[0]);
        AppPrefs.setAdsRemoved(app, false);
        InterstitialAds.showInterstitial(splash);
        assertEquals(4, shows[0]);
    }

    /** The stored flag follows the purchases that billing reports at each start. */
    @Test
    public void purchasedAdFreeAppHidesItsBannersAndLoadsNone() {
        // Recorded before start, so the purchase query made at launch returns the remove-ads
        // product.
        BillingClient.recordTestPurchase(new Purchase("fb.video.downloader.removeads"));
        MainActivity main = Screens.startMain(new Intent());
        assertTrue(AppPrefs.isAdsRemoved(app));
        assertEquals(View.GONE, main.findViewById(R.id.browser_inmobi_banner).getVisibility());
        assertFalse(Screens.menuItem(main, R.id.remove_ads).isVisible());
        // The paste-link tab's banner container gets no ad view.
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.url_downloader_admobBanner)).getChildCount());
        // Tab 2 is Downloads; switching and idling first lets that page be built before its banner
        // is checked.
        main.viewPager.setCurrentItem(2);
        Screens.idle();
        assertEquals(View.GONE, main.findViewById(R.id.download_list_admobBanner_container).getVisibility());
        assertFalse(Screens.menuItem(main, R.id.remove_ads).isVisible());
    }

    /**
     * Opens tab 1, the paste-link tab, whose banner the next two tests watch.
     */
    private static MainActivity startOnPasteTab() {
        MainActivity main = Screens.startMain(new Intent());
        main.viewPager.setCurrentItem(1);
        Screens.idle();
        return main;
    }

    @Test
    public void cancelledPurchaseKeepsTheAds() {
        MainActivity main = startOnPasteTab();
        ViewGroup banner = main.findViewById(R.id.url_downloader_admobBanner);
        // A normal user gets one ad view in the banner container.
        assertEquals(1, banner.getChildCount());

        // With no purchase recorded, the flow ends with no toast, and every ad surface stays.
        Screens.click(main, R.id.remove_ads);
        assertNull(ShadowToast.getLatestToast());
        assertFalse(AppPrefs.isAdsRemoved(main));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, banner.getChildCount());
        assertTrue(Screens.menuItem(main, R.id.remove_ads).isVisible());
    }

    /** Each result sets or clears the flag, and the open tab's banner follows at once. */
    @Test
    public void purchaseResultsSetOrClearTheAdFreeState() {
        MainActivity main = startOnPasteTab();
        View banner = main.findViewById(R.id.url_downloader_admobBanner);
        List<Purchase> removeAds = Collections.singletonList(new Purchase("fb.video.downloader.removeads"));
        // Each row holds a response code, the purchases and the expected flag. Code 0 with the
        // remove-ads product sets the flag. Code 0 with another product or with none clears it.
        // Code 1 clears it, code 7 sets it without a list, and code 6 clears it even with the
        // product. The rows alternate true and false, so each one checks a change from the row
        // before.
        Object[][] results = {
                {0, Collections.singletonList(new Purchase("other.product")), false},
                {0, removeAds, true},
                {1, null, false},
                {7, null, true},
                {6, removeAds, false},
                {0, removeAds, true},
                {0, null, false},
        };
        for (Object[] result : results) {
            // The row's list is cast unchecked, and null is passed as billing may report it.
            main.onPurchasesUpdated((Integer) result[0], (List<Purchase>) result[1]);
            Screens.idle();
            boolean adFree = (Boolean) result[2];
            assertEquals("code " + result[0], adFree, AppPrefs.isAdsRemoved(main));
            // The banner follows after an idle, without a tab switch.
            assertEquals("code " + result[0], adFree ? View.GONE : View.VISIBLE, banner.getVisibility());
        }
    }
}

/*
 * Checks the intents that the main screen's menu items produce, first with every target resolvable
 * and then with none. Each test starts MainActivity through Screens.startMain and reads back the
 * intent that Screens.click returns for a menu id. The second test turns on activity checking, so
 * each link has to fall back to FinestWebViewActivity, which receives the address in its "url"
 * extra. The download engine's default configuration is set to null after every test, since each
 * test starts the main screen.
 */
package com.lantalia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lantalia.Screens;
import com.lantalia.fbvideodownloader.activities.HelpActivity;
import com.lantalia.fbvideodownloader.activities.MainActivity;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import fb.videocgggft.downloader.video.R;

import downloader.engine.api.DownloadManager2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The share, help and link items of each tab's menu (AppUtils.shareApp, open...). */
@RunWith(RobolectricTestRunner.class)
public class MenuLinksTest {

    /**
     * Expected data strings of the more-apps, privacy and website items; the fallback test expects
     * the same strings in the in-app browser's "url" extra.
     */
    private static final String DEVELOPER = "https://play.google.com/store/apps/developer?id=ExampleDeveloper";
    private static final String PRIVACY = "https://downloader-app.example/privacy";
    private static final String WEBSITE = "https://downloader-app.example";

    @After
    public void resetDownloadEngine() {
        DownloadManager2.Companion.setDefaultInstanceConfiguration(null);
    }

    @Test
    public void eachTabsMenuStartsTheLinkIntents() {
        MainActivity main = Screens.startMain(new Intent());
        // Tabs 0 to 2 each get their own menu, so every item is checked on each one.
        for (int tab = 0; tab < 3; tab++) {
            main.viewPager.setCurrentItem(tab);
            // Lets the page switch settle before clicking, so the click reaches the new tab's
            // menu.
            Screens.idle();
            Intent chooser = Screens.click(main, R.id.action_share);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser carries the actual share intent in EXTRA_INTENT.
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            // The shared text is a store link built from the package name, e.g. package "a.b"
            // gives "...details?id=a.b".
            assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(),
                    share.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals(DEVELOPER, Screens.click(main, R.id.action_more_apps).getDataString());
            assertEquals(PRIVACY, Screens.click(main, R.id.action_privacy_policy).getDataString());
            assertEquals(WEBSITE, Screens.click(main, R.id.web_version).getDataString());
            Intent facebook = Screens.click(main, R.id.facebook_page);
            assertEquals("fb://page/YOUR_PAGE_ID", facebook.getDataString());
            assertEquals("com.facebook.katana", facebook.getPackage());
            // Tab 0 has a different help item id from the other tabs, but both open HelpActivity.
            Intent help = Screens.click(main, tab == 0 ? R.id.action_help_browser : R.id.action_help);
            assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        }
    }

    @Test
    public void linksOpenInTheInAppBrowserWhenNoAppTakesThem() {
        MainActivity main = Screens.startMain(new Intent());
        // With activity checking on, starting an intent that no activity resolves throws, which
        // drives the app to its in-app browser fallback.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Object[][] links = {
                {R.id.action_more_apps, DEVELOPER},
                {R.id.action_privacy_policy, PRIVACY},
                {R.id.web_version, WEBSITE},
                {R.id.facebook_page, "https://m.facebook.com/YOUR_PAGE_ID"},
        };
        for (Object[] link : links) {
            // The id comes back from the Object array as an Integer, hence the cast.
            Intent inApp = Screens.click(main, (Integer) link[0]);
            assertEquals(FinestWebViewActivity.class.getName(), inApp.getComponent().getClassName());
            assertEquals(link[1], inApp.getStringExtra("url"));
        }
    }
}

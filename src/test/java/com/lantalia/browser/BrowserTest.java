/*
 * Tests the browser tab by calling BrowserFragment's WebView callbacks directly through
 * Robolectric's shadow WebView. These callbacks are onPageFinished, the FBDownloader JavaScript
 * interface, shouldOverrideUrlLoading and onLoadResource. A MockWebServer from TestServer answers
 * the HTTP lookups that links on other hosts trigger. MainScreen.downloadDialog waits for the
 * HD/SD dialog, and MainScreen.queuedUrl reads the DownloadService intent that choosing SD starts.
 * Each test ends by shutting the server down and setting the download engine's default
 * configuration to null.
 */
package com.lantalia.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.lantalia.Screens;
import com.lantalia.TestServer;
import com.lantalia.fbvideodownloader.activities.MainActivity;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import fb.videocgggft.downloader.video.R;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Browser tab (tab 0): the WebView's callbacks into BrowserFragment lead to the download dialog and the queue. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * Fresh per test; the main screen is started after it, so requests made during startup can
     * already reach it.
     */
    private MockWebServer server;
    private BrowserFragment browser;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        MainActivity activity = MainScreen.start();
        browser = MainScreen.fragment(activity, BrowserFragment.class);
        // The fragment's WebView, whose shadow gives access to the registered client and
        // JavaScript interface.
        webView = browser.getView().findViewById(R.id.webView1);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        downloader.engine.api.DownloadManager2.Companion.setDefaultInstanceConfiguration(null);
    }

    @Test
    public void tappedInlineVideoOrRedirectOffersDialogAndSdQueuesIt() throws Exception {
        // The finished page gets the script that makes each inline video call FBDownloader.processVideo.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://mobile.facebook.com/");
        // The script is loaded with loadUrl, so its text shows up as the shadow's last loaded URL.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("window.FBDownloader.processVideo("));
        // A tap on a video whose data-store holds a src and an empty videoID.
        BrowserFragment page = (BrowserFragment) shadowOf(webView).getJavascriptInterface("FBDownloader");
        // An empty video id leaves only the SD source, which is why the HD row is hidden below.
        page.processVideo("https://127.0.0.1/inline.mp4", "");

        Dialog dialog = MainScreen.downloadDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.hd_choice).getVisibility());
        // Choosing SD both queues the link and closes the dialog.
        dialog.findViewById(R.id.sd_choice).performClick();
        assertEquals("https://127.0.0.1/inline.mp4", MainScreen.queuedUrl());
        assertFalse(dialog.isShowing());

        // A video_redirect link without id= offers its decoded src alone.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "https://mobile.facebook.com/video_redirect/?src=https%3A%2F%2F127.0.0.1%2Fredirect.mp4&source=x"));
        dialog = MainScreen.downloadDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.hd_choice).getVisibility());
        dialog.findViewById(R.id.sd_choice).performClick();
        assertEquals("https://127.0.0.1/redirect.mp4", MainScreen.queuedUrl());
    }

    @Test
    public void mp4LinkIsResolvedByTheHttpClientThenQueued() throws Exception {
        // Two replies: a 302 to /real.mp4, then the video itself, so the lookup has to follow one
        // redirect.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/real.mp4"));
        server.enqueue(new MockResponse().setHeader("Content-Type", "video/mp4").setBody("data"));
        String link = server.url("/clip.mp4").toString();

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        Dialog dialog = MainScreen.downloadDialog();
        RecordedRequest first = server.takeRequest();
        // The tapped link is requested with _rdc=11 added to its query and with a browser-like
        // User-Agent.
        assertEquals("/clip.mp4?_rdc=11", first.getPath());
        assertTrue(first.getHeader("User-Agent").contains("Chrome/46"));
        assertEquals("/real.mp4", server.takeRequest().getPath());

        dialog.findViewById(R.id.sd_choice).performClick();
        // What gets queued is the address after the redirect, not the tapped link.
        assertEquals(server.url("/real.mp4").toString(), MainScreen.queuedUrl());
    }

    @Test
    public void repeatedVideoLoadsAreLookedUpOnceAndAFailedLookupClosesItsDialog() throws Exception {
        // The headers are delayed 500 ms so that the second onLoadResource arrives while the first
        // lookup is still pending.
        server.enqueue(new MockResponse().setHeadersDelay(500, TimeUnit.MILLISECONDS)
                .setHeader("Content-Type", "video/mp4").setBody("data"));
        String link = server.url("/playing.mp4").toString();
        shadowOf(webView).getWebViewClient().onLoadResource(webView, link);
        shadowOf(webView).getWebViewClient().onLoadResource(webView, link);
        MainScreen.downloadDialog().cancel();
        // One request for two loads shows that a link already being looked up is not fetched
        // again.
        assertEquals(1, server.getRequestCount());

        // A server that is started and then shut down yields an address on a closed port, so its
        // lookup fails with a connection error.
        MockWebServer gone = new MockWebServer();
        gone.start();
        String dead = gone.url("/dead.mp4").toString();
        gone.shutdown();
        for (int tap = 0; tap < 2; tap++) { // a second tap on the same link is looked up again
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, dead);
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            // The loading dialog has to close on its own once the lookup fails.
            Screens.waitFor(() -> !loading.isShowing());
        }
    }

    @Test
    public void openedLinkLoadsWithItsQuery() {
        // A www link opened from outside is moved to the mobile host; startsWith is used because
        // further query parameters may follow.
        browser.handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/watch/?v=123")));
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://mobile.facebook.com/watch/?v=123"));
    }

    @Test
    public void otherSiteLinkOpensInTheInAppBrowser() {
        // Returns true because a link on another host is not loaded in the tab but handed to
        // FinestWebViewActivity.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://127.0.0.1/page"));
        Intent opened = shadowOf(browser.getActivity()).getNextStartedActivity();
        assertEquals(FinestWebViewActivity.class.getName(), opened.getComponent().getClassName());
        // Builds the in-app browser with the intent it was sent; its content root's first child is
        // its WebView.
        Activity screen = Robolectric.buildActivity(FinestWebViewActivity.class, opened).setup().get();
        WebView page = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://127.0.0.1/page"));
    }

    @Test
    public void cookiesAreSharedBetweenWebViewAndHttpClient() throws Exception {
        String link = server.url("/clip.mp4").toString();
        // Set in the WebView's cookie store before any request, so the first hop can only carry it
        // if the client reads that store.
        CookieManager.getInstance().setCookie(link, "web=1");
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/real.mp4")
                .addHeader("Set-Cookie", "server=2; Path=/"));
        server.enqueue(new MockResponse().setHeader("Content-Type", "video/mp4").setBody("data"));

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        MainScreen.downloadDialog();
        assertTrue(server.takeRequest().getHeader("Cookie").contains("web=1"));
        // The second hop carries what the first reply set, so the client read it back from the WebView's store.
        String cookies = server.takeRequest().getHeader("Cookie");
        assertTrue(cookies, cookies.contains("web=1") && cookies.contains("server=2"));
        // The cookie the server set comes back through CookieManager, so the client also writes
        // replies into the WebView's store.
        assertTrue(CookieManager.getInstance().getCookie(link).contains("server=2"));
    }
}

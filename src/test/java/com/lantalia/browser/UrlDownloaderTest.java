package com.lantalia.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lantalia.Screens;
import com.lantalia.TestServer;
import com.lantalia.fbvideodownloader.activities.MainActivity;

import fb.videocgggft.downloader.video.R;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** Paste-a-link tab (tab 1): a typed link's page is fetched and its video links offered, then queued. */
@RunWith(RobolectricTestRunner.class)
public class UrlDownloaderTest {

    private MockWebServer server;
    private View tab;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        MainActivity activity = MainScreen.start();
        activity.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        tab = MainScreen.fragment(activity, UrlDownloaderFragment.class).getView();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        downloader.engine.api.DownloadManager2.Companion.setDefaultInstanceConfiguration(null);
    }

    /** Types a link to a page served with the given body, taps Download and waits for the dialog that follows (any earlier one is closed). */
    private Dialog fetch(String page) throws Exception {
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/html").setBody(page));
        ((TextView) tab.findViewById(R.id.editbox_url)).setText(server.url("/post").toString());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        tab.findViewById(R.id.download_url_video).performClick();
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    /** Chooses the given row of the download dialog and returns the URL it queued. */
    private String choose(Dialog dialog, int row) {
        dialog.findViewById(row).performClick();
        return MainScreen.queuedUrl();
    }

    @Test
    public void typedLinkOffersVideoAndQueuesIt() throws Exception {
        Dialog dialog = fetch("<script>{\"hd_src\":\"https:\\/\\/127.0.0.1\\/hd.mp4\",\"sd_src\":\"https:\\/\\/127.0.0.1\\/sd.mp4\"}</script>");
        assertEquals("/post?m2w=&_rdr=&_rdc=11", server.takeRequest().getPath());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.hd_choice).getVisibility());
        assertEquals("https://127.0.0.1/sd.mp4", choose(dialog, R.id.sd_choice));

        // A dialog closed with Back keeps no link for the next page.
        fetch("{sd_src:\"https://127.0.0.1/first.mp4\"}").cancel();
        assertEquals("https://127.0.0.1/second.mp4", choose(fetch("{sd_src:\"https://127.0.0.1/second.mp4\"}"), R.id.sd_choice));
    }

    @Test
    public void extractionPatternOrderAndFallbacks() throws Exception {
        // The quoted hd_src key wins over hd_src_no_ratelimit; &amp; is decoded.
        assertEquals("https://127.0.0.1/hd.mp4?a=1&b=2", choose(fetch(
                "hd_src_no_ratelimit\":\"https://127.0.0.1/nrl.mp4\" hd_src\":\"https://127.0.0.1/hd.mp4?a=1&amp;b=2\" sd_src\":\"x\""),
                R.id.hd_choice));
        // og:video is taken before any sd_src key.
        assertEquals("https://127.0.0.1/og.mp4?a=1&b=2", choose(fetch(
                "<meta property=\"og:video\" content=\"https://127.0.0.1/og.mp4?a=1&amp;b=2\" /> sd_src\":\"https://127.0.0.1/sd.mp4\""),
                R.id.sd_choice));
        // sd_src_no_ratelimit is taken before sd_src, and one trailing slash is dropped.
        assertEquals("https://127.0.0.1/nrl.mp4", choose(fetch(
                "sd_src\":\"https://127.0.0.1/sd.mp4\" sd_src_no_ratelimit\":\"https://127.0.0.1/nrl.mp4/\""),
                R.id.sd_choice));
        // Unquoted keys (script objects); without an HD link the HD row is hidden.
        Dialog sdOnly = fetch("{sd_src:\"https://127.0.0.1/plain.mp4\"}");
        assertEquals(View.GONE, sdOnly.findViewById(R.id.hd_choice).getVisibility());
        assertEquals("https://127.0.0.1/plain.mp4", choose(sdOnly, R.id.sd_choice));
        // Last, the inline video's escaped JSON data-store.
        assertEquals("https://127.0.0.1/inline.mp4", choose(fetch(
                "<div data-store=\"&#123;&quot;src&quot;:&quot;https:\\/\\/127.0.0.1\\/inline.mp4&quot;&#125;\" data-sigil=\"inlineVideo\"></div>"),
                R.id.sd_choice));
        // Only an HD link: it stands in for SD too.
        assertEquals("https://127.0.0.1/only.mp4", choose(fetch("{hd_src:\"https://127.0.0.1/only.mp4\"}"), R.id.sd_choice));
        // No link: the login wall (/r.php) gets the no-content dialog, any other page the invalid-link one.
        Dialog noContent = fetch("<a href=\"/r.php\">Sign up</a>");
        assertEquals(tab.getContext().getString(R.string.no_content_found),
                ((TextView) noContent.findViewById(android.R.id.message)).getText().toString());
        noContent.cancel();
        Dialog invalid = fetch("<p>nothing here</p>");
        assertEquals(tab.getContext().getString(R.string.invalid_url),
                ((TextView) invalid.findViewById(android.R.id.message)).getText().toString());
        invalid.cancel();
        // An empty field, then a malformed link: each dialog says its own message.
        for (String typed : new String[]{"", "not a link"}) {
            ((TextView) tab.findViewById(R.id.editbox_url)).setText(typed);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
            tab.findViewById(R.id.download_url_video).performClick();
            assertEquals(tab.getContext().getString(typed.isEmpty() ? R.string.incorrect_url : R.string.invalid_url),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            ShadowDialog.getLatestDialog().cancel();
        }
    }
}

/*
 * Robolectric tests of the main screen: the three tabs and the exit dialog on Home, and how a
 * launching or new intent picks tab 0, 1 or 2. For a video link, the link is filled into the box
 * and fetched. Other tests cover the import of videos already in the download folder and Back
 * closing an open dialog before offering to exit. Fetches go to a local TestServer. The download
 * engine's static default configuration is cleared after each test.
 */
package com.lantalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.lantalia.Screens;
import com.lantalia.TestServer;
import com.lantalia.download.support.AppUtils;
import com.lantalia.fbvideodownloader.activities.MainActivity;

import fb.videocgggft.downloader.video.R;

import downloader.engine.api.DownloadItem;
import downloader.engine.api.DownloadManager2;
import downloader.engine.api.DownloadStatus;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The main screen: tabs, exit dialog, the tab a launching intent asks for, and the folder import. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @After
    public void resetDownloadEngine() {
        DownloadManager2.Companion.setDefaultInstanceConfiguration(null);
    }

    @Test
    public void showsThreeTabsAndHomeAsksBeforeExit() {
        ActivityController<MainActivity> screen = Screens.mainController(new Intent());
        MainActivity main = screen.get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Browser", tabs.getTabAt(0).getText().toString());
        assertEquals("Paste link", tabs.getTabAt(1).getText().toString());
        assertEquals("Downloads", tabs.getTabAt(2).getText().toString());
        assertEquals(0, main.viewPager.getCurrentItem());

        // Home starts no activity; it only opens the exit dialog.
        assertNull(Screens.click(main, android.R.id.home));
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The page button starts a view intent, checked by its data string.
        exit.findViewById(R.id.facebookPageButton).performClick();
        assertEquals("fb://page/YOUR_PAGE_ID", shadowOf(main).getNextStartedActivity().getDataString());
        // Negative keeps the activity open; positive, below, finishes it.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(main.isFinishing());

        Screens.click(main, android.R.id.home);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(main.isFinishing());
        // Leaving the app unregisters the Downloads tab from the download engine.
        screen.destroy();
        assertTrue(DownloadManager2.Companion.getInstance().getListenerSet().isEmpty());
    }

    @Test
    public void sharedOrOpenedVideoLinkOpensThePasteTabAndIsFetched() throws Exception {
        MockWebServer server = TestServer.start();
        try {
            // HTTPS on the server's chosen port; the test certificate covers 127.0.0.1.
            String link = "https://127.0.0.1:" + server.getPort() + "/clip.mp4";
            // A text share and a view intent carrying the same link are checked in turn, each on a
            // new main screen.
            for (Intent intent : new Intent[]{new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, link), new Intent(Intent.ACTION_VIEW, Uri.parse(link))}) {
                // One response per pass. The request count taken before start lets waitFor see
                // this pass's fetch, not the previous one.
                server.enqueue(new MockResponse().setHeader("Content-Type", "video/mp4").setBody("video"));
                int requests = server.getRequestCount();
                MainActivity main = Screens.startMain(intent);
                Screens.waitFor(() -> main.viewPager.getCurrentItem() == 1
                        && server.getRequestCount() > requests);
                assertEquals(link, ((EditText) main.findViewById(R.id.editbox_url)).getText().toString());
                // takeRequest returns the oldest unread request, so taking one per pass keeps each
                // request paired with its intent.
                assertEquals("/clip.mp4", server.takeRequest().getRequestUrl().encodedPath());
            }
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void fileRequestOpensTheDownloadsTab() throws Exception {
        // A request for content of any type opens Downloads, tab 2.
        MainActivity main = Screens.startMain(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
        Screens.waitFor(() -> main.viewPager.getCurrentItem() == 2);
    }

    @Test
    public void importsVideosAlreadyInTheFolder() throws Exception {
        // Storage points at the temporary folder, so the scan sees only the two files written
        // here.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        File folder = new File(Environment.getExternalStorageDirectory(), "fb.video.downloader");
        folder.mkdirs();
        // Written with an upper-case extension; the test expects it imported while notes.txt is
        // left out.
        File video = new File(folder, "Clip.MP4");
        File notes = new File(folder, "notes.txt");
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        Files.write(notes.toPath(), new byte[]{1, 2, 3});
        MainActivity main = Screens.startMain(new Intent());
        String path = video.getAbsolutePath();
        // The import finishes after start, so the test waits for its database row.
        Screens.waitFor(() -> AppUtils.getFetchDatabase().getByFile(path) != null);
        DownloadItem item = AppUtils.getFetchDatabase().getByFile(path);
        assertEquals(DownloadStatus.COMPLETED, item.getStatus());
        assertNull(AppUtils.getFetchDatabase().getByFile(notes.getAbsolutePath()));

        // Its row offers Rename with the name less its extension.
        main.viewPager.setCurrentItem(2);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Waits until the list has bound row 0.
        Screens.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Index 2 of the row's dialog list is Rename.
        items.performItemClick(items.getAdapter().getView(2, null, items), 2, 2);
        // The rename box holds the file name without its extension: "Clip.MP4" becomes "Clip".
        assertEquals("Clip", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.rename_edittext)).getText().toString());
    }

    /** dismissDialogs closes the tab's open dialogs; Back uses it before offering to exit. */
    @Test
    public void backFirstClosesTheOpenDialog() {
        MainActivity main = Screens.startMain(new Intent());
        main.viewPager.setCurrentItem(1);
        Screens.idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        // No link has been entered, so the tap opens the dialog held as invalidUrl.
        main.findViewById(R.id.download_url_video).performClick();
        Dialog invalidUrl = ShadowDialog.getLatestDialog();
        assertTrue(invalidUrl.isShowing());

        // The first Back only dismisses it; the latest dialog is still the same object, so nothing
        // new opened.
        main.onBackPressed();
        assertFalse(invalidUrl.isShowing());
        assertSame(invalidUrl, ShadowDialog.getLatestDialog());
        // With no dialog open, the second Back shows a new one.
        main.onBackPressed();
        assertNotSame(invalidUrl, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** MainActivity.resolveIntentType, through onNewIntent: the tab each intent opens from tab 0. */
    @Test
    public void newIntentOpensTheTabItsActionTypeAndLinkAskFor() {
        ActivityController<MainActivity> controller = Screens.mainController(new Intent());
        MainActivity main = controller.get();
        Object[][] cases = {
                {new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/watch/?v=1")), 1},
                {new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/a/clip.MP4?x=1#t")), 1},
                {new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/page.html")), 0},
                {new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"), 0},
                {new Intent(Intent.ACTION_SEND).setType("text/html")
                        .putExtra(Intent.EXTRA_TEXT, "https://127.0.0.1/clip.mp4"), 0},
                {new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 0},
                {new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                        .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY), 0},
                {new Intent().putExtra("launched_from_notification", true), 2},
                {new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), 2},
        };
        for (Object[] c : cases) {
            // Reset to tab 0 first, so a row expecting 0 proves that nothing moved.
            main.viewPager.setCurrentItem(0);
            Screens.idle();
            controller.newIntent((Intent) c[0]);
            Screens.idle();
            assertEquals(c[0].toString(), c[1], main.viewPager.getCurrentItem());
        }
    }
}

/*
 * Exercises the downloads list on the third page of MainActivity's viewPager: its rows, their
 * pause, resume and delete buttons, the tap menu with play, share, rename and delete, pick mode
 * for ACTION_GET_CONTENT, and size and speed formatting. completed() prepares finished downloads
 * by pushing each body through DownloadService and waiting for it, and downloadsTab() then opens
 * the screen and waits for the first row. Rows are reached through RecyclerView view holders and
 * dialogs through ShadowDialog's latest dialog. The field main is set by downloadsTab() and read
 * by the tests after it.
 */
package com.lantalia.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lantalia.Screens;
import com.lantalia.download.support.AppUtils;
import com.lantalia.download.support.SpeedFormatter;
import com.lantalia.fbvideodownloader.activities.MainActivity;
import com.lantalia.fbvideodownloader.activities.VideoPlayerActivity;
import com.lantalia.fbvideodownloader.services.DownloadService;

import fb.videocgggft.downloader.video.R;

import downloader.engine.api.DownloadStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DownloadsListTest extends DownloadsTestBase {

    @Test
    public void runningDownloadShowsAsARowThatPausesResumesAndDeletes() throws Exception {
        String url = serveSlowly();
        ActivityController<MainActivity> screen = Screens.mainController(new Intent());
        MainActivity main = screen.get();
        // The list page is shown before the download is queued, so its rows appear as the download
        // runs.
        main.viewPager.setCurrentItem(2);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        AppUtils.queueDownload(url, main);
        runStartedService();
        // The record already has its file path before any bytes arrive.
        File file = new File(awaitOnly(DownloadStatus.DOWNLOADING).getFilePath());
        // Coming back to the list before the first byte keeps the download.
        assertFalse(file.exists());
        // Pausing and resuming the screen is the "coming back" the comment above refers to.
        screen.pause().resume();
        // The slow server answers after a second, so the file appears only then.
        await(file::exists);

        // A row's title is the file's name.
        await(() -> file.getName().equals(text(list, 0, R.id.titleTextView)));
        // 8192 bytes per 100 ms is about 81,920 B/s, which lies between 1000 and 1,234,000 B/s
        // where formatSpeed gives KB/s in the last test.
        await(() -> String.valueOf(text(list, 0, R.id.downloadSpeedTextView)).endsWith("KB/s"));

        // The row's action button pauses a running download.
        row(list, 0).findViewById(R.id.actionButton).performClick();
        awaitOnly(DownloadStatus.PAUSED);
        await(() -> "".equals(text(list, 0, R.id.downloadSpeedTextView))); // the row shows it paused
        row(list, 0).findViewById(R.id.actionButton).performClick();
        // Resuming goes through the service as action 1; peeking leaves the intent for
        // runStartedService.
        assertEquals(1, shadowOf(app).peekNextStartedService().getIntExtra("action_type", -1));
        runStartedService();
        awaitOnly(DownloadStatus.DOWNLOADING);
        assertTrue(file.exists());

        // Removal needs the confirm dialog before anything is deleted.
        row(list, 0).findViewById(R.id.removeDownloadActionButton).performClick();
        confirm();
        // Both the engine's record and the adapter's row must be gone.
        await(() -> downloads().isEmpty() && list.getAdapter().getItemCount() == 0);
        // Deleting the download also deletes its file.
        assertFalse(file.exists());
    }

    @Test
    public void completedRowPlaysSharesAndDeletes() throws Exception {
        File file = completed("video").get(0);
        RecyclerView list = downloadsTab(new Intent());

        // Tapping a completed row opens a menu: item 0 plays, 1 shares, 2 renames, 3 deletes.
        row(list, 0).performClick();
        choose(0);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), play.getStringExtra("sd_url"));

        row(list, 0).performClick();
        choose(1);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose EXTRA_STREAM holds the file's URI.
        Uri shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI comes from the file provider under its videos path, not from the raw file path.
        assertEquals("content://fb.video.downloader.fileprovider/videos/" + file.getName(), shared.toString());

        row(list, 0).performClick();
        choose(3);
        confirm();
        await(() -> downloads().isEmpty() && list.getAdapter().getItemCount() == 0);
        assertFalse(file.exists());
    }

    @Test
    public void renameRefusesAnEmptyOrTakenNameAndRenamesFileAndRecord() throws Exception {
        File file = completed("video").get(0);
        RecyclerView list = downloadsTab(new Intent());
        // A file named taken.mp4 beside the download makes "taken" collide once the extension is
        // added.
        assertTrue(new File(file.getParentFile(), "taken.mp4").createNewFile());

        TextView name = rename(list);
        // The dialog starts with the current name without its .mp4 extension.
        assertEquals(file.getName().replace(".mp4", ""), name.getText().toString());
        // A name of spaces only is refused as empty.
        name.setText("  ");
        confirm();
        assertEquals("File name cannot be empty", ShadowToast.getTextOfLatestToast());
        rename(list).setText("taken");
        confirm();
        // "taken" becomes taken.mp4, which exists, so the rename is refused.
        assertEquals(app.getString(R.string.file_name_exists), ShadowToast.getTextOfLatestToast());
        // Neither refusal touched the file.
        assertTrue(file.exists());

        // "holiday" renames both the file and the engine's record to holiday.mp4, and the row's
        // title follows.
        rename(list).setText("holiday");
        confirm();
        File renamed = new File(file.getParentFile(), "holiday.mp4");
        await(() -> renamed.getPath().equals(downloads().get(0).getFilePath())
                && "holiday.mp4".equals(text(list, 0, R.id.titleTextView)));
        assertTrue(renamed.exists());
        assertFalse(file.exists());
    }

    @Test
    public void pickModeReturnsTheTappedFile() throws Exception {
        File file = completed("video").get(0);
        // A GET_CONTENT intent opens the screen in pick mode.
        RecyclerView list = downloadsTab(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));

        // In pick mode the screen moves to the list page and clears the intent's action to "".
        await(() -> main.viewPager.getCurrentItem() == 2 && "".equals(main.getIntent().getAction()));
        // Tapping a row returns its file URI as the result and finishes instead of opening the
        // menu.
        row(list, 0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertEquals(Uri.fromFile(file), shadowOf(main).getResultIntent().getData());
        assertTrue(main.isFinishing());
    }

    @Test
    public void sizesAndSpeedsAreFormatted() throws Exception {
        // Bodies of 1000, 1536 and 1572864 bytes; sizes use 1024 steps, so 1536/1024 = 1.5 KB and
        // 1572864/1048576 = 1.5 MB, while 1000 stays in bytes as "1,000 B".
        List<File> files = completed("x".repeat(1000), "x".repeat(1536), "x".repeat(1572864));
        RecyclerView list = downloadsTab(new Intent());
        // Waits for the third row so all three can be read.
        await(() -> text(list, 2, R.id.titleTextView) != null);
        List<String> sizes = new ArrayList<>();
        for (File file : files) {
            // Row order need not match file order, so each file's size is found by matching its
            // title.
            for (int i = 0; i < 3; i++) {
                if (file.getName().equals(text(list, i, R.id.titleTextView))) sizes.add(text(list, i, R.id.progress_TextView));
            }
        }
        assertEquals(List.of("1,000 B", "1.5 KB", "1.5 MB"), sizes);

        // Speeds use 1000 steps: 1500 gives 1.5 KB/s and 1234000 gives 1.23 MB/s, while -1 gives
        // an empty string.
        assertEquals("", SpeedFormatter.formatSpeed(app, -1));
        assertEquals("999 B/s", SpeedFormatter.formatSpeed(app, 999));
        assertEquals("1 KB/s", SpeedFormatter.formatSpeed(app, 1000));
        assertEquals("1.5 KB/s", SpeedFormatter.formatSpeed(app, 1500));
        assertEquals("12 MB/s", SpeedFormatter.formatSpeed(app, 12000000));
        assertEquals("1.23 MB/s", SpeedFormatter.formatSpeed(app, 1234000));
    }

    /**
     * Set by downloadsTab(); the tests read it for started activities, results and finishing.
     */
    private MainActivity main;

    /** Downloads each body through the service until it is completed, and returns the files. */
    private List<File> completed(String... bodies) throws Exception {
        // One response per body, served in the order the downloads are started.
        MockResponse[] responses = new MockResponse[bodies.length];
        for (int i = 0; i < bodies.length; i++) responses[i] = new MockResponse().setBody(bodies[i]);
        String url = serve(responses);
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        for (int i = 0; i < bodies.length; i++) {
            Thread.sleep(2); // the file is named after the time in milliseconds
            service.onStartCommand(new Intent().putExtra("action_type", 6).putExtra("video_url", url), 0, i + 1);
            // A final copy of the count for the lambda, so each wait ends only when i+1 downloads
            // are completed and the next start sees the previous one done.
            int count = i + 1;
            await(() -> downloads().stream().filter(d -> d.getStatus() == DownloadStatus.COMPLETED).count() == count);
        }
        List<File> files = new ArrayList<>();
        downloads().forEach(d -> files.add(new File(d.getFilePath())));
        // Sorting by name, which is a time in milliseconds, puts the files in the order they were
        // downloaded.
        files.sort((a, b) -> a.getName().compareTo(b.getName()));
        return files;
    }

    /**
     * Opens MainActivity with the intent, moves to the list page and waits until the first row is
     * laid out.
     */
    private RecyclerView downloadsTab(Intent intent) {
        main = startMain(intent);
        main.viewPager.setCurrentItem(2);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        await(() -> row(list, 0) != null);
        return list;
    }

    /**
     * Returns null while the row at that position has no view holder yet, which the waits rely on.
     */
    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Null when the row is not laid out yet; otherwise the text of that view in the row.
     */
    private static String text(RecyclerView list, int position, int id) {
        View row = row(list, position);
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the given item of the latest dialog's list, with a view taken from its adapter, so
     * the dialog's item listener runs.
     */
    private static void choose(int which) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
    }

    /**
     * Presses the latest dialog's positive button and runs the main looper so work posted by the
     * click is done.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the row's menu, picks rename and returns the rename dialog's text field.
     */
    private TextView rename(RecyclerView list) {
        row(list, 0).performClick();
        choose(2);
        // The field is read from the dialog opened by choose(2).
        return ShadowDialog.getLatestDialog().findViewById(R.id.rename_edittext);
    }
}

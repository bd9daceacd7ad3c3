/*
 * Drives DownloadService end to end against a local MockWebServer and the real download engine,
 * starting it through AppUtils.queueDownload and runStartedService or by calling onStartCommand
 * directly. Outcomes are read back from the engine's group through downloads() and awaitOnly,
 * which poll with bounded waits, and from Robolectric shadows for stopSelf, logs, started
 * activities and the snackbar. The cases cover a completed download and its snackbar, a refused
 * connection, commands with nothing to do, resume commands including a redelivered start, and
 * retries of single and group failures.
 */
package com.lantalia.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.widget.TextView;

import com.lantalia.download.support.AppUtils;
import com.lantalia.fbvideodownloader.activities.MainActivity;
import com.lantalia.fbvideodownloader.activities.VideoPlayerActivity;
import com.lantalia.fbvideodownloader.services.DownloadService;

import fb.videocgggft.downloader.video.R;

import downloader.engine.api.DownloadCallbackAdapter;
import downloader.engine.api.DownloadItem;
import downloader.engine.api.DownloadManager2;
import downloader.engine.api.DownloadStatus;
import downloader.engine.api.ErrorCode;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class DownloadServiceTest extends DownloadsTestBase {

    @Test
    public void queuedUrlEndsCompletedAndTheSnackbarPlaysIt() throws Exception {
        // This body is read back from the finished file to show the served bytes reached it.
        String url = serve(new MockResponse().setBody("served video bytes"));
        MainActivity main = startMain(new Intent());

        AppUtils.queueDownload(url, main);
        // Peeking leaves the intent queued, so runStartedService can take it next.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(6, started.getIntExtra("action_type", -1));
        runStartedService();

        DownloadItem done = awaitOnly(DownloadStatus.COMPLETED);
        // The downloaded file holds exactly the bytes the server sent.
        assertEquals("served video bytes", new String(Files.readAllBytes(new File(done.getFilePath()).toPath())));
        // The snackbar is shown after the download completes, so the test waits for it.
        await(() -> main.findViewById(R.id.snackbar_action) != null);
        TextView text = main.findViewById(R.id.snackbar_text);
        // The message is the file's name followed by " finished downloading".
        assertEquals(new File(done.getFilePath()).getName() + " finished downloading", text.getText().toString());
        // The snackbar's action opens the player with the file path in sd_url.
        main.findViewById(R.id.snackbar_action).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(done.getFilePath(), play.getStringExtra("sd_url"));
    }

    @Test
    public void unreachableUrlEndsFailedWithItsErrorAndTheServiceStops() throws Exception {
        int port;
        // Binding port 0 picks a free port; the try-with-resources closes the socket, so nothing
        // listens there and the connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        List<ErrorCode> errors = new ArrayList<>();
        // The listener is added to the engine singleton before the download is queued, so the
        // single error is caught.
        DownloadManager2.Companion.getInstance().addListener(new DownloadCallbackAdapter() {
            @Override
            public void onError(DownloadItem download, ErrorCode error, Throwable throwable) {
                errors.add(error);
            }
        });
        MainActivity main = startMain(new Intent());

        AppUtils.queueDownload("http://127.0.0.1:" + port + "/video.mp4", main);
        DownloadService service = runStartedService();

        awaitOnly(DownloadStatus.FAILED);
        // The failure is reported once, with the refused connection as its cause.
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getThrowable() instanceof ConnectException);
        // The service stops itself once its work has failed.
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void commandsWithNothingToDoAreRecordedAndStopTheService() {
        // Each command gets its own service instance so its stopSelf is recorded apart from the
        // others.
        DownloadService noAction = Robolectric.buildService(DownloadService.class).create().get();
        noAction.onStartCommand(new Intent(), 0, 1);
        DownloadService emptyUrl = Robolectric.buildService(DownloadService.class).create().get();
        // Action 6 with an empty video_url has no download to start.
        emptyUrl.onStartCommand(command(6).putExtra("video_url", ""), 0, 1);
        DownloadService unknown = Robolectric.buildService(DownloadService.class).create().get();
        // 42 is an action type the service does not handle.
        unknown.onStartCommand(command(42), 0, 1);

        // Only the empty URL and the unknown action stop their services; the intent with no
        // action_type is checked afterwards.
        await(() -> shadowOf(emptyUrl).isStoppedBySelf() && shadowOf(unknown).isStoppedBySelf());
        downloads(); // every idle check asked for before this one has been answered
        // An intent without any action_type does not make the service stop itself.
        assertFalse(shadowOf(noAction).isStoppedBySelf());
        // Recorded errors are read from log entries tagged FirebaseCrashlytics, keeping each
        // entry's throwable message.
        List<String> recorded = ShadowLog.getLogsForTag("FirebaseCrashlytics").stream()
                .map(log -> log.throwable.getMessage()).collect(Collectors.toList());
        assertTrue(recorded.contains("Download URL is empty"));
        assertTrue(recorded.contains("Service actionType is not matched"));
        // None of the three commands created a download.
        assertTrue(downloads().isEmpty());
    }

    @Test
    public void resumeCommandsAndRedeliveryResumeThePausedDownload() throws Exception {
        // The slow server keeps the download running long enough to be paused and resumed.
        String url = serveSlowly();
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        service.onStartCommand(command(6).putExtra("video_url", url), 0, 1);
        int id = awaitOnly(DownloadStatus.DOWNLOADING).getId();
        // Three forms of resume: action 1 with the download id, action 4 with group id 423432, and
        // action 7 with no id.
        Intent[] resumes = {command(1).putExtra("single_download_id", id),
                command(4).putExtra("single_download_id", 423432), command(7)};
        // Each resume gets its own pause first, so every form is shown to bring the download back
        // to DOWNLOADING.
        for (Intent resume : resumes) {
            DownloadManager2.Companion.getInstance().pause(id);
            awaitOnly(DownloadStatus.PAUSED);
            service.onStartCommand(resume, 0, 2);
            awaitOnly(DownloadStatus.DOWNLOADING);
        }
        DownloadManager2.Companion.getInstance().pause(id);
        awaitOnly(DownloadStatus.PAUSED);
        // A redelivered start resumes the group without reading its intent: no second download.
        service.onStartCommand(command(6).putExtra("video_url", url), Service.START_FLAG_REDELIVERY, 3);
        // awaitOnly also proves there is still just one download, so the redelivered intent's
        // video_url was not queued again.
        awaitOnly(DownloadStatus.DOWNLOADING);
    }

    @Test
    public void retryCommandsRestartFailedDownloads() throws Exception {
        // The four responses are used in order: fail, retry, fail, retry.
        String url = serve(new MockResponse().setResponseCode(404), new MockResponse().setBody("first"),
                new MockResponse().setResponseCode(404), new MockResponse().setBody("second"));
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        service.onStartCommand(command(6).putExtra("video_url", url), 0, 1);
        int first = awaitOnly(DownloadStatus.FAILED).getId();
        // Action 3 with the failed id retries it, and the retry gets "first".
        service.onStartCommand(command(3).putExtra("single_download_id", first), 0, 2);
        awaitOnly(DownloadStatus.COMPLETED);

        Thread.sleep(2); // the file is named after the time in milliseconds
        // A second download of the same URL gets the next 404 and fails.
        service.onStartCommand(command(6).putExtra("video_url", url), 0, 3);
        // There are two downloads now, so awaitOnly no longer applies.
        await(() -> downloads().stream().anyMatch(d -> d.getStatus() == DownloadStatus.FAILED));
        // Action 5 with the group id retries the group's failed download, which gets "second".
        service.onStartCommand(command(5).putExtra("single_download_id", 423432), 0, 4);
        await(() -> downloads().stream().allMatch(d -> d.getStatus() == DownloadStatus.COMPLETED));
        // Retries restart the downloads in place: the group holds exactly the two that were
        // queued.
        assertEquals(2, downloads().size());
    }

    /**
     * An explicit component for DownloadService, carrying only the action type.
     */
    private Intent command(int actionType) {
        return new Intent(app, DownloadService.class).putExtra("action_type", actionType);
    }
}

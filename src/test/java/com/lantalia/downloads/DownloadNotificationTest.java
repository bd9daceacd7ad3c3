/*
 * Checks how download notifications drive DownloadService. One test fails a download against a
 * local server whose first answer is 404, finds the Retry action on a posted notification, fires
 * its PendingIntent and passes the resulting service intent back to the service until the download
 * completes. The other feeds hand-built fetch2 notification intents to the provider's
 * BroadcastReceiver and reads which service command, if any, each one starts, including the 1.5 s
 * debounce between accepted actions. Both read Robolectric's queue of started services, whose
 * entries each read consumes in order, so every check sees only what its own action started.
 */
package com.lantalia.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lantalia.download.support.DownloadNotificationProvider;
import com.lantalia.fbvideodownloader.services.DownloadService;
import com.tonyodev.fetch2.DownloadNotification;

import downloader.engine.api.DownloadItem;
import downloader.engine.api.DownloadStatus;

import java.time.Duration;
import java.util.ArrayList;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

public class DownloadNotificationTest extends DownloadsTestBase {

    @Test
    public void retryOnTheNotificationReachesTheServiceWhichRetries() throws Exception {
        // Responses are served in turn: the first request gets the 404 that fails the download,
        // and the retry gets the body "video".
        String url = serve(new MockResponse().setResponseCode(404), new MockResponse().setBody("video"));
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // Action 6 with a video_url starts a new download; the service is called by hand because
        // Robolectric does not run started services itself.
        service.onStartCommand(new Intent().putExtra("action_type", 6).putExtra("video_url", url), 0, 1);
        // awaitOnly demands exactly one download in the group, so this id is the one the Retry
        // action must carry.
        int id = awaitOnly(DownloadStatus.FAILED).getId();

        Notification.Action retry = null;
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Notifications without buttons have a null actions array, so an empty one stands in
            // to keep the loop simple.
            for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                if (action.title.toString().equals("Retry")) retry = action;
            }
        }
        // Moves the clock past the receiver's 1.5 s window, which the second test shows, so this
        // action is accepted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // If no posted notification has a Retry action, retry is still null and this call throws,
        // failing the test.
        retry.actionIntent.send();
        // The broadcast from the PendingIntent is delivered on the main looper, so it must run
        // before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // The receiver turns Retry into service action 3 with the failed download's id.
        assertEquals(3, started.getIntExtra("action_type", -1));
        assertEquals(id, started.getIntExtra("single_download_id", -1));
        // The intent is handed on with startId 2, just as the system would start the service a
        // second time.
        service.onStartCommand(started, 0, 2);
        // The second queued response lets the retried download finish.
        awaitOnly(DownloadStatus.COMPLETED);
    }

    @Test
    public void actionsMapToServiceCommandsSingleAndGroupWithADebounce() {
        // Builds a fresh receiver, so its debounce starts with no earlier action.
        BroadcastReceiver receiver = new DownloadNotificationProvider(app).getBroadcastReceiver();
        // A single fetch action 1 on download 7 starts service action 1 for id 7.
        assertCommand(receiver, single(1, 7), 1, 7);
        // A single fetch action 5 becomes service action 3, the retry command of the first test.
        assertCommand(receiver, single(5, 7), 3, 7);
        // Group actions put the group id 423432, the one downloads() queries, in
        // single_download_id: fetch action 7 becomes 4.
        assertCommand(receiver, group(7, true), 4, 423432);
        // Fetch group action 10 becomes service action 5.
        assertCommand(receiver, group(10, true), 5, 423432);
        // Not for the service: pause, a missing id, a group action without notifications.
        assertCommand(receiver, single(0, 7), -1, -1);
        // A DOWNLOAD_ID of -1 counts as no id, so nothing is started.
        assertCommand(receiver, single(1, -1), -1, -1);
        // The group action carries an empty notification list.
        assertCommand(receiver, group(7, false), -1, -1);

        // Within 1.5 s of the last accepted action nothing happens, and the time is not restamped.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // Accepted at time T, this starts the service for id 7.
        receiver.onReceive(app, single(1, 7));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        // At T+1000 ms this is inside the 1.5 s window and is dropped.
        receiver.onReceive(app, single(1, 8));
        // Only id 7 was started, and the queue holds nothing after it.
        assertEquals(7, shadowOf(app).getNextStartedService().getIntExtra("single_download_id", -1));
        assertNull(shadowOf(app).getNextStartedService());
        // Now T+1600 ms: had the dropped action restamped the time, only 600 ms would have passed
        // and id 9 would be dropped too.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        receiver.onReceive(app, single(1, 9));
        assertEquals(9, shadowOf(app).getNextStartedService().getIntExtra("single_download_id", -1));
    }

    /**
     * Advances 2 s so the debounce never interferes, delivers the action, runs the main looper and
     * compares the next started service; -1 in both fields means no service was started.
     */
    private void assertCommand(BroadcastReceiver receiver, Intent action, int actionType, int id) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        receiver.onReceive(app, action);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(actionType, started == null ? -1 : started.getIntExtra("action_type", -1));
        assertEquals(id, started == null ? -1 : started.getIntExtra("single_download_id", -1));
    }

    /**
     * Builds a fetch notification broadcast for one download, with its action type and download id
     * extras.
     */
    private static Intent single(int actionType, int downloadId) {
        return new Intent("fb.videocgggft.downloader.video.DOWNLOAD_NOTIFICATION_ACTION")
                .putExtra("com.tonyodev.fetch2.extra.ACTION_TYPE", actionType)
                .putExtra("com.tonyodev.fetch2.extra.DOWNLOAD_ID", downloadId);
    }

    /**
     * Builds a group broadcast for group 423432, whose notification list holds one
     * DownloadNotification for an item with a file path when withNotifications is true and is
     * empty otherwise.
     */
    private static Intent group(int actionType, boolean withNotifications) {
        ArrayList<DownloadNotification> notifications = new ArrayList<>();
        DownloadItem download = new DownloadItem();
        download.file = "/video.mp4";
        if (withNotifications) notifications.add(new DownloadNotification(download));
        return new Intent("fb.videocgggft.downloader.video.DOWNLOAD_NOTIFICATION_ACTION")
                .putExtra("com.tonyodev.fetch2.extra.GROUP_ACTION", true)
                .putExtra("com.tonyodev.fetch2.extra.ACTION_TYPE", actionType)
                .putExtra("com.tonyodev.fetch2.extra.NOTIFICATION_GROUP_ID", 423432)
                .putParcelableArrayListExtra("con.tonyodev.fetch2.extra.DOWNLOAD_NOTIFICATIONS", notifications);
    }
}

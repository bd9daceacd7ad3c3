/*
 * Checks VideoPlayerActivity's ExoPlayer setup, toolbar menu and fullscreen handling. For a local
 * file given as sd_url the player gets its file URI and is set to play when ready, the share and
 * download items are hidden, and the fullscreen icon turns the screen landscape and hides the
 * action bar until back restores portrait, so only a second back finishes the activity. For a
 * stream marked online_streaming the player takes hd_url, the download item is visible, and
 * picking SD in its dialog starts DownloadService with action 6 and the sd_url.
 */
package com.lantalia.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.lantalia.TestServer;
import com.lantalia.fbvideodownloader.activities.VideoPlayerActivity;

import fb.videocgggft.downloader.video.R;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class VideoPlayerTest extends DownloadsTestBase {

    @Test
    public void localFilePlaysWithFullscreenThatBackLeavesBeforeClosing() throws Exception {
        // The file only has to exist: the test checks the media item's URI and play flag, not
        // playback.
        File file = File.createTempFile("clip", ".mp4");
        Files.write(file.toPath(), new byte[64]);
        VideoPlayerActivity player = start(new Intent(app, VideoPlayerActivity.class).putExtra("sd_url", file.getPath()));

        Player exo = ((PlayerView) player.findViewById(R.id.myVideo)).getPlayer();
        // A local sd_url is played through its file URI.
        assertEquals(Uri.fromFile(file), exo.getCurrentMediaItem().playbackProperties.uri);
        // Playback is set to start on its own.
        assertTrue(exo.getPlayWhenReady());
        Menu menu = ((Toolbar) player.findViewById(R.id.videoPlayerToolbar)).getMenu();
        assertFalse(menu.findItem(R.id.action_share).isVisible()); // no online_streaming extra: neither
        assertFalse(menu.findItem(R.id.action_download_video).isVisible());

        player.findViewById(R.id.exo_fullscreen_icon).performClick();
        // Fullscreen turns the screen landscape and hides the action bar.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        assertFalse(player.getSupportActionBar().isShowing());
        // The first back only leaves fullscreen.
        player.onBackPressed();
        assertTrue(player.getSupportActionBar().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        // The activity is still open after leaving fullscreen.
        assertFalse(player.isFinishing());
        player.onBackPressed();
        // Outside fullscreen, back finishes the activity.
        assertTrue(player.isFinishing());
    }

    @Test
    public void streamPlaysTheHdUrlAndItsMenuDownloadsTheSdOne() throws Exception {
        // Assigned to server so the base class shuts it down after the test.
        server = TestServer.start();
        // A single body is enough for the one request the player may make; its contents are never
        // checked.
        server.enqueue(new MockResponse().setBody("not a video"));
        String sd = server.url("/sd.mp4").toString(), hd = server.url("/hd.mp4").toString();
        VideoPlayerActivity player = start(new Intent(app, VideoPlayerActivity.class)
                .putExtra("sd_url", sd).putExtra("hd_url", hd).putExtra("online_streaming", true));

        // A stream plays the hd_url, not the sd_url.
        assertEquals(Uri.parse(hd), ((PlayerView) player.findViewById(R.id.myVideo)).getPlayer().getCurrentMediaItem().playbackProperties.uri);
        Menu menu = ((Toolbar) player.findViewById(R.id.videoPlayerToolbar)).getMenu();
        assertFalse(menu.findItem(R.id.action_share).isVisible());
        assertTrue(menu.findItem(R.id.action_download_video).isVisible());

        // Download is offered for streams only, and its dialog asks which quality to fetch.
        shadowOf(player).clickMenuItem(R.id.action_download_video);
        ShadowDialog.getLatestDialog().findViewById(R.id.sd_choice).performClick();
        // Choosing SD queues a new download of the sd_url as action 6.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(6, download.getIntExtra("action_type", -1));
        assertEquals(sd, download.getStringExtra("video_url"));
    }

    /**
     * Builds the activity through setup(), then runs the main looper so work it posted is done
     * before the test reads its views.
     */
    private static VideoPlayerActivity start(Intent intent) {
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }
}

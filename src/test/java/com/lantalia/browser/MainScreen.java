package com.lantalia.browser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.lantalia.Screens;
import com.lantalia.fbvideodownloader.activities.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the main screen as a returning user sees it (WebView present, storage granted). */
final class MainScreen {

    private MainScreen() {
    }

    static MainActivity start() {
        return Screens.startMain(null);
    }

    static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Waits for the download dialog (HD / SD / watch / close) to show and returns it. */
    static Dialog downloadDialog() throws InterruptedException {
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(fb.videocgggft.downloader.video.R.id.sd_choice) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The URL of the next queued download (DownloadService, action_type 6), or null. */
    static String queuedUrl() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getIntExtra("action_type", -1) == 6) {
                assertTrue(intent.getComponent().getClassName().endsWith(".DownloadService"));
                return intent.getStringExtra("video_url");
            }
        }
        return null;
    }
}

/*
 * Tests when the main screen's rating prompt shows and what each of its buttons does. Counters
 * live in the "<package>.appirater" preferences file; tests seed them, start MainActivity and move
 * ShadowSystemClock by days. launch() counts one more start through requestRating and returns
 * whether the prompt was shown. canRate counts one logged event per call and shows the prompt once
 * ten are reached. Rate and dislike stop later prompts, and remind-later holds them back for two
 * days.
 */
package com.lantalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.lantalia.Screens;
import com.lantalia.download.support.RatingPrompt;
import com.lantalia.download.support.RatingPromptHolder;
import com.lantalia.fbvideodownloader.activities.MainActivity;

import fb.videocgggft.downloader.video.R;

import downloader.engine.api.DownloadManager2;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The rating prompt that the main screen asks for at each start (res/values/integers.xml). Its
 * package is instrumented so that its clock is the one that ShadowSystemClock moves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lantalia.rating")
public class RatingPromptTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test before launch() is called, since requestRating needs the activity to show
     * its dialog.
     */
    private MainActivity main;

    @After
    public void resetDownloadEngine() {
        DownloadManager2.Companion.setDefaultInstanceConfiguration(null);
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; for package "a.b" the file is "a.b.appirater".
        return app.getSharedPreferences(app.getPackageName() + ".appirater", 0);
    }

    private boolean launch() {
        return RatingPromptHolder.getRatingPrompt(app).requestRating(main);
    }

    /** The fifth start after ten logged events shows the prompt at once. */
    private Dialog promptAtStart() {
        // commit() writes synchronously, so the seeded counts are in place before startMain makes
        // the fifth start and reads them.
        prefs().edit().putLong("launch_count", 4).putLong("event_count", 10).commit();
        main = Screens.startMain(new Intent());
        // The prompt is the latest dialog, because startMain's start asks for a rating itself.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Rate FastVid", ((TextView) prompt.findViewById(android.R.id.title)).getText().toString());
        return prompt;
    }

    @Test
    public void showsAfterFiveStartsAndThreeDaysOrTenEvents() {
        main = Screens.startMain(new Intent());
        // startMain made start 1, so this loop brings the count to five; under three days have
        // passed and no events are logged, so each call returns false.
        for (int start = 2; start <= 5; start++) {
            assertFalse(launch());
        }
        assertNull(ShadowDialog.getLatestDialog());
        // Once three days have passed, the sixth call meets both the start and the time rule.
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        assertTrue(launch());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Dismissed so the later isShowing check can only pass for a newly shown prompt.
        ShadowDialog.getLatestDialog().dismiss();

        // Logged events alone: the tenth shows the prompt.
        prefs().edit().clear().commit();
        // The cleared file resets every counter, so only the event rule can trigger here: nine
        // calls return false and the tenth returns true.
        RatingPrompt prompt = RatingPromptHolder.getRatingPrompt(app);
        for (int event = 1; event < 10; event++) {
            assertFalse(prompt.canRate(main));
        }
        assertTrue(prompt.canRate(main));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rateOpensTheStoreAndEndsThePrompts() {
        Dialog prompt = promptAtStart();
        prompt.findViewById(R.id.rate).performClick();
        assertFalse(prompt.isShowing());
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertFalse(launch());
        // assertSame proves that no new dialog was created after the prompts ended.
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void dislikeEndsThePrompts() {
        Dialog prompt = promptAtStart();
        prompt.findViewById(R.id.dislikedIt_button).performClick();
        assertFalse(prompt.isShowing());
        // Dislike records the "dontshow" flag, which keeps later starts from prompting.
        assertTrue(prefs().getBoolean("dontshow", false));
        assertFalse(launch());
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void remindLaterWaitsTwoDays() {
        Dialog prompt = promptAtStart();
        // The cancel button reminds later: after one day the prompt stays hidden, and after two it
        // shows again.
        prompt.findViewById(R.id.cancel).performClick();
        assertFalse(prompt.isShowing());
        assertFalse(launch());
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        assertFalse(launch());
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        assertTrue(launch());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}

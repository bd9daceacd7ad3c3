/*
 * Robolectric tests of the start sequence. The splash screen waits for a consent answer, sends a
 * new user or one without storage access to the intro, or forwards its launching intent to the
 * main screen. The intro's Done or Skip asks for storage access with request code 732. On a grant,
 * the intro creates the download folder and passes its intent on; a refusal is stored, and the
 * next Done opens the app-settings dialog. Each test sets the first-run, consent and permission
 * state it needs before building an activity.
 */
package com.lantalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.github.paolorotolo.appintro.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.lantalia.LinternaGamesApp;
import com.lantalia.Screens;
import com.lantalia.download.support.AppPrefs;
import com.lantalia.fbvideodownloader.activities.HelpActivity;
import com.lantalia.fbvideodownloader.activities.MainActivity;
import com.lantalia.fbvideodownloader.activities.SplashScreenActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

/** The splash screen's routing and the intro with its storage permission request. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Nothing fetches this link; the tests check only that the string arrives unchanged.
     */
    private static final String LINK = "https://127.0.0.1/clip.mp4";

    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent share() {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, LINK);
    }

    /**
     * setup runs create through resume, and idling lets posted work run. The result is null while
     * the splash is still waiting.
     */
    private Intent launchSplash(Intent intent) {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        Screens.idle();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstTimeUserAnswersConsentThenGetsTheIntro() {
        // Set to true first, so the false check below proves that the negative answer wrote it.
        LinternaGamesApp.personalizedAds = true;
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .putExtra("launched_from_notification", true)).setup().get();
        Screens.idle();
        // Nothing starts before consent is answered.
        assertNull(shadowOf(splash).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.idle();

        assertFalse(LinternaGamesApp.personalizedAds);
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
        // The launcher action is not forwarded, but the notification extra is. shouldStartActivity
        // is set because the intro forwards onward only when built with it, as the later tests use
        // it.
        assertNull(next.getAction());
        assertTrue(next.getBooleanExtra("shouldStartActivity", false));
        assertTrue(next.getBooleanExtra("launched_from_notification", false));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void returningUserReachesMainWithTheSharedTextIntact() {
        // Not a first run, and consent is already stored, so storage access alone decides the
        // route.
        AppPrefs.setFirstNew(app, false);
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        // Without storage access the intro comes first.
        assertEquals(HelpActivity.class.getName(), launchSplash(share()).getComponent().getClassName());

        shadowOf(app).grantPermissions(STORAGE);
        Intent next = launchSplash(share());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, next.getAction());
        assertEquals("text/plain", next.getType());
        assertEquals(LINK, next.getStringExtra(Intent.EXTRA_TEXT));

        // With ads removed no interstitial loads: after the four-second wait, still the main screen.
        AppPrefs.setAdsRemoved(app, true);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, share()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    private HelpActivity startIntro() {
        // The share text plus shouldStartActivity, as the splash screen sends them.
        return Robolectric.buildActivity(HelpActivity.class, share().putExtra("shouldStartActivity", true))
                .setup().get();
    }

    private static void pressDone(HelpActivity help) {
        // Three clicks of Next reach and pass the last of the three slides, which is what the
        // permission request waits for.
        for (int slide = 0; slide < 3; slide++) {
            help.findViewById(R.id.appintro_next).performClick();
            Screens.idle();
        }
    }

    @Test
    public void doneOnTheLastOfThreeSlidesAsksAccessThenForwardsTheIntent() {
        HelpActivity help = startIntro();
        ViewPager pager = help.findViewById(R.id.appintro_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Skip stays hidden while the first-run flag is set.
        assertEquals(View.INVISIBLE, help.findViewById(R.id.appintro_skip).getVisibility());
        File folder = new File(Environment.getExternalStorageDirectory(), "fb.video.downloader");
        // The folder appears only after access is granted.
        assertFalse(folder.exists());

        pressDone(help);
        assertEquals(732, shadowOf(help).getLastRequestedPermission().requestCode);
        // Done clears the first-run flag before the answer arrives, and the intro stays open
        // waiting for it.
        assertFalse(AppPrefs.isFirstNew(app));
        assertFalse(help.isFinishing());

        shadowOf(app).grantPermissions(STORAGE);
        // Robolectric does not deliver the answer, so it is passed in by hand; 0 is granted.
        help.onRequestPermissionsResult(732, STORAGE, new int[]{0, 0});
        assertTrue(folder.isDirectory());
        Intent main = shadowOf(help).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(LINK, main.getStringExtra(Intent.EXTRA_TEXT));
        // The intro drops its own extra but forwards the share text.
        assertFalse(main.hasExtra("shouldStartActivity"));
        assertTrue(help.isFinishing());
    }

    @Test
    public void refusalIsStoredAndTheNextDoneOpensSettings() {
        HelpActivity help = startIntro();
        pressDone(help);
        shadowOf(help).clearNextStartedActivities();
        // -1 is denied: the refusal is stored, nothing starts, and the intro stays open.
        help.onRequestPermissionsResult(732, STORAGE, new int[]{-1, -1});
        assertTrue(AppPrefs.wasPermissionDenied(app));
        assertNull(shadowOf(help).getNextStartedActivity());
        assertFalse(help.isFinishing());

        // Declared in the manifest, the settings dialog's holder starts and shows it.
        shadowOf(app).checkActivities(true);
        // After a stored refusal, one more click on the last slide opens settings instead of
        // asking again.
        help.findViewById(R.id.appintro_next).performClick();
        Intent settings = shadowOf(help).getNextStartedActivity();
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), settings.getComponent().getClassName());
        Robolectric.buildActivity(AppSettingsDialogHolderActivity.class, settings).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void skipRunsTheSameAccessFlow() {
        // A returning user sees Skip, which requests the same code as Done.
        AppPrefs.setFirstNew(app, false);
        HelpActivity help = startIntro();
        View skip = help.findViewById(R.id.appintro_skip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertEquals(732, shadowOf(help).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(STORAGE);
        help.onRequestPermissionsResult(732, STORAGE, new int[]{0, 0});
        assertEquals(LINK, shadowOf(help).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(help.isFinishing());
    }
}

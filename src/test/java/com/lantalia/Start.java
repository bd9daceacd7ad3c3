/*
 * Drives the app from a launcher intent through each activity it starts, and saves a screenshot of
 * each one. The test accepts the consent dialog with its positive button and then loops. Each pass
 * lets five seconds of main-looper time pass and steps through the intro if it is showing. It then
 * builds whatever activity the current one started. The loop ends when an activity starts nothing.
 * The screen counter numbers the image files in the order they are taken.
 */
package com.lantalia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.lantalia.fbvideodownloader.activities.SplashScreenActivity;

import fb.videocgggft.downloader.video.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as its host would (README: the start command): the Application, then the
 * launcher activity, following each started activity to the main screen as a new user answers.
 * Prints each screen and saves it as target/screens/N-name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Incremented before each save, so the first screenshot is numbered 1.
     */
    private int screen = 0;

    @Test
    public void start() throws Exception {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // A device has a WebView package.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        ShadowWebView.setCurrentWebViewPackage(webView);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        shot(activity);
        // The consent form: the new user takes personalised ads.
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog can be absent or already closed, so the click is guarded.
        if (consent != null && consent.isShowing()) {
            consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        while (activity != null) {
            // Five seconds lets delayed posts, such as a splash timer, run before the next started
            // activity is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // The intro is matched by simple name and shot here, before its slides are passed,
            // instead of right after it is built.
            if (activity.getClass().getSimpleName().equals("HelpActivity")) {
                shot(activity);
                // Next through the slides, then Done, then grant the storage permission asked for.
                View next = activity.findViewById(com.github.paolorotolo.appintro.R.id.appintro_next);
                // Three clicks pass the three slides; the loop stops early once the activity is
                // finishing.
                for (int i = 0; i < 3 && !activity.isFinishing(); i++) {
                    next.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                }
                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                shadowOf(activity.getApplication()).grantPermissions(perms);
                // 732 is the code the intro requests with (LaunchTest checks it); 0 in the results
                // means granted.
                activity.onRequestPermissionsResult(732, perms, new int[]{0, 0});
            }
            Intent started = shadowOf(activity).getNextStartedActivity();
            // A null intent, or one without an explicit component, ends the loop. Otherwise the
            // class is loaded by name and built with that same intent, so its extras carry over.
            activity = started == null || started.getComponent() == null ? null
                    : Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class), started).setup().get();
            // The intro is shot at the top of the next pass instead.
            if (activity != null && !activity.getClass().getSimpleName().equals("HelpActivity")) {
                shadowOf(Looper.getMainLooper()).idle();
                shot(activity);
            }
        }
    }

    private void shot(Activity activity) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The decor view's size comes from the layout done by setup; a zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Pre-increment: the third shot, if it is MainActivity, becomes
        // target/screens/3-MainActivity.png.
        File file = new File("target/screens/" + (++screen) + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screen + ": " + activity.getClass().getSimpleName() + " -> " + file);
    }
}

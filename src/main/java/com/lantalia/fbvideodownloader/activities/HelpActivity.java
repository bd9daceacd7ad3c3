/*
 * Shows a three-slide intro, then makes sure both storage permissions are held once the user
 * presses Done or Skip. When the permissions are granted, the activity finishes, either at once,
 * after the system prompt, or after a return from the settings screen. Before finishing it can
 * forward its launch intent to MainActivity. A denial is remembered in AppPrefs, so a later
 * attempt opens the app settings instead of asking again once the system reports a permanent
 * denial. Only the path through the system prompt creates the download folder.
 */
package com.lantalia.fbvideodownloader.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lantalia.download.support.AppPrefs;

import fb.videocgggft.downloader.video.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class HelpActivity extends AppIntro implements EasyPermissions.PermissionCallbacks {

    /**
     * Read from the launch intent in onCreate. When true, finishing forwards that intent, without
     * this extra, to MainActivity.
     */
    private boolean shouldStartActivity = false;



    @Override
    public void onPermissionsDenied(int i, @NonNull List<String> list) {
        // Records the denial so a later Done or Skip can send the user to settings. Nothing else
        // happens here, so the intro stays open.
        AppPrefs.setPermissionsDeniedBefore(this, true);
    }

    @Override
    public void onPermissionsGranted(int i, @NonNull List<String> list) {
        // The folder sits on shared external storage and is created only on this path, when the
        // runtime request succeeds, not when the permissions were already held.
        File VDDirectory = new File(Environment.getExternalStorageDirectory(), "fb.video.downloader");
        if (!VDDirectory.exists())
            VDDirectory.mkdir();

        if (shouldStartActivity) {
            // Reusing getIntent() keeps any extras and data the caller passed in. Removing the
            // flag keeps it from reaching MainActivity.
            Intent intent = getIntent();
            intent.setClass(HelpActivity.this, MainActivity.class);
            intent.removeExtra("shouldStartActivity");
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The settings dialog returns with its default request code. If access is still missing,
        // the activity stays open.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            // Both storage permissions must be held. If the user returns from settings without
            // granting them, the intro stays open and Done or Skip can try again.
            if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (shouldStartActivity) {
                    Intent intent = getIntent();
                    intent.setClass(HelpActivity.this, MainActivity.class);
                    intent.removeExtra("shouldStartActivity");
                    startActivity(intent);
                }
                finish();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to false, so a plain launch only closes the intro when done.
        shouldStartActivity = getIntent().getBooleanExtra("shouldStartActivity", false);


        // Instead of fragments, you can also use our default slide
// Just set a title, description, background and image. AppIntro will do the rest.
        SliderPage sliderPage1 = new SliderPage();
        sliderPage1.setTitle(getString(R.string.option_1_title));
        sliderPage1.setDescription(getString(R.string.option_1_desc));
        sliderPage1.setImageDrawable(R.drawable.page_1);
        sliderPage1.setBgColor(R.color.secondaryColor);
        addSlide(AppIntroFragment.newInstance(sliderPage1));

        SliderPage sliderPage2 = new SliderPage();
        sliderPage2.setTitle(getString(R.string.option_2_title));
        sliderPage2.setDescription(getString(R.string.option_2_desc));
        sliderPage2.setImageDrawable(R.drawable.page_2);
        sliderPage2.setBgColor(R.color.primaryColor);
        addSlide(AppIntroFragment.newInstance(sliderPage2));

        SliderPage sliderPage3 = new SliderPage();
        sliderPage3.setTitle(getString(R.string.option_3_title));
        sliderPage3.setDescription(getString(R.string.option_3_desc));
        sliderPage3.setImageDrawable(R.drawable.page_3);
        sliderPage3.setBgColor(R.color.secondaryDarkColor);
        addSlide(AppIntroFragment.newInstance(sliderPage3));

        // On the first visit there is no Skip button, so the user must reach Done. Skip appears
        // only after Done has been pressed once.
        if (AppPrefs.isFirstNew(this))
            showSkipButton(false);
        else showSkipButton(true);

        setProgressButtonEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // Exceptions from the intro library's teardown are recorded instead of crashing the app.
        try {
            super.onDestroy();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onDonePressed(@Nullable Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // The flag is cleared before the permission check, so the Skip button shows on the next
        // visit even if permission is refused now.
        AppPrefs.setFirstNew(this, false);

        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            if (shouldStartActivity) {
                Intent intent = getIntent();
                intent.setClass(HelpActivity.this, MainActivity.class);
                intent.removeExtra("shouldStartActivity");
                startActivity(intent);
            }
            finish();
        } else {
            // The settings dialog opens only when a permission is permanently denied and a denial
            // was recorded earlier. Otherwise the system prompt is requested again with the
            // rationale, and 732 is the request code that returns through
            // onRequestPermissionsResult.
            if (EasyPermissions.somePermissionPermanentlyDenied(this, Arrays.asList(perms))
                    && AppPrefs.wasPermissionDenied(this))
                new AppSettingsDialog.Builder(this).build().show();
            else
                EasyPermissions.requestPermissions(this, getString(R.string.permission_rationale),
                        732, perms);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so that later forwarding uses the newest one.
        // shouldStartActivity keeps the value read in onCreate.
        this.setIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions turns the raw result into a call to onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // Runs the same permission flow as onDonePressed, but leaves the first-visit flag
        // unchanged.
        super.onSkipPressed(currentFragment);


        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            if (shouldStartActivity) {
                Intent intent = getIntent();
                intent.setClass(HelpActivity.this, MainActivity.class);
                intent.removeExtra("shouldStartActivity");
                startActivity(intent);
            }
            finish();
        } else {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, Arrays.asList(perms))
                    && AppPrefs.wasPermissionDenied(this))
                new AppSettingsDialog.Builder(this).build().show();
            else
                EasyPermissions.requestPermissions(this, getString(R.string.permission_rationale),
                        732, perms);
        }
    }
}

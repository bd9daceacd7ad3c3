/*
 * Hosts the tabbed download screen: a pager of fragments with swiping turned off, a tab bar tied
 * to it, and an exit dialog. On create it stops early when no WebView package is present or
 * storage permission is missing. Otherwise it reads the launch intent into pendingTabIndex, builds
 * the pager and starts a background scan of the download folder. Intents from onCreate and
 * onNewIntent become a target tab through resolveIntentType. The intent reaches a fragment either
 * through navigateToPendingTab or through handleLaunchIntent, both posted to the pager so they run
 * after the tab switch. Pager state is saved and restored under the key viewPagerState.
 */
package com.lantalia.fbvideodownloader.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;
import androidx.webkit.WebViewCompat;

import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;
import com.lantalia.d.adapter.DownloadPagerAdapter;
import com.lantalia.browser.BaseFragment;
import com.lantalia.download.support.AppUtils;
import com.lantalia.download.support.InterstitialAds;
import com.lantalia.download.support.RatingPrompt;
import com.lantalia.download.support.RatingPromptHolder;
import com.lantalia.fbvideodownloader.views.NoSwipeViewPager;
import com.thefinestartist.Base;
import com.tonyodev.fetch2.CompletedDownload;
import com.tonyodev.fetch2.database.FetchDatabaseManager;
import com.tonyodev.fetch2.fetch.FetchImpl;

import fb.videocgggft.downloader.video.R;

import downloader.engine.api.DownloadManager2;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends BillingActivity implements PurchasesUpdatedListener {

    /**
     * Fragment of the shown page, refreshed by loadCurrentFragment after each page change and set
     * to null in onNewIntent until the posted handleLaunchIntent reloads it.
     */
    BaseFragment currentFragment;
    TabLayout tabLayout;
    DownloadPagerAdapter pagerAdapter;
    public NoSwipeViewPager viewPager;

    /**
     * Tab the current intent should open: 1 for a shared or viewed video URL, 2 for a file
     * request, -1 for none. It is compared with a fragment's index argument in
     * navigateToPendingTab, and reset to -1 once the intent is handed over or when a launch comes
     * from history.
     */
    private int pendingTabIndex = -1;
    /**
     * Last exit dialog shown, kept so onDestroy can cancel it and onNewIntent can dismiss it.
     */
    AlertDialog exitDialog;
    /**
     * When its requestRating call returns false at the end of onCreate, an interstitial is shown
     * instead.
     */
    RatingPrompt consentManager;

    /**
     * The Yes button of the exit dialog closes the activity; the No button goes to
     * onExitCancelled, which does nothing, so the dialog just closes.
     */
    private void onExitConfirmed(DialogInterface dialog, int whichButton) {
        finish();
    }

    /**
     * The WebView warning ends the activity whichever way it closes, because OK, cancel and
     * dismiss all call finish, and onCreate returned before setting any content.
     */
    private void onWebViewDialogOk(DialogInterface dialog, int whichButton) {
        finish();
    }

    private void onWebViewDialogCancelled(DialogInterface dialogInterface) {
        finish();
    }

    private void onWebViewDialogDismissed(DialogInterface dialogInterface) {
        finish();
    }


    private void openFacebookPage(View v) {
        AppUtils.openFacebookPage(this);
    }

    /**
     * Runs on a plain background thread started in onCreate. Any exception from the scan is
     * recorded to Crashlytics instead of escaping, because an uncaught exception on that thread
     * would end the app process.
     */
    private void scanVideoFolderSafely() {
        try {
            scanVideoFolder();
        } catch (Exception e1) {
            FirebaseCrashlytics.getInstance().recordException(e1);
        }

    }

    /**
     * Adds the .mp4 files of the download folder that the download database
     * does not know yet as completed downloads, then has the media scanner index them.
     */
    private void scanVideoFolder() {
        // The folder sits at the root of shared external storage, and onCreate starts this scan
        // only after its storage permission check passes.
        File dir = new File(Environment.getExternalStorageDirectory(),
                "fb.video.downloader");
        List<CompletedDownload> requestList = new ArrayList<>();
        if (dir.isDirectory()) {
            File[] vidFiles = dir.listFiles();
            // listFiles returns null for an unreadable folder; both that case and an empty folder
            // end the scan without touching the database or the media scanner.
            if (vidFiles == null || vidFiles.length == 0) return;
            ArrayList<String> paths = new ArrayList<>();
            FetchImpl fetch = (FetchImpl) DownloadManager2.Companion.getInstance();
            FetchDatabaseManager fetchDatabaseManager = AppUtils.getFetchDatabase();

            // Oldest files first
            Arrays.sort(vidFiles, (o1, o2) -> {
                // Sorts by last-modified time ascending, so new records are queued oldest first;
                // files with equal times keep their listFiles order, since this object sort is
                // stable.
                long lastModified = o1.lastModified();
                long lastModified1 = o2.lastModified();
                if (lastModified < lastModified1)
                    return -1;
                else if (lastModified == lastModified1)
                    return 0;
                return 1;
            });

            for (File vidFile : vidFiles) {
                // Only the extension test ignores case, so .MP4 files match too. The path itself
                // is looked up, queued and scanned as it is.
                String vidPath = vidFile.getAbsolutePath();
                if (vidPath.toLowerCase().endsWith(".mp4")) {
                    // Every .mp4 path goes to the media scanner, but only paths the download
                    // database has no entry for become new records. Example: a.mp4 already known,
                    // b.MP4 new and notes.txt present gives paths [a, b] and a single request for
                    // b.
                    paths.add(vidPath);
                    if (fetchDatabaseManager.getByFile(vidPath) == null) {
                        CompletedDownload request = new CompletedDownload();
                        request.setGroup(423432);
                        request.setFile(vidPath);
                        requestList.add(request);
                    }
                }
            }
            // All new records are added in one call, which also runs when requestList is empty
            // because every file is already known.
            fetch.addCompletedDownloads(requestList, true, null, null);

            String[] pathsArray = new String[paths.size()];
            paths.toArray(pathsArray);
            // The scan list includes already known files, so they are submitted to the media
            // scanner again on each launch.
            MediaScannerConnection.scanFile(getApplicationContext(), pathsArray, null, null);

        }
    }

    private void onExitCancelled(DialogInterface dialog, int which) {
    }


    private int resolveIntentType(@Nullable Intent intent) {

        if (intent == null) return -1;
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action)
                && type != null) {
            if ("text/plain".equals(type)) {
                // Handle text being sent
                String url = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (url != null && (AppUtils.isMp4Url(url) || AppUtils.isFacebookUrl(url))) {
                    return 1;
                }
            }
        }
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                String url = null;
                try {
                    // The URL is rebuilt from scheme, host and path only, so any port, query
                    // string or fragment in the URI is dropped before the checks. A scheme that
                    // java.net.URL has no handler for throws, which leaves url null and the result
                    // -1.
                    URL temp = new URL(uri.getScheme(), uri.getHost(), uri.getPath());
                    url = temp.toString();
                } catch (MalformedURLException e) {
                    e.printStackTrace();

                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                if (url != null && (AppUtils.isMp4Url(url) || AppUtils.isFacebookUrl(url))) {
                    return 1;
                }
            }
        }
        if (Intent.ACTION_GET_CONTENT.equals(action)
                && type != null) {
            if ("*/*".equals(type)) {
                // Another app asks for a file
                return 2;
            }
        }
        return -1;
    }


    /**
     * Back is first passed to the shown fragment's goBack. The exit dialog appears only when that
     * call throws; a normal return keeps the activity open.
     */
    @Override
    public void onBackPressed() {
        try {
            pagerAdapter.getCurrentFragment(viewPager).goBack();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (!isFinishing()) {
                showExitDialog();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Android 5.0 and up, a missing WebView package shows a warning and returns before
        // setContentView, so the pager, tabs and adapter below are never set up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            PackageInfo webViewPackage = WebViewCompat.getCurrentWebViewPackage(this);
            if (webViewPackage == null) {
                new MaterialAlertDialogBuilder(this)
                        .setMessage(getString(R.string.webview_is_updating))

                        .setPositiveButton(R.string.confirm_ok, (dialog, whichButton) -> onWebViewDialogOk(dialog, whichButton))
                        .setOnCancelListener(dialog -> onWebViewDialogCancelled(dialog))
                        .setOnDismissListener(dialog -> onWebViewDialogDismissed(dialog))
                        .show();
                return;
            }
        }
        setContentView(R.layout.activity_main);

        Base.initialize(this);

        // Without both storage permissions, the launch intent is redirected unchanged to
        // HelpActivity with shouldStartActivity set, and this activity closes before the toolbar
        // or pager exist.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Intent i = getIntent();
            i.setClass(this, HelpActivity.class);
            i.putExtra("shouldStartActivity", true);
            startActivity(i);
            finish();
            return;
        }

        MaterialToolbar toolbar = findViewById(R.id.mainToolBar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle("MediaSaver");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);

        Intent i = getIntent();
        boolean deepLink = false;
        // A launch from the recent-apps list carries the old intent again; the flag check keeps a
        // share or file request from being acted on a second time.
        if (i != null && (i.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            deepLink = true;
        }
        if (!deepLink) {
            pendingTabIndex = resolveIntentType(getIntent());

        }

        pagerAdapter = new DownloadPagerAdapter(this, getSupportFragmentManager());
        viewPager = findViewById(R.id.view_pager);
        // Tabs change only through the tab bar or setCurrentItem. An offscreen limit of 2 keeps up
        // to two pages on each side alive, so with tab 0 shown, tabs 1 and 2 keep their fragments.
        viewPager.setPagingEnabled(false);
        viewPager.setOffscreenPageLimit(2);
        // The work on page change is posted to the pager so it runs after the switch completes and
        // getCurrentFragment returns the new page.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                InterstitialAds.showInterstitial(MainActivity.this);
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {

                        // Opening tab 2 hides the badge that applySecondaryTabTint puts on it.
                        if (position == 2) {

                            clearSecondaryTabTint();
                        }
                        MainActivity.this.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                        // The new page is cached and then asked to hide its keyboard; a failure
                        // there, for example no current fragment, is only recorded.
                        MainActivity.this.loadCurrentFragment();
                        try {
                            MainActivity.this.currentFragment.hideKeyboard();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setAdapter(pagerAdapter);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.setupWithViewPager(viewPager);
        // The folder scan runs off the main thread and touches only the download database and the
        // media scanner, not the views.
        new Thread(() -> scanVideoFolderSafely()).start();
        consentManager = RatingPromptHolder.getRatingPrompt(getApplicationContext());

        // A notification launch opens tab 2 only when the intent does not already name a tab.
        if (getIntent().getBooleanExtra("launched_from_notification", false) && pendingTabIndex == -1) {
            viewPager.setCurrentItem(2);

        }
        // Posted so the fragment lookup runs after the adapter has created the first page; until
        // then currentFragment stays null.
        viewPager.post(this::loadCurrentFragment);
        // The interstitial is shown only when the rating prompt does not take this launch.
        if (!consentManager.requestRating(this)) {
            InterstitialAds.showInterstitial(this);
        }

    }

    @Override
    protected void onDestroy() {
        // Cancelling before super keeps a showing dialog from staying attached to the destroyed
        // activity's window.
        if (exitDialog != null) {
            exitDialog.cancel();
        }

        super.onDestroy();
    }

    private void loadCurrentFragment() {
        currentFragment = pagerAdapter.getCurrentFragment(viewPager);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A null intent is only recorded, and InterstitialAds.tick is called in place of showing
        // an ad.
        if (intent == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("intent is null"));

            InterstitialAds.tick();
            return;
        }


        InterstitialAds.showInterstitial(MainActivity.this);
        boolean deepLink = (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
        // A launch from history neither replaces getIntent nor changes tab; it only drops any
        // pending tab.
        if (deepLink) {
            pendingTabIndex = -1;
            return;
        }

        // The new intent is stored first because handleFragmentIntent later reads it through
        // getIntent. currentFragment is cleared so the old page is not used before the posted
        // handleLaunchIntent looks it up again.
        setIntent(intent);
        pendingTabIndex = resolveIntentType(intent);
        if (exitDialog != null) {
            exitDialog.dismiss();
        }

        currentFragment = null;
        if (viewPager != null) {
            if (pendingTabIndex != -1) {
                viewPager.setCurrentItem(pendingTabIndex);

            } else {
                viewPager.setCurrentItem(viewPager.getCurrentItem());
            }
            viewPager.post(() -> handleLaunchIntent(intent));


        } else {
            FirebaseCrashlytics.getInstance().recordException(new Exception("ViewPager is null"));

        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button, shown as a close icon, shows an interstitial and then opens
        // the exit dialog.
        if (item.getItemId() == android.R.id.home) {
            InterstitialAds.showInterstitial(this);

            showExitDialog();
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        // IronSource is told of each pause here and each resume in onResume, following this
        // activity's lifecycle.
        IronSource.onPause(this);
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A failure in the framework restore is recorded and swallowed, so the pager state below
        // is still applied.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
        }
        Parcelable state = savedInstanceState.getParcelable("viewPagerState");

        if (state != null) if (viewPager != null) viewPager.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Both save overloads write the pager state under viewPagerState, which both restore
            // overloads read back. A failure here, such as a pager that was never created, is only
            // recorded.
            outState.putParcelable("viewPagerState", viewPager.onSaveInstanceState());
        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, PersistableBundle outPersistentState) {
        try {
            outState.putParcelable("viewPagerState", viewPager.onSaveInstanceState());
        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
        }
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {

        try {
            super.onRestoreInstanceState(savedInstanceState, persistentState);
        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (savedInstanceState != null) {
            Parcelable state = savedInstanceState.getParcelable("viewPagerState");

            if (state != null)
                if (viewPager != null) viewPager.onRestoreInstanceState(state);
        }

    }

    /**
     * Marks tab 2 with a badge in the secondary color unless tab 2 is on screen;
     * clearSecondaryTabTint hides it again when that tab is opened.
     */
    public void applySecondaryTabTint() {
        int currentItem = viewPager.getCurrentItem();
        if (currentItem != 2) {
            com.google.android.material.badge.BadgeDrawable badge = tabLayout.getTabAt(2).getOrCreateBadge();
            badge.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.secondaryColor));

            badge.setVisible(true);
        }
    }

    /**
     * Hands the activity's current intent to the fragment, then clears pendingTabIndex and blanks
     * the intent's action. resolveIntentType then returns -1 for that same intent, so it is not
     * handled twice.
     */
    private void handleFragmentIntent(BaseFragment fragment) {

        fragment.handleIntent(MainActivity.this.getIntent());
        MainActivity.this.pendingTabIndex = -1;
        MainActivity.this.getIntent().setAction("");
    }

    public void selectHomeTab() {
        tabLayout.selectTab(tabLayout.getTabAt(0));
    }

    public void clearSecondaryTabTint() {
        com.google.android.material.badge.BadgeDrawable badge = tabLayout.getTabAt(2).getOrCreateBadge();
        badge.setVisible(false);
    }

    /**
     * Runs posted after onNewIntent's tab switch, and first dismisses open dialogs of the shown
     * fragment. With no pending tab, a notification launch moves to tab 2; otherwise the shown
     * fragment receives the intent, and any exception from that is recorded.
     */
    private void handleLaunchIntent(Intent intent) {


        currentFragment = pagerAdapter.getCurrentFragment(viewPager);
        if(currentFragment != null){
            currentFragment.dismissDialogs();
        }
        if (pendingTabIndex == -1) {
            if (intent.getBooleanExtra("launched_from_notification", false)) {
                viewPager.setCurrentItem(2);

            }
        } else {

            try {
                currentFragment.handleIntent(intent);
            } catch (Exception e1) {

                FirebaseCrashlytics.getInstance().recordException(e1);
            }

        }
    }

    /**
     * Lets a fragment claim the pending intent. It matches only when the fragment's index argument
     * equals pendingTabIndex; a missing argument reads as -2, which equals neither -1 nor a tab
     * index. Example: with pendingTabIndex 2, a fragment with index 2 switches the pager to tab 2,
     * posts handleFragmentIntent for itself and gets true. Any other fragment gets false and
     * nothing changes.
     */
    public boolean navigateToPendingTab(BaseFragment fragment) {
        int tabIndex = fragment.getArguments().getInt("index", -2);
        if (pendingTabIndex != tabIndex) {
            return false;
        }

        if(currentFragment != null){
        currentFragment.dismissDialogs();
        }
        viewPager.setCurrentItem(tabIndex);
        viewPager.post(() -> handleFragmentIntent(fragment));
        return true;
    }

    /**
     * Returns at once while finishing, so no dialog is attached to a closing activity. The view is
     * inflated with no parent because the dialog supplies one, and the dialog is kept in
     * exitDialog for a later cancel or dismiss.
     */
    public void showExitDialog() {
        if (isFinishing()) return;
        @SuppressLint("InflateParams")
        View mView = getLayoutInflater().inflate(R.layout.activity_exit_dialog, null);
        View facebookPageButton = mView.findViewById(R.id.facebookPageButton);
        facebookPageButton.setOnClickListener((v) -> openFacebookPage(v));
        exitDialog = new MaterialAlertDialogBuilder(this)
                .setIcon(R.drawable.ic_warning_black_24dp)
                .setView(mView)
                .setTitle(getString(R.string.exit_title))
                .setPositiveButton(R.string.confirm_yes, (dialog, i) -> onExitConfirmed(dialog, i))
                .setNegativeButton(getString(R.string.confirm_no), (dialog, i) -> onExitCancelled(dialog, i))
                .show();

    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // On Android 5.0 through 7.1 the override configuration is dropped and the framework call
        // skipped; other versions apply it as usual.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            return;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }


}

/*
 * Plays one video with ExoPlayer, either streamed from a URL or loaded from a local file path or a
 * content Uri, and ties playback to ads, downloads and sharing. onCreate reads the intent extras
 * to pick the source, builds the player and its error dialog, wires the fullscreen toggle and
 * prepares the download dialog. Menu clicks and lifecycle callbacks later reuse those fields.
 * Interstitials are either shown or only counted through InterstitialAds, depending on
 * adManager.canRate. The banner and the remove-ads item follow the ads-removed preference,
 * refreshed by local "subscription_updated" broadcasts while the activity is resumed.
 */
package com.lantalia.fbvideodownloader.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;
import com.lantalia.download.support.AppPrefs;
import com.lantalia.download.support.AppUtils;
import com.lantalia.download.support.InterstitialAds;
import com.lantalia.download.support.RatingPrompt;
import com.lantalia.download.support.RatingPromptHolder;

import fb.videocgggft.downloader.video.R;

import java.io.File;

public class VideoPlayerActivity extends BillingActivity {

    PlayerView playerView;
    ImageView fullscreenButton;
    SimpleExoPlayer player;
    private AdView adView;
    /**
     * Used only through canRate. When canRate is false an interstitial is shown; otherwise only
     * InterstitialAds.tick() is called.
     */
    RatingPrompt adManager;

    private MenuItem shareItem;
    private MenuItem downloadItem;
    /**
     * Set in onCreateOptionsMenu; if it is still null, updateAdVisibility catches and logs the
     * resulting exception.
     */
    private MenuItem removeAdsItem;
    private LinearLayout hdChoice;
    private AlertDialog downloadDialog;
    private Uri videoUri;
    private DataSource.Factory dataSourceFactory;
    /**
     * Registered in onResume and unregistered in onPause, so it reacts only while the activity is
     * in the foreground.
     */
    private final BroadcastReceiver subscriptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAdVisibility(AppPrefs.isAdsRemoved(context));
        }
    };

    /**
     * Taken from the online_streaming extra. It decides whether the menu offers download
     * (streaming) or share (local playback).
     */
    boolean onlineStreaming = false;
    /**
     * Holds a web URL when streaming and a file path otherwise; shareVideo treats it as a file
     * path.
     */
    String sdUrl = null;
    /**
     * True while in landscape fullscreen. toggleFullscreen flips it, and onBackPressed reads it to
     * leave fullscreen first.
     */
    boolean fullscreen = false;

    /**
     * Set only when streaming. A null or empty value hides the HD choice in the download dialog.
     */
    private String hdUrl = null;

    /**
     * Builds the dialog once, reading hdUrl, so onCreate calls it only after the intent has been
     * parsed. The watch choice is always hidden here, and the dialog is reused for every later
     * show.
     */
    private void createDownloadDialog() {
        MaterialAlertDialogBuilder downloadDialogBuilder = new MaterialAlertDialogBuilder(this);

        View layout = getLayoutInflater().inflate(R.layout.download_dialog, null);

        hdChoice = layout.findViewById(R.id.hd_choice);
        hdChoice.setOnClickListener(v -> onHdChoiceClick(v));

        layout.findViewById(R.id.sd_choice).setOnClickListener(v -> onSdChoiceClick(v));
        if (hdUrl == null || hdUrl.isEmpty()) {
            hdChoice.setVisibility(View.GONE);
        } else {
            hdChoice.setVisibility(View.VISIBLE);
        }

        layout.findViewById(R.id.watch_choice).setVisibility(View.GONE);

        layout.findViewById(R.id.close_dialog).setOnClickListener(v -> onCloseDialogClick(v));

        downloadDialogBuilder.setView(layout);

        downloadDialog = downloadDialogBuilder.create();
        downloadDialog.setCancelable(true);
    }

    /**
     * Queues the HD download and closes the dialog. It then shows an interstitial when canRate is
     * false, otherwise it only calls tick(). The SD and close handlers follow the same ad rule.
     */
    private void onHdChoiceClick(View v) {
        if (hdUrl == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("HD Url is null"));

        }
        AppUtils.queueDownload(hdUrl, this);
        downloadDialog.cancel();

        if (!adManager.canRate(this)) {
            InterstitialAds.showInterstitial(this);
        } else {
            InterstitialAds.tick();
        }
    }

    private void onSdChoiceClick(View v) {
        if (sdUrl == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("SD Url is null"));
        }
        AppUtils.queueDownload(sdUrl, this);
        downloadDialog.cancel();
        if (!adManager.canRate(this)) {
            InterstitialAds.showInterstitial(this);
        } else {
            InterstitialAds.tick();
        }
    }

    private void onCloseDialogClick(View v) {
        downloadDialog.cancel();
        if (!adManager.canRate(this)) {
            InterstitialAds.showInterstitial(this);
        } else {
            InterstitialAds.tick();
        }
    }

    /**
     * Switches between portrait, with a fixed-height player and visible bars, and landscape
     * fullscreen, with the system bars and action bar hidden.
     */
    private void toggleFullscreen(View view) {
        if (fullscreen) {
            fullscreenButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_open));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Converts 200 dp to pixels using the screen density; for example, 200 × 2.0 = 400 px
            // on a density-2.0 screen.
            params.height = (int) (200 * getApplicationContext().getResources().getDisplayMetrics().density);
            playerView.setLayoutParams(params);

            fullscreen = false;
        } else {
            fullscreenButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_close));
            // Immersive sticky mode exists from KitKat on; older versions get only the hidden
            // navigation and status bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            playerView.setLayoutParams(params);

            fullscreen = true;
        }
    }

    /**
     * The share item is visible only for local playback whose intent carries the online_streaming
     * extra, which is the case where sdUrl is a path.
     */
    private void shareVideo() {
        AppUtils.shareVideoFile(this, new File(sdUrl));
    }

    @Override
    public void onBackPressed() {
        // In fullscreen, back only clicks the toggle to return to portrait and leaves the activity
        // open.
        if (fullscreen) {
            fullscreenButton.performClick();
            InterstitialAds.tick();
            return;
        }

        // Outside fullscreen, back lets the screen sleep again, closes the dialog, requests an
        // interstitial and then finishes through the default back handling.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Safe to call without a check because createDownloadDialog always runs in onCreate.
        downloadDialog.dismiss();

        InterstitialAds.showInterstitial(this);

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        Toolbar myToolbar = findViewById(R.id.videoPlayerToolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);
        getSupportActionBar().setTitle(getString(R.string.video_player));

        adManager = RatingPromptHolder.getRatingPrompt(getApplicationContext());

        // Opening the player applies the same canRate rule as the dialog handlers.
        if (!adManager.canRate(this)) {
            InterstitialAds.showInterstitial(this);
        } else {
            InterstitialAds.tick();
        }
        adView = findViewById(R.id.player_admob_banner);

        Intent intent = getIntent();
        onlineStreaming = intent.getBooleanExtra("online_streaming", false);
        sdUrl = intent.getStringExtra("sd_url"); // The sd url for both online and offline playback
        // Streaming prefers a non-empty hd_url and falls back to sd_url; for example, an hd_url of
        // "" plays sd_url. Local playback uses sd_url as a file path when present, else the
        // intent's data Uri. Both odd cases are reported to Crashlytics.
        if (onlineStreaming) {
            hdUrl = intent.getStringExtra("hd_url"); // HD Url for online streaming
            this.videoUri = Uri.parse(hdUrl == null || hdUrl.isEmpty() ? sdUrl : hdUrl);
        } else {
            if (sdUrl != null) {
                this.videoUri = Uri.fromFile(new File(sdUrl));
                if (intent.getData() != null) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Both video url and Uri are not null"));
                }
            } else {
                this.videoUri = intent.getData();
                if (videoUri == null) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("mp4 Uri is null"));
                }
            }
        }

        player = new SimpleExoPlayer.Builder(this).build();
        // The listener ties the screen-on flag to playback and turns playback errors into a dialog
        // whose OK button leaves the player.
        player.addListener(new Player.EventListener() {

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // The screen is kept on only while isPlaying is true. Each false value clears
                // that flag and also requests an interstitial.
                if (isPlaying) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    InterstitialAds.showInterstitial(VideoPlayerActivity.this);
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                FirebaseCrashlytics.getInstance().recordException(error);
                // When the activity is already finishing, no dialog is built and only the
                // screen-on flag is cleared.
                if (isFinishing()) {
                    try {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    return;
                }

                try {
                    MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(VideoPlayerActivity.this);
                    try {
                        // If reading the source exception or its message throws, the dialog shows
                        // a generic error title instead of the message.
                        dialogBuilder.setMessage(error.getSourceException().getMessage());
                    } catch (Exception ex) {
                        dialogBuilder.setTitle(R.string.error);
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    dialogBuilder.setPositiveButton(getString(R.string.confirm_ok), (d, i) -> dismissErrorDialog(d, i));

                    // Not cancelable, so the only way out is OK, which dismisses the dialog and
                    // runs onBackPressed.
                    dialogBuilder.setCancelable(false);
                    // Checked again right before show, so a dialog is never shown for an activity
                    // that started finishing during setup.
                    if (isFinishing()) return;
                    dialogBuilder.show();

                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }

            // Leaves the player after an error; any exception from onBackPressed is ignored.
            private void dismissErrorDialog(DialogInterface d, int i) {
                if (isFinishing()) return;
                d.dismiss();
                try {
                    onBackPressed();
                } catch (Exception ex) {

                }
            }
        });

        playerView = findViewById(R.id.myVideo);
        // The fullscreen icon is looked up inside the player view's own layout, not the activity
        // root.
        fullscreenButton = playerView.findViewById(R.id.exo_fullscreen_icon);
        fullscreenButton.setOnClickListener(v -> toggleFullscreen(v));

        playerView.setPlayer(player);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

        // The user agent is built from the short app name. The default factory serves both network
        // URLs and file or content Uris, so one path covers both sources.
        dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(getApplicationContext(),
                Util.getUserAgent(getApplicationContext(), getApplicationContext().getString(R.string.short_app_name)));

        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(this.videoUri);

        // Setting play-when-ready before prepare starts playback as soon as enough media is
        // buffered.
        player.setPlayWhenReady(true);
        player.prepare(mediaSource);

        // Created last, after hdUrl has been read.
        createDownloadDialog();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Download is offered only when streaming, and share only for local playback.
        getMenuInflater().inflate(R.menu.video_player_menu, menu);

        try {
            removeAdsItem = menu.findItem(R.id.remove_ads);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        downloadItem = menu.findItem(R.id.action_download_video);

        shareItem = menu.findItem(R.id.action_share);

        if (onlineStreaming) {
            shareItem.setVisible(false);
            shareItem.setEnabled(false);
            downloadItem.setVisible(true);
            downloadItem.setEnabled(true);
        } else {
            shareItem.setVisible(true);
            shareItem.setEnabled(true);
            downloadItem.setVisible(false);
            downloadItem.setEnabled(false);
        }

        // An intent without the online_streaming extra hides both share and download regardless of
        // the branch above.
        if (!getIntent().hasExtra("online_streaming")) {
            shareItem.setVisible(false);
            shareItem.setEnabled(false);
            downloadItem.setVisible(false);
            downloadItem.setEnabled(false);
        }
        // Applied here because removeAdsItem exists only after the menu has been inflated.
        updateAdVisibility(AppPrefs.isAdsRemoved(this));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Stops and releases the player, destroys the banner, lets the screen sleep and closes the
        // dialog before the activity is torn down.
        player.stop();
        player.release();
        if (adView != null) {
            adView.destroy();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        downloadDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored and started again, and this instance finishes.
        // overridePendingTransition(0, 0) removes the switch animation.
        setIntent(intent);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu choice calls tick() first, including home, which then also goes through
        // onBackPressed.
        InterstitialAds.tick();
        switch (item.getItemId()) {
            case R.id.action_more_apps:
                AppUtils.openDeveloperPage(this);
                return true;
            case R.id.action_help:
                Intent helpIntent = new Intent(this, HelpActivity.class);
                startActivity(helpIntent);
                return true;
            case R.id.action_download_video:
                // The dialog is not shown once the activity is finishing.
                if (isFinishing()) return true;
                downloadDialog.show();
                return true;
            case R.id.facebook_page:
                AppUtils.openFacebookPage(this);
                return true;
            case R.id.action_privacy_policy:
                AppUtils.openPrivacyPolicy(this);
                return true;
            case R.id.web_version:
                AppUtils.openWebsite(this);
                return true;
            case R.id.remove_ads:
                AppUtils.purchaseRemoveAds(this);
                return true;
            case R.id.action_share:
                shareVideo();
                return true;

            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Mirrors onResume in reverse: the banner, IronSource and the player pause, the screen may
        // sleep, and the subscription receiver stops listening.
        if (adView != null) {
            adView.pause();
        }
        IronSource.onPause(this);
        if (player != null) {
            player.pause();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(subscriptionReceiver);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
        IronSource.onResume(this);
        if (player != null) {
            // Resumes playback on every resume, including the first one after onCreate, which
            // already set play-when-ready.
            player.play();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(subscriptionReceiver,
                new IntentFilter("subscription_updated"));
    }

    /**
     * Called from menu setup and from subscription broadcasts. Each step has its own try, so a
     * missing banner or a menu item that is not yet created is only logged, and the other step
     * still runs.
     */
    public void updateAdVisibility(boolean areAdsRemoved) {
        try {
            findViewById(R.id.player_admob_banner).setVisibility(areAdsRemoved ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        try {
            removeAdsItem.setVisible(!areAdsRemoved);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }
}

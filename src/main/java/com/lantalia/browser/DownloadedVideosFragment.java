/*
 * Shows the downloads of one DownloadManager2 group in a RecyclerView, with a banner ad and an
 * empty-state label. onViewCreated builds the adapter and the ad, subscribes downloadCallback, and
 * requests the group. loadDownloads then moves the list to a worker thread, which sorts it and
 * posts each add or removal back to the main looper. Each onResume starts a new refreshThread
 * running observeDownloads, a cleanup pass over the same group. Live engine events reach adapter
 * rows through downloadCallback, which onDestroy unsubscribes before BaseFragment clears activity.
 */
package com.lantalia.browser;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lantalia.d.adapter.DownloadsAdapter;
import com.lantalia.download.support.AppUtils;
import com.lantalia.download.support.MediaScanUtils;
import com.lantalia.fbvideodownloader.activities.HelpActivity;

import fb.videocgggft.downloader.video.R;

import downloader.engine.api.DownloadCallback;
import downloader.engine.api.DownloadCallbackAdapter;
import downloader.engine.api.DownloadItem;
import downloader.engine.api.DownloadManager2;
import downloader.engine.api.DownloadStatus;
import downloader.engine.api.ErrorCode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadedVideosFragment extends BaseFragment {

    RecyclerView recyclerView;
    TextView emptyTextView;
    private DownloadsAdapter adapter;
    private DownloadManager2 downloadManager;
    /**
     * Keeps the latest cleanup thread so onResume can interrupt it before starting another.
     * onDownloadsLoaded checks the interrupt flag of the thread it runs on.
     */
    private Thread refreshThread;
    MenuItem removeAdsItem;
    AdView adView;
    private FrameLayout adContainer;

    @Override
    public boolean dismissDialogs() {
        // Needs the adapter built in onViewCreated.
        return adapter.dismissDialogs();
    }

    @Override
    public void handleIntent(Intent intent) {
        // Any delivered intent switches the list into pick mode. The intent's contents are not
        // read.
        adapter.enablePickMode();
    }

    @Override
    public void goBack() {
        // Back never pops the fragment; it always asks the host to show its exit dialog.
        activity.showExitDialog();
    }

    @Override
    public void onAdStateChanged(boolean adsRemoved) {
        // The ad views and the menu item are guarded separately. This matters because
        // onPrepareOptionsMenu may call this before onViewCreated has built the ad views, or
        // before the menu has been inflated, and one missing piece must not stop the other update.
        try {
            adContainer.setVisibility(adsRemoved ? View.GONE : View.VISIBLE);
            adView.pause();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            removeAdsItem.setVisible(!adsRemoved);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.downloaded_videos_menu, menu);
        try {
            // Stays null until the menu is first created, which is why onAdStateChanged guards its
            // use.
            removeAdsItem = menu.findItem(R.id.remove_ads);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_downloaded_videos,container,false);
    }

    /**
     * BaseFragment.onDestroy clears activity, so the activity check and the listener removal
     * must run before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        // The whole cleanup is skipped once activity has been cleared.
        if(activity!=null){
            try {
                downloadManager.removeListener(downloadCallback);
                dismissDialogs();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            if (adView != null) {
                adView.destroy();
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports the item as handled when there is no usable host, so nothing is launched against
        // a finishing activity.
        if(activity==null||activity.isFinishing()){
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_help:
                Intent intent = new Intent(activity, HelpActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_share:
                AppUtils.shareApp(activity);
                return true;
            case R.id.action_privacy_policy:
                AppUtils.openPrivacyPolicy(activity);
                return true;
            case R.id.action_more_apps:
                AppUtils.openDeveloperPage(activity);
                return true;
            case R.id.remove_ads:
                // Receives the fragment rather than the activity as the purchase host.
                AppUtils.purchaseRemoveAdsFromHost(this);
                return true;
            case R.id.facebook_page:
                AppUtils.openFacebookPage(activity);
                return true;
            case R.id.web_version:
                AppUtils.openWebsite(activity);
                return true;
            // The up arrow goes through goBack, so it shows the same exit dialog as the back
            // button.
            case android.R.id.home:
                goBack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // Asks a cleanup pass that is still running to stop. The interrupt is cooperative, so that
        // pass ends only at its next check.
        if(refreshThread!=null&&refreshThread.isAlive()){
            refreshThread.interrupt();
        }
        // Runs on every resume, including the first, so the cleanup repeats after returning from
        // another screen.
        refreshThread = new Thread(this::observeDownloads);
        refreshThread.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyTextView = view.findViewById(R.id.noDownloadText);
        // Raises the empty text in its parent's drawing order.
        emptyTextView.bringToFront();
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new DownloadsAdapter(activity, this);
        recyclerView.setAdapter(adapter);
        adContainer = view.findViewById(R.id.download_list_admobBanner_container);
        // A failure while setting up the ad is caught here, so the list and the download
        // subscription still get set up below.
        try {
            adView = new AdView(activity);
            adView.setAdUnitId(getString(R.string.admob_downloaded_videos_banner));
            adContainer.addView(adView);
            adView.bringToFront();
            AppUtils.loadBannerAd(adView);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        downloadManager = DownloadManager2.Companion.getInstance();
        // The listener is registered before the group is requested, so events that arrive during
        // the first load still reach the adapter.
        downloadManager.addListener(downloadCallback);
        // The first list goes to loadDownloads. observeDownloads asks for the same group id for
        // cleanup.
        downloadManager.getDownloadsInGroup(423432, this::loadDownloads);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    private void addDownload(DownloadItem item) {
        adapter.addOrUpdateDownload(item);
    }

    private void updateEmptyState() {
        if (adapter.getItemCount() > 0) {
            hideEmptyText();
        } else {
            showEmptyText();
        }

        if (activity != null && !activity.isFinishing()) {
            // Runs after every initial load, empty or not. It is posted last from scanDownloads,
            // so it follows all of that scan's adds and removals.
            activity.navigateToPendingTab(this);
        }
    }

    /**
     * Runs on a worker thread. Only the sorting and the file checks happen here; every adapter
     * change is posted to the main looper in list order.
     */
    private void scanDownloads(ArrayList<DownloadItem> downloads, Handler handler) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Sorts by creation time, oldest first: times 300, 100, 200 become 100, 200, 300.
        // Comparing instead of subtracting keeps the order correct across the full long range.
        Collections.sort(downloads, (item1, item2) -> {
            long createTime1 = item1.getCreatedTime();
            long createTime2 = item2.getCreatedTime();
            if (createTime1 < createTime2) {
                return -1;
            }
            if (createTime1 == createTime2) {
                return 0;
            }
            return 1;
        });
        for (DownloadItem item : downloads) {
            File file = new File(item.getFilePath());
            // A completed entry whose file is gone is removed from the manager instead of shown.
            // Every other status is added whether or not its file exists.
            if (item.getStatus() == DownloadStatus.COMPLETED && !file.exists()) {
                handler.post(() -> removeMissingDownload(item));
            } else {
                handler.post(() -> addDownload(item));
            }
        }
        // Posted after the item posts, so the main looper runs it once every add from this scan is
        // in the adapter.
        handler.post(this::updateEmptyState);
    }

    private void loadDownloads(List<DownloadItem> downloads) {
        // Sorting this copy leaves the manager's list unchanged.
        ArrayList<DownloadItem> items = new ArrayList<>(downloads);
        // A main-looper handler created here lets the worker thread post UI work.
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            scanDownloads(items, handler);
        }).start();
    }

    /**
     * This is a cleanup pass. Cancelled entries lose their file and record directly, and completed
     * entries with missing files are removed through the main handler. The empty text follows the
     * size before any of this filtering.
     */
    private void onDownloadsLoaded(List<DownloadItem> downloads) {
        ArrayList<DownloadItem> items = new ArrayList<>(downloads);
        if (downloads.size() > 0) {
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(this::hideEmptyText);
            }
        } else {
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(this::showEmptyText);
            }
        }

        // The same oldest-first order. Here it only sets the order in which entries are cleaned
        // up.
        Collections.sort(items, (item1, item2) -> {
            long createTime1 = item1.getCreatedTime();
            long createTime2 = item2.getCreatedTime();
            if (createTime1 < createTime2) {
                return -1;
            }
            if (createTime1 == createTime2) {
                return 0;
            }
            return 1;
        });

        Handler handler = new Handler(Looper.getMainLooper());
        for (DownloadItem item : items) {
            // Stops early once interrupted. Entries already deleted or queued for removal stay
            // that way.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            File file = new File(item.getFilePath());
            if (item.getStatus() == DownloadStatus.CANCELLED) {
                // The result of delete is ignored, so the record is removed even when the file is
                // already missing.
                file.delete();
                downloadManager.remove(item.getId());
            } else if (item.getStatus() == DownloadStatus.COMPLETED && !file.exists()) {
                handler.post(() -> removeDownload(item));
            }
        }
    }

    private void observeDownloads() {
        downloadManager.getDownloadsInGroup(423432, this::onDownloadsLoaded);
    }

    private void hideEmptyText() {
        // INVISIBLE hides the text but keeps its layout space.
        emptyTextView.setVisibility(View.INVISIBLE);
    }

    private void showEmptyText() {
        emptyTextView.setVisibility(View.VISIBLE);
    }

    private void removeDownload(DownloadItem item) {
        // Only the manager record changes here; the adapter is not touched directly.
        downloadManager.remove(item.getId());
    }

    private void removeMissingDownload(DownloadItem item) {
        downloadManager.remove(item.getId());
    }

    /**
     * Every non-progress event passes etaMillis -1 and bytesPerSecond 0 to the adapter.
     */
    private final DownloadCallback downloadCallback = new DownloadCallbackAdapter() {

        @Override
        public void onProgress(DownloadItem download, long etaMillis, long bytesPerSecond) {
            // Only progress events carry a real ETA and speed.
            adapter.onDownloadUpdated(download, etaMillis, bytesPerSecond);
        }

        @Override
        public void onAdded(DownloadItem item) {
            if(activity==null||activity.isFinishing()){
                return;
            }
            adapter.addOrUpdateDownload(item);
            // The empty state is recomputed after the add.
            if (adapter.getItemCount() > 0) {
                emptyTextView.setVisibility(View.INVISIBLE);
            } else {
                emptyTextView.setVisibility(View.VISIBLE);
            }

            if (activity != null) {
                // Every added item refreshes the host's secondary tab tint.
                activity.applySecondaryTabTint();
            }

            // Scrolls the list to its first row.
            recyclerView.smoothScrollToPosition(0);
        }

        @Override
        public void onPaused(DownloadItem download) {
            adapter.onDownloadUpdated(download, -1L, 0);
        }

        @Override
        public void onDeleted(DownloadItem download) {
            if(activity==null||activity.isFinishing()){
                return;
            }

            // Deletion is sent to the adapter as an update rather than a row removal; the adapter
            // decides how the row changes.
            adapter.onDownloadUpdated(download, -1L, 0);

            if (adapter.getItemCount() > 0) {
                emptyTextView.setVisibility(View.INVISIBLE);
            } else {
                emptyTextView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onRemoved(DownloadItem download) {
            if(activity==null||activity.isFinishing()){
                return;
            }

            adapter.onDownloadUpdated(download, -1L, 0);

            if (adapter.getItemCount() > 0) {
                emptyTextView.setVisibility(View.INVISIBLE);
            } else {
                emptyTextView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onQueued(DownloadItem download, boolean queued) {
            if(activity==null||activity.isFinishing()){
                return;
            }

            // The empty state is set before this item's update, so it reflects the adapter count
            // from before that update.
            if (adapter.getItemCount() > 0) {
                emptyTextView.setVisibility(View.INVISIBLE);
            } else {
                emptyTextView.setVisibility(View.VISIBLE);
            }
            adapter.onDownloadUpdated(download, -1L, 0);
        }

        @Override
        public void onResumed(DownloadItem download) {
            adapter.onDownloadUpdated(download, -1L, 0);
        }

        @Override
        public void onCompleted(DownloadItem item) {
            super.onCompleted(item);
            if(activity!=null&&!activity.isFinishing()) {
                // The media scan runs only while a host exists to supply the application context.
                // The row update below runs either way.
                MediaScanUtils.scanMedia(activity.getApplicationContext(), item.getFilePath());
            }
            adapter.onDownloadUpdated(item, -1L, 0);
        }

        @Override
        public void onError(DownloadItem download, ErrorCode error, Throwable cause) {
            super.onError(download, error, cause);
            adapter.onDownloadUpdated(download, -1L, 0);
        }

        @Override
        public void onCancelled(DownloadItem download) {
            // Follows the same order as the cleanup pass: file first, then the manager record,
            // then the row update.
            new File(download.getFilePath()).delete();
            downloadManager.remove(download.getId());
            adapter.onDownloadUpdated(download, -1L, 0);
        }
    };
}

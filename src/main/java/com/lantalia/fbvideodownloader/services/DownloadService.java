/*
 * Foreground service that enqueues, retries and resumes video downloads through the shared
 * DownloadManager2 instance and stops itself once nothing is downloading. onCreate starts the
 * foreground notification and registers the download listener and a shutdown receiver.
 * onStartCommand dispatches on the "action_type" extra, and each counted command raises
 * callCounter. Most command callbacks and every listener event end in finishIfIdle, which
 * snapshots callCounter and asks the manager asynchronously whether downloads are active; the
 * service shuts down only if none are and no new command arrived in between. A finished file is
 * broadcast locally for SnackbarReceiver and then media-scanned.
 */
package com.lantalia.fbvideodownloader.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lantalia.download.support.MediaScanUtils;
import com.lantalia.fbvideodownloader.activities.SplashScreenActivity;
import com.lantalia.fbvideodownloader.receivers.ShutdownReceiver;
import com.tonyodev.fetch2.EnqueueAction;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;

import fb.videocgggft.downloader.video.R;

import downloader.engine.api.DownloadCallback;
import downloader.engine.api.DownloadCallbackAdapter;
import downloader.engine.api.DownloadItem;
import downloader.engine.api.DownloadManager2;
import downloader.engine.api.DownloadStatus;
import downloader.engine.api.ErrorCode;


import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadService extends Service {

    /**
     * Registered in onCreate and unregistered in shutdown or onDestroy.
     */
    private final ShutdownReceiver shutdownReceiver = new ShutdownReceiver();
    /**
     * Set to null in onDestroy; onStartCommand treats null as the sign that it must reacquire the
     * manager and re-add the listener.
     */
    private DownloadManager2 fetch = null;
    /**
     * Counts the commands handled since creation or the last shutdown, so an idle check can tell
     * whether new work arrived while it waited.
     */
    private int callCounter = 0;
    /**
     * Set by shutdown and onDestroy so that a later onStartCommand restores the foreground
     * notification and resets the counter.
     */
    private boolean attemptedToTerminate = false;

    /**
     * Every callback here ends in an idle check; for onCompleted the check waits until the media scan
     * reports back.
     */
    private final DownloadCallback fetchListener = new DownloadCallbackAdapter() {

        @Override
        public void onCompleted(DownloadItem download) {
            super.onCompleted(download);

            // The action and the "video_path" key must match what SnackbarReceiver reads.
            Intent broadcastIntent = new Intent("download_successful");
            broadcastIntent.putExtra("video_path", download.getFilePath());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);


            // The idle check waits for the scan callback so the service is not stopped before the
            // scan of the new file finishes.
            MediaScanUtils.scanMediaWithCallback(getApplicationContext(),
                    download.getFilePath(), this::onScanComplete);
        }


        private void onScanComplete() {


            finishIfIdle();
        }


        @Override
        public void onError(DownloadItem download, ErrorCode error, Throwable throwable) {
            super.onError(download, error, throwable);
            finishIfIdle();
        }

        @Override
        public void onCancelled(DownloadItem download) {
            super.onCancelled(download);
            finishIfIdle();
        }


        @Override
        public void onRemoved(DownloadItem download) {
            super.onRemoved(download);
            finishIfIdle();
        }


        @Override
        public void onDeleted(DownloadItem download) {
            super.onDeleted(download);
            finishIfIdle();
        }


    };

    /**
     * Shuts down only when the counter has not changed since finishIfIdle took its snapshot. For
     * example, finishIfIdle snapshots 2, a new command raises the counter to 3 before the manager
     * replies "no active", and no shutdown happens; the new command's own callback runs a fresh
     * check. A counter of 0 means shutdown or onDestroy reset it meanwhile, which is logged
     * separately.
     */
    private void checkCallCounter(int oldCounter, Boolean hasActive) {
        if (!hasActive) {
            if (oldCounter == callCounter) {
                shutdown();
            } else {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Counters mismatch"));
                if (oldCounter != 0 && callCounter == 0) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Service was almost terminated and currentCallCounter reset to 0"));
                }
            }


        }
    }

    /**
     * Accepts a null error; reportFailure then substitutes a placeholder exception before the idle
     * check.
     */
    private void handleError(ErrorCode error) {
        Throwable th = null;
        if (error != null) {
            th = error.getThrowable();

        }
        reportFailure(th);
    }

    private void reportFailure(Throwable th) {
        if (th == null) {
            th = new Exception("Download Operation Failed with null Throwable");
        }
        FirebaseCrashlytics.getInstance().recordException(th);
        finishIfIdle();
    }

    /**
     * The snapshot is taken before the asynchronous query, so commands counted while it runs block
     * the shutdown. When fetch is null, after onDestroy, no check is made.
     */
    private void finishIfIdle() {
        final int oldCounter = callCounter;
        if (fetch != null)
            fetch.hasActiveDownloads(true, active -> checkCallCounter(oldCounter, active));
    }

    /**
     * The listener removal and the unregister share one try, so a failure there is logged and the
     * service still stops. Resetting the counter makes any pending check with an older snapshot
     * see a mismatch.
     */
    private void shutdown() {
        try {

            fetch.removeListener(fetchListener);
            unregisterReceiver(shutdownReceiver);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        attemptedToTerminate = true;
        callCounter = 0;
        stopForeground(true);
        stopSelf();
    }


    private void startDownload(String url) {
        File videoFolder;
        try {

            // Files go to a "fb.video.downloader" folder at the root of external storage; mkdir
            // creates only that one level. Any failure here is logged and followed by an idle
            // check instead of an enqueue.
            videoFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "fb.video.downloader");
            if (!videoFolder.exists()) {
                videoFolder.mkdir();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            finishIfIdle();
            return;
        }

        // The current time in milliseconds names the file, e.g. "1234567.mp4".
        String name = System.currentTimeMillis() + ".mp4";

        final String filePath = videoFolder.getPath() + File.separator + name;


        Request request = new Request(url, filePath);
        request.setPriority(Priority.HIGH);
        request.setNetworkType(NetworkType.ALL);
        request.setAutoRetryMaxAttempts(10);
        // The same 423432 value is passed to fetch.resumeGroup on restart and for action 7; change them
        // together.
        request.setGroupId(423432);

        // Each request carries this fixed desktop-browser User-Agent.
        request.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/46.0.2490.71 Safari/537.36");

        // CookieManager.flush exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        }
        CookieManager.getInstance().setAcceptCookie(true);
        // Cookies the WebView holds for this URL are forwarded so the download uses the same
        // session; an empty or null cookie adds no header.
        final String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null && !cookie.isEmpty())
            request.addHeader("Cookie", cookie);
        request.setEnqueueAction(EnqueueAction.UPDATE_ACCORDINGLY);


        // The success callback does nothing; this command's idle check comes from the listener
        // events or from handleEnqueueError.
        fetch.enqueue(request, enqueued -> {
        }, error -> handleEnqueueError(error));
    }

    /**
     * Called only on Android O and later, where NotificationChannel exists; every call creates a
     * channel with the same fixed id, so all calls yield that one channel.
     */
    private String createNotificationChannelId() {
        String name = getString(R.string.short_app_name);
        String description = getString(R.string.downloading);
        String channelId = "FastVidForFb";

        NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(description);
        NotificationManager notificationManager = ContextCompat.getSystemService(this, NotificationManager.class);
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            FirebaseCrashlytics.getInstance().recordException(new Exception("getSystemService using NotificationManager.class is returning null"));
        }
        notificationManager.createNotificationChannel(channel);
        return channel.getId();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    private void showForegroundNotification(String content) {
        // Create an explicit intent for an Activity in your app
        Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("launched_from_notification", true);

        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse and update one
        // PendingIntent, which opens the splash screen with "launched_from_notification" set.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder notification = new Notification.Builder(getApplicationContext())
                .setContentTitle(getString(R.string.short_app_name))
                .setContentText(content)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.setChannelId(createNotificationChannelId());
        }

        // The fixed id means that calling this again, as onStartCommand does after a shutdown,
        // replaces the same notification.
        startForeground(467232423, notification.build());
    }


    @Override
    public void onCreate() {

        super.onCreate();
        showForegroundNotification(getString(R.string.downloading));

        // The listener is attached before any command arrives, so no listener events are missed.
        fetch = DownloadManager2.Companion.getInstance();
        fetch.addListener(fetchListener);

        attemptedToTerminate = false;
        callCounter = 0;

        // System shutdown and reboot actions plus vendor quick-boot variants all go to the same
        // receiver.
        IntentFilter filter = new IntentFilter("android.intent.action.ACTION_SHUTDOWN");
        filter.addAction("android.intent.action.REBOOT");
        filter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
        filter.addAction("com.htc.intent.action.QUICKBOOT_POWEROFF");
        filter.addAction("com.htc.intent.action.QUICKBOOT_REBOOT");
        registerReceiver(shutdownReceiver, filter);

    }

    /**
     * Expects a non-null error, unlike handleError; a missing throwable is replaced by a
     * placeholder before reporting and the idle check.
     */
    private void handleEnqueueError(ErrorCode error) {
        Throwable th = null;
        if (error.getThrowable() != null)
            th = error.getThrowable();
        else {
            th = new Exception("Download Enqueu Failed with no Throwable");
        }
        FirebaseCrashlytics.getInstance().recordException(th);
        finishIfIdle();
    }


    @Override
    public void onDestroy() {

        try {
            // fetch is cleared here so that a later onStartCommand on this instance reacquires the
            // manager.
            fetch.freeze();
            fetch.removeListener(fetchListener);
            fetch = null;
            unregisterReceiver(shutdownReceiver);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        attemptedToTerminate = true;
        callCounter = 0;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After onCreate, fetch is null only once onDestroy has run, so the manager is reacquired
        // and the listener re-added in both branches.
        if (fetch == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("fetch is null inside onStartCommand"));
            fetch = DownloadManager2.Companion.getInstance();
            if (fetch.getListenerSet().size() != 0) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("fetch listeners are not 0"));
                fetch.addListener(fetchListener);
            } else {
                fetch.addListener(fetchListener);
            }

            // After a shutdown, the counter and foreground notification are restored. The receiver
            // is registered again only when unregistering throws, which happens when it was not
            // registered.
            if (attemptedToTerminate) {
                attemptedToTerminate = false;
                callCounter = 0;
                FirebaseCrashlytics.getInstance().recordException(new Exception("Attempted to terminate before."));

                showForegroundNotification(getString(R.string.downloading));


                IntentFilter filter = new IntentFilter("android.intent.action.ACTION_SHUTDOWN");
                filter.addAction("android.intent.action.REBOOT");
                filter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
                filter.addAction("com.htc.intent.action.QUICKBOOT_POWEROFF");
                filter.addAction("com.htc.intent.action.QUICKBOOT_REBOOT");

                try {
                    unregisterReceiver(shutdownReceiver);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    try {
                        registerReceiver(shutdownReceiver, filter);
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            } else {
                FirebaseCrashlytics.getInstance().recordException(new Exception("fetch is null but attemptedToTerminate is false"));
            }


        }

        // A redelivery or retry start comes from the system restarting the service, so group
        // 423432 is resumed and the intent is not read.
        if (flags == Service.START_FLAG_REDELIVERY || flags == Service.START_FLAG_RETRY) {
            callCounter++;
            fetch.resumeGroup(423432,
                    downloads -> onResumedAfterRestart(downloads),
                    error -> handleError(error)
            );

            // Every path returns START_STICKY, so the system may recreate the service after
            // killing it, possibly with a null intent.
            return Service.START_STICKY;
        }

        // A null intent carries no action, so only an idle check runs, without counting a command.
        if (intent == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Intent is null in DownloadService while flag is redelivery"));
            finishIfIdle();
            return Service.START_STICKY;
        }


        // A missing extra yields -1, which case -1 ignores without counting or checking.
        int actionType = intent.getIntExtra("action_type", -1);
        switch (actionType) {

            // reportFailure already runs an idle check, so an empty URL triggers two checks with
            // the same snapshot.
            case 6:
                callCounter++;
                String video_url = intent.getStringExtra("video_url");
                if (video_url == null || video_url.isEmpty()) {
                    reportFailure(new Exception("Download URL is empty"));
                    finishIfIdle();
                } else {
                    startDownload(video_url);
                }

                break;

            // "single_download_id" is used here as a group id; the group's downloads go to
            // retryInBackground.
            case 5:
                callCounter++;
                int downloadId = intent.getIntExtra("single_download_id", -1);
                fetch.getDownloadsInGroup(downloadId, downloads -> retryInBackground(downloads));
                break;

            case 7:
                callCounter++;
                fetch.resumeGroup(423432,
                        downloads -> onAllResumed(downloads),
                        error -> handleError(error)
                );
                break;

            // Resumes the group whose id arrives in "single_download_id".
            case 4:
                callCounter++;
                fetch.resumeGroup(
                        intent.getIntExtra("single_download_id", -1),
                        downloads -> onGroupResumed(downloads),
                        error -> handleError(error)
                );
                break;

            case 3:
                callCounter++;
                fetch.retry(
                        intent.getIntExtra("single_download_id", -1),
                        download -> onDownloadRetried(download),
                        error -> handleError(error)
                );
                break;

            case 1:
                callCounter++;
                fetch.resume(intent.getIntExtra("single_download_id", -1),
                        download -> onDownloadResumed(download),
                        error -> handleError(error)
                );
                break;

            case -1:
                break;

            // An unknown action is counted and followed by an idle check so it does not leave the
            // service running.
            default:
                callCounter++;
                FirebaseCrashlytics.getInstance().recordException(new Exception("Service actionType is not matched"));
                finishIfIdle();
                break;

        }


        return Service.START_STICKY;
    }

    private void onResumedAfterRestart(List<DownloadItem> downloads) {
        finishIfIdle();
    }

    private void onDownloadResumed(DownloadItem download) {
        finishIfIdle();
    }

    private void onDownloadRetried(DownloadItem download) {
        finishIfIdle();
    }

    private void onGroupResumed(List<DownloadItem> downloads) {
        finishIfIdle();
    }

    private void onDownloadsRetried(List<DownloadItem> downloads) {
        finishIfIdle();
    }

    private void onAllResumed(List<DownloadItem> downloads) {
        finishIfIdle();
    }

    private void retryDownloads(List<Integer> downloadIds) {
        fetch.retry(downloadIds,
                result -> onDownloadsRetried(result),
                error -> handleError(error)
        );
    }

    /**
     * Runs on the worker thread and keeps every id whose status is not COMPLETED. For example,
     * items 1 COMPLETED, 2 FAILED and 3 PAUSED give [2, 3]. The retry is posted back to the main
     * looper so the manager is called there; an empty group posts a retry of an empty list.
     */
    private void collectIncompleteIds(List<DownloadItem> downloadItems, Handler handler) {
        final List<Integer> incompleteIds = new ArrayList<>();
        for (DownloadItem download : downloadItems) {
            if (download.getStatus() != DownloadStatus.COMPLETED) {
                incompleteIds.add(download.getId());
            }
        }
        handler.post(() -> retryDownloads(incompleteIds));
    }

    /**
     * The handler is bound to the main looper whatever thread this runs on, so
     * collectIncompleteIds can hand its result back to the main thread.
     */
    private void retryInBackground(final List<DownloadItem> downloadItems) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> collectIncompleteIds(downloadItems, handler)).start();
    }
}

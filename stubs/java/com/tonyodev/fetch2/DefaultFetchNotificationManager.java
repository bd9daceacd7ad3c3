// Stands in for the download library: the notification manager (a notification per download, a summary per group).
package com.tonyodev.fetch2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.tonyodev.fetch2.util.NotificationUtils;

import downloader.engine.api.DownloadManager2;
import downloader.engine.api.DownloadStatus;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Unlike Fetch's manager, which is abstract and registers its action receiver when it is
 * constructed, this stub is concrete and registers the receiver on the first update() call.
 */
public class DefaultFetchNotificationManager {
    public static final String GROUP_ACTION = "com.tonyodev.fetch2.extra.GROUP_ACTION";
    public static final String DOWNLOAD_NOTIFICATIONS = "con.tonyodev.fetch2.extra.DOWNLOAD_NOTIFICATIONS";
    public static final String ACTION_TYPE = "com.tonyodev.fetch2.extra.ACTION_TYPE";
    public static final String DOWNLOAD_ID = "com.tonyodev.fetch2.extra.DOWNLOAD_ID";
    public static final String NOTIFICATION_GROUP_ID = "com.tonyodev.fetch2.extra.NOTIFICATION_GROUP_ID";
    private static final String CHANNEL = "downloads", TAG = "download", GROUP_TAG = "download-group";

    private final Context context;
    private final NotificationManager manager;
    /** The notifications shown, by download id (main thread only). */
    private final Map<Integer, DownloadNotification> shown = new LinkedHashMap<>();
    private boolean receiverRegistered;

    public DefaultFetchNotificationManager(Context context) {
        this.context = context.getApplicationContext();
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW));
        }
    }

    /** The engine that the actions go to. */
    public DownloadManager2 getFetchInstanceForNamespace(String namespace) {
        // The namespace is ignored here: Fetch leaves this method abstract for each app to supply
        // its own Fetch instance, while this stub always returns the one engine instance.
        return DownloadManager2.Companion.getInstance();
    }

    /** Cancels every notification posted here. */
    public void cancelNotifications() {
        for (DownloadNotification n : shown.values()) {
            manager.cancel(TAG, n.id);
            manager.cancel(GROUP_TAG, n.group);
        }
        shown.clear();
    }

    /** Posts, updates or cancels the summary notification of a group. */
    public void updateGroupSummary(int groupId) {
        Set<DownloadStatus> statuses = EnumSet.noneOf(DownloadStatus.class);
        DownloadNotification any = null;
        for (DownloadNotification n : shown.values()) {
            if (n.group == groupId) {
                statuses.add(n.status);
                any = n;
            }
        }
        if (any == null) {
            manager.cancel(GROUP_TAG, groupId);
            return;
        }
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Downloads")
                .setGroup("downloads-" + groupId)
                .setGroupSummary(true)
                .setOnlyAlertOnce(true);
        if (statuses.contains(DownloadStatus.DOWNLOADING) || statuses.contains(DownloadStatus.QUEUED)) {
            b.addAction(0, "Pause all", getActionPendingIntent(any, DownloadNotification.ActionType.PAUSE_ALL));
        }
        if (statuses.contains(DownloadStatus.PAUSED)) b.addAction(0, "Resume all", getActionPendingIntent(any, DownloadNotification.ActionType.RESUME_ALL));
        if (statuses.contains(DownloadStatus.FAILED)) b.addAction(0, "Retry all", getActionPendingIntent(any, DownloadNotification.ActionType.RETRY_ALL));
        manager.notify(GROUP_TAG, groupId, b.build());
    }

    /** Whether a download's notification is to be cancelled. */
    public boolean shouldCancelNotification(DownloadNotification download) {
        return download.getStatus() == DownloadStatus.CANCELLED;
    }

    /** Fills a download's notification. */
    public void updateNotification(NotificationCompat.Builder builder, DownloadNotification download, Context context) {
        DownloadStatus s = download.getStatus();
        boolean active = s == DownloadStatus.DOWNLOADING || s == DownloadStatus.QUEUED;
        String text = s.name().charAt(0) + s.name().substring(1).toLowerCase();
        builder.setSmallIcon(active ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_download_done)
                .setContentTitle(download.title)
                .setContentText(s == DownloadStatus.DOWNLOADING && download.progress >= 0 ? download.progress + "%" : text)
                .setOngoing(active)
                .setGroup("downloads-" + download.group)
                .setProgress(active ? 100 : 0, Math.max(download.progress, 0), active && download.progress < 0);
        if (active) builder.addAction(0, "Pause", getActionPendingIntent(download, DownloadNotification.ActionType.PAUSE));
        if (s == DownloadStatus.PAUSED) builder.addAction(0, "Resume", getActionPendingIntent(download, DownloadNotification.ActionType.RESUME));
        if (s == DownloadStatus.FAILED) builder.addAction(0, "Retry", getActionPendingIntent(download, DownloadNotification.ActionType.RETRY));
        if (s != DownloadStatus.COMPLETED) builder.addAction(0, "Cancel", getActionPendingIntent(download, DownloadNotification.ActionType.CANCEL));
    }

    /** The broadcast of an action on a download (or on its group). */
    public PendingIntent getActionPendingIntent(DownloadNotification download, DownloadNotification.ActionType action) {
        ArrayList<DownloadNotification> notifications = new ArrayList<>();
        for (DownloadNotification n : shown.values()) {
            if (action.group ? n.group == download.group : n.id == download.id) notifications.add(n);
        }
        Intent intent = new Intent(broadcastAction()).setPackage(context.getPackageName())
                .putExtra(GROUP_ACTION, action.group)
                .putExtra(ACTION_TYPE, action.number)
                .putExtra(DOWNLOAD_ID, download.id)
                .putExtra(NOTIFICATION_GROUP_ID, download.group)
                .putParcelableArrayListExtra(DOWNLOAD_NOTIFICATIONS, notifications);
        int code = action.group ? -(download.group * 16 + action.number) : download.id * 16 + action.number;
        return PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The receiver of the actions. */
    public BroadcastReceiver getBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationUtils.onDownloadNotificationActionTriggered(context, intent, DefaultFetchNotificationManager.this);
            }
        };
    }

    /** Shows, updates or cancels a download's notification (the engine calls it on the main thread). */
    public void update(DownloadNotification download) {
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter(broadcastAction());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(getBroadcastReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(getBroadcastReceiver(), filter);
            }
        }
        if (shouldCancelNotification(download) || download.status == DownloadStatus.REMOVED || download.status == DownloadStatus.DELETED) {
            shown.remove(download.id);
            manager.cancel(TAG, download.id);
        } else {
            shown.put(download.id, download);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL);
            updateNotification(builder, download, context);
            manager.notify(TAG, download.id, builder.build());
        }
        updateGroupSummary(download.group);
    }

    private String broadcastAction() {
        return context.getPackageName() + ".DOWNLOAD_NOTIFICATION_ACTION";
    }
}

/*
 * Fetch notification manager that adjusts each download notification and supplies the receiver and
 * Fetch instance that notification actions use. lastActionTime is package-visible state written by
 * DownloadActionReceiver for its 1.5 s debounce. Each getBroadcastReceiver call returns a new
 * receiver bound to this provider.
 */
package com.lantalia.download.support;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.lantalia.fbvideodownloader.activities.SplashScreenActivity;
import com.tonyodev.fetch2.DefaultFetchNotificationManager;
import com.tonyodev.fetch2.DownloadNotification;

import downloader.engine.api.DownloadManager2;
import downloader.engine.api.DownloadStatus;


public class DownloadNotificationProvider extends DefaultFetchNotificationManager {

    private final Context appContext;
    long lastActionTime = 0;

    public DownloadNotificationProvider(Context appContext) {
        super(appContext);
        this.appContext = appContext;
    }

    @Override
    public DownloadManager2 getFetchInstanceForNamespace(String namespace) {
        // Configure the default Fetch instance on first use
        if(DownloadManager2.Companion.getDefaultFetchConfiguration() ==null){
            // Registers createFetch's configuration only when none is set yet, so a configuration
            // already registered by initFetch is kept.
            DownloadManager2.Companion.setDefaultInstanceConfiguration(AppUtils.createFetch(appContext));
        }
        return DownloadManager2.Companion.getInstance();
    }

    @Override
    public void cancelNotifications() {
        super.cancelNotifications();
    }

    @Override
    public void updateGroupSummary(int groupId) {
        super.updateGroupSummary(groupId);
    }

    @Override
    public boolean shouldCancelNotification(DownloadNotification download) {
        // Only cancelled downloads have their notification removed; completed ones stay and are
        // made auto-cancel in updateNotification.
        return download.getStatus() == DownloadStatus.CANCELLED;
    }

    @Override
    public void updateNotification(NotificationCompat.Builder builder, DownloadNotification download, Context context) {
        super.updateNotification(builder, download, context);
        // Applied after the default builder setup: alerting only once keeps progress updates
        // silent, and completed notifications close when tapped.
        builder.setOnlyAlertOnce( true);
        if(download.isCompleted()){
            builder.setAutoCancel(true);
        }
        Intent intent = new Intent(context.getApplicationContext(),  SplashScreenActivity.class);
        intent.putExtra("launched_from_notification", true);
        // Every notification uses request code 0 and an identical intent, so they all resolve to
        // the same PendingIntent, which opens SplashScreenActivity with
        // launched_from_notification.
        PendingIntent pIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, 0);
        builder.setContentIntent(pIntent);
    }

    @Override
    public PendingIntent getActionPendingIntent(DownloadNotification download, DownloadNotification.ActionType fetchNotificationAction) {
        return super.getActionPendingIntent(download, fetchNotificationAction);
    }

    @Override
    public BroadcastReceiver getBroadcastReceiver() {
        return new DownloadActionReceiver(this);
    }
}

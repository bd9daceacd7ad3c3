package com.lantalia.download.support;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.lantalia.fbvideodownloader.activities.SplashScreenActivity;

import downloader.engine.api.DownloadManager2;
import downloader.engine.api.DownloadStatus;

import i.h.a.e;
import i.h.a.g_2;
import i.h.a.j_2;

public class DownloadNotificationProvider extends e {

    private final Context appContext;
    /**
     * Written by DownloadActionReceiver for its 1500 ms debounce; 0 means no action has been
     * accepted yet.
     */
    long lastActionTime = 0;

    public DownloadNotificationProvider(Context appContext) {
        super(appContext);
        this.appContext = appContext;
    }

    @Override
    public DownloadManager2 a(String namespace) {
        // Configure the default Fetch instance on first use
        if(DownloadManager2.Companion.a() ==null){
            DownloadManager2.Companion.c(AppUtils.createFetch(appContext));
        }
        return DownloadManager2.Companion.getInstance();
    }

    @Override
    public void c() {
        super.c();
    }

    @Override
    public void d(int groupId) {
        super.d(groupId);
    }

    @Override
    public boolean r(j_2 download) {
        // Only the CANCELLED status matches; every other status does not.
        return download.getStatus() == DownloadStatus.CANCELLED;
    }

    @Override
    public void u(NotificationCompat.Builder builder, j_2 download, Context context) {
        super.u(builder, download, context);
        builder.setOnlyAlertOnce( true);
        if(download.f()){
            builder.setAutoCancel(true);
        }
        // Every notification opens SplashScreenActivity with launched_from_notification set.
        // Request code 0 and flags 0 are the same for all downloads, so they share one
        // PendingIntent.
        Intent intent = new Intent(context.getApplicationContext(),  SplashScreenActivity.class);
        intent.putExtra("launched_from_notification", true);
        PendingIntent pIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, 0);
        builder.setContentIntent(pIntent);
    }

    @Override
    public PendingIntent f(j_2 download, g_2 fetchNotificationAction) {
        return super.f(download, fetchNotificationAction);
    }

    @Override
    public BroadcastReceiver g() {
        // A new receiver per call, but the debounce time lives in this provider, so all receivers
        // share it.
        return new DownloadActionReceiver(this);
    }
}

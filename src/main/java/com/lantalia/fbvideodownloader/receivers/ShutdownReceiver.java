package com.lantalia.fbvideodownloader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import downloader.engine.api.DownloadManager2;

/**
 * On shutdown or reboot the running downloads are paused, so that their records stay resumable
 * and the service resumes the group when it is restarted.
 */
public class ShutdownReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadManager2.Companion.getInstance().freeze();
    }
}

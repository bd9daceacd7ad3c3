/*
 * Receives Fetch download-notification action broadcasts, sends the mapped ones to DownloadService
 * and leaves the rest to Fetch's default NotificationUtils handling. It shares lastActionTime with
 * the DownloadNotificationProvider that creates it, so actions arriving within 1.5 s of the
 * previous one are dropped. Single-download action types 5 and 1 become service action_type 3 and
 * 1. Group types 7 and 10 become 4 and 5, and the group id is sent as single_download_id.
 */
package com.lantalia.download.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lantalia.fbvideodownloader.services.DownloadService;
import com.tonyodev.fetch2.util.NotificationUtils;

import java.util.ArrayList;
import java.util.List;

class DownloadActionReceiver extends BroadcastReceiver {
    final DownloadNotificationProvider owner;

    DownloadActionReceiver(DownloadNotificationProvider owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        boolean useDefaultHandling = true;
        if (SystemClock.elapsedRealtime() - owner.lastActionTime < 1500) {
            //Ignore actions arriving within 1.5 s of the previous one.
            return;
        }
        
		// The time is stamped before the intent is checked, so even an invalid or unhandled
		// broadcast restarts the 1.5 s window.
		owner.lastActionTime = SystemClock.elapsedRealtime();
        
        if (intent != null && context != null && intent.getAction() != null) {
            try {
                boolean isGroupAction = intent.getBooleanExtra("com.tonyodev.fetch2.extra.GROUP_ACTION", false);
                List<Parcelable> downloadNotifications = intent.getParcelableArrayListExtra("con.tonyodev.fetch2.extra.DOWNLOAD_NOTIFICATIONS");
                // A null list becomes empty, so the group check below treats it as having no
                // notifications.
                if (downloadNotifications == null) {
                    downloadNotifications = new ArrayList<>();
                }
                int actionType = intent.getIntExtra("com.tonyodev.fetch2.extra.ACTION_TYPE", -1);

                final Intent serviceActionContainer = new Intent(context.getApplicationContext(), DownloadService.class);
                if (!isGroupAction) {
                    int downloadId = intent.getIntExtra("com.tonyodev.fetch2.extra.DOWNLOAD_ID", -1);
                    // Both ids are needed. Any other action type adds no action_type extra and
                    // falls through to default handling.
                    if (downloadId != -1 && actionType != -1) {
                        serviceActionContainer.putExtra("single_download_id", downloadId);
                        switch (actionType) {
                            case 5: {
                                serviceActionContainer.putExtra("action_type", 3);
                                break;
                            }
                            case 1: {
                                serviceActionContainer.putExtra("action_type", 1);
                                break;
                            }
                        }
                    }
                } else {
                    int groupId = intent.getIntExtra("com.tonyodev.fetch2.extra.NOTIFICATION_GROUP_ID", -1);
                    // A group action also needs at least one download notification in the
                    // broadcast.
                    if (groupId != -1 && !downloadNotifications.isEmpty()) {
                        serviceActionContainer.putExtra("single_download_id", groupId);
                        switch (actionType) {
                            case 7: {
                                serviceActionContainer.putExtra("action_type", 4);
                                break;
                            }
                            case 10: {
                                serviceActionContainer.putExtra("action_type", 5);
                                break;
                            }
                        }
                    }
                }
                // Only a mapped action adds action_type. An unmapped type, a missing id or an
                // exception before this point leaves useDefaultHandling true, so the Fetch handler
                // runs.
                if (serviceActionContainer.hasExtra("action_type")) {
                    androidx.core.content.ContextCompat.startForegroundService(context, serviceActionContainer);
                    useDefaultHandling = false;
				}
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);

            }
            // Actions not handled by DownloadService go to the default notification handling
            if (useDefaultHandling) {
                NotificationUtils.onDownloadNotificationActionTriggered(context, intent, owner);
            }
        } else {
        FirebaseCrashlytics.getInstance().recordException(new Exception("Failed to complete onReceive"));
        }
    }
}

// Stands in for the download library: the default handling of a download notification's action.
package com.tonyodev.fetch2.util;

import android.content.Context;
import android.content.Intent;

import com.tonyodev.fetch2.DefaultFetchNotificationManager;
import com.tonyodev.fetch2.DownloadNotification;

import downloader.engine.api.DownloadItem;
import downloader.engine.api.DownloadManager2;

import java.util.ArrayList;
import java.util.List;

public class NotificationUtils {
    public static void onDownloadNotificationActionTriggered(Context context, Intent intent, DefaultFetchNotificationManager notifications) {
        // The namespace passed here is always null; in the Fetch library, this handler reads the
        // namespace from the intent's extras and asks for the Fetch instance of that namespace.
        DownloadManager2 engine = notifications.getFetchInstanceForNamespace(null);
        int number = intent.getIntExtra(DefaultFetchNotificationManager.ACTION_TYPE, -1);
        boolean group = intent.getBooleanExtra(DefaultFetchNotificationManager.GROUP_ACTION, false);
        int id = intent.getIntExtra(DefaultFetchNotificationManager.DOWNLOAD_ID, -1);
        int groupId = intent.getIntExtra(DefaultFetchNotificationManager.NOTIFICATION_GROUP_ID, -1);
        for (DownloadNotification.ActionType action : DownloadNotification.ActionType.values()) {
            if (action.number != number || action.group != group) continue;
            switch (action) {
                case PAUSE:
                    engine.pause(id);
                    break;
                case RESUME:
                    engine.resume(id, d -> { }, err -> { });
                    break;
                case CANCEL:
                    engine.cancel(id);
                    break;
                case RETRY:
                    engine.retry(id, d -> { }, err -> { });
                    break;
                case PAUSE_ALL:
                    engine.getDownloadsInGroup(groupId, list -> list.forEach(d -> engine.pause(d.getId())));
                    break;
                case RESUME_ALL:
                    engine.resumeGroup(groupId, list -> { }, err -> { });
                    break;
                case RETRY_ALL:
                    engine.getDownloadsInGroup(groupId, list -> engine.retry(ids(list), l -> { }, err -> { }));
                    break;
            }
        }
    }

    private static List<Integer> ids(List<DownloadItem> downloads) {
        List<Integer> ids = new ArrayList<>();
        for (DownloadItem d : downloads) ids.add(d.getId());
        return ids;
    }
}

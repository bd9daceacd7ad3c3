// Stands in for the download library: the default handling of a download notification's action.
package i.h.a.q0;

import android.content.Context;
import android.content.Intent;

import downloader.engine.api.DownloadItem;
import downloader.engine.api.DownloadManager2;

import i.h.a.e;
import i.h.a.g_2;

import java.util.ArrayList;
import java.util.List;

public class f {
    public static void a(Context context, Intent intent, e notifications) {
        DownloadManager2 engine = notifications.a(null);
        int number = intent.getIntExtra(e.ACTION_TYPE, -1);
        boolean group = intent.getBooleanExtra(e.GROUP_ACTION, false);
        int id = intent.getIntExtra(e.DOWNLOAD_ID, -1);
        int groupId = intent.getIntExtra(e.NOTIFICATION_GROUP_ID, -1);
        for (g_2 action : g_2.values()) {
            if (action.number != number || action.group != group) continue;
            switch (action) {
                case PAUSE:
                    engine.Q(id);
                    break;
                case RESUME:
                    engine.N(id, d -> { }, err -> { });
                    break;
                case CANCEL:
                    engine.cancel(id);
                    break;
                case RETRY:
                    engine.P(id, d -> { }, err -> { });
                    break;
                case PAUSE_ALL:
                    engine.getDownloadsInGroup(groupId, list -> list.forEach(d -> engine.Q(d.getId())));
                    break;
                case RESUME_ALL:
                    engine.W(groupId, list -> { }, err -> { });
                    break;
                case RETRY_ALL:
                    engine.getDownloadsInGroup(groupId, list -> engine.V(ids(list), l -> { }, err -> { }));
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

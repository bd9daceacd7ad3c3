// Stands in for the download library: one download's record (listeners get copies).
package downloader.engine.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadItem implements Cloneable {
    public int id, group, priority, retries = -1;
    public String url, file;
    public DownloadStatus status = DownloadStatus.ADDED;
    /** Bytes written; total is -1 while the size is unknown. */
    public long downloaded, total = -1, created;
    public Map<String, String> headers = new LinkedHashMap<>();
    /** Bytes done in each byte range of a parallel download, or null. */
    public long[] slices;

    public int getId() {
        return id;
    }

    public String getFilePath() {
        return file;
    }

    public DownloadStatus getStatus() {
        return status;
    }

    public long getCreatedTime() {
        return created;
    }

    /** Progress in percent, -1 while the size is unknown. */
    public synchronized int getProgress() {
        if (status == DownloadStatus.COMPLETED) return 100;
        return total > 0 ? (int) (downloaded * 100 / total) : -1;
    }

    public synchronized DownloadItem copy() {
        try {
            DownloadItem c = (DownloadItem) super.clone();
            c.headers = new LinkedHashMap<>(headers);
            if (slices != null) c.slices = slices.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "DownloadItem(id=" + id + ", file=" + file + ", status=" + status + ", progress=" + getProgress() + ")";
    }
}

// Stands in for the download library: the engine's calls (FetchImpl does the work) and its default instance.
package downloader.engine.api;

import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.fetch.FetchImpl;

import java.util.List;
import java.util.Set;

public interface DownloadManager2 {
    void addListener(DownloadCallback listener);

    void removeListener(DownloadCallback listener);

    /** The listeners. */
    Set<DownloadCallback> getListenerSet();

    void getDownloadsInGroup(int group, Func<List<DownloadItem>> cb);

    /** Forgets the download and keeps its file. */
    void remove(int id);

    /** Deletes the download and its file. */
    void delete(int id);

    /** Pauses. */
    void pause(int id);

    void cancel(int id);

    /** Resumes a paused download. */
    void resume(int id, Func<DownloadItem> ok, Func<ErrorCode> err);

    /** Retries a failed or cancelled download. */
    void retry(int id, Func<DownloadItem> ok, Func<ErrorCode> err);

    /** Retries those of the downloads that failed or were cancelled. */
    void retry(List<Integer> ids, Func<List<DownloadItem>> ok, Func<ErrorCode> err);

    /** Resumes the paused downloads of a group. */
    void resumeGroup(int group, Func<List<DownloadItem>> ok, Func<ErrorCode> err);

    /** Whether a download is still queued or running (or only added, with includeAdded). */
    void hasActiveDownloads(boolean includeAdded, Func<Boolean> cb);

    /** Enqueues. */
    void enqueue(Request request, Func<Request> ok, Func<ErrorCode> err);

    /** Renames a completed download's file. */
    void renameCompletedDownloadFile(int id, String newPath, Func<DownloadItem> ok, Func<ErrorCode> err);

    /** Pauses what is queued or running. */
    void freeze();

    final class Companion {
        private static FetchConfiguration config;
        private static DownloadManager2 instance;

        private Companion() {
        }

        /** The default instance, built from the default configuration. */
        public static synchronized DownloadManager2 getInstance() {
            if (instance == null) {
                if (config == null) throw new IllegalStateException("No default download configuration");
                instance = new FetchImpl(config);
            }
            return instance;
        }

        /** The default configuration, or null. */
        public static synchronized FetchConfiguration getDefaultFetchConfiguration() {
            return config;
        }

        /** Sets the default configuration; a new one gets a new default instance. */
        public static synchronized void setDefaultInstanceConfiguration(FetchConfiguration configuration) {
            if (configuration != config) instance = null;
            config = configuration;
        }
    }
}

// Stands in for the download library: what a listener hears about downloads (always on the main thread).
package downloader.engine.api;

public interface DownloadCallback {
    void onAdded(DownloadItem download);

    void onQueued(DownloadItem download, boolean waitingForNetwork);

    void onProgress(DownloadItem download, long etaMillis, long bytesPerSecond);

    void onPaused(DownloadItem download);

    void onResumed(DownloadItem download);

    void onCompleted(DownloadItem download);

    void onError(DownloadItem download, ErrorCode error, Throwable cause);

    void onCancelled(DownloadItem download);

    void onRemoved(DownloadItem download);

    void onDeleted(DownloadItem download);
}

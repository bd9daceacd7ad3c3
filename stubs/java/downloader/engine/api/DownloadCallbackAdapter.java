// Stands in for the download library: a listener that ignores every event, to override in part.
package downloader.engine.api;

public class DownloadCallbackAdapter implements DownloadCallback {
    @Override
    public void onAdded(DownloadItem download) {
    }

    @Override
    public void onQueued(DownloadItem download, boolean waitingForNetwork) {
    }

    @Override
    public void onProgress(DownloadItem download, long etaMillis, long bytesPerSecond) {
    }

    @Override
    public void onPaused(DownloadItem download) {
    }

    @Override
    public void onResumed(DownloadItem download) {
    }

    @Override
    public void onCompleted(DownloadItem download) {
    }

    @Override
    public void onError(DownloadItem download, ErrorCode error, Throwable cause) {
    }

    @Override
    public void onCancelled(DownloadItem download) {
    }

    @Override
    public void onRemoved(DownloadItem download) {
    }

    @Override
    public void onDeleted(DownloadItem download) {
    }
}

// Stands in for the download library: the states of a download.
package downloader.engine.api;

public enum DownloadStatus {
    ADDED, QUEUED, DOWNLOADING, PAUSED, COMPLETED, CANCELLED, FAILED, REMOVED, DELETED
}

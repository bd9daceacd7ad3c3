package com.lantalia.callbacks;

/**
 * Actions on a download, each keyed by the integer download id.
 */
public interface DownloadCallback{
    void onDelete(int downloadId);
    void onPause(int downloadId);
    void onResume(int downloadId);
    void onRename(int downloadId, String newPath, String oldPath);
    void onRetry(int downloadId);
}

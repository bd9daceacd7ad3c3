package com.lantalia.callbacks;

/**
 * Download lifecycle events, each keyed by the integer download id.
 */
public interface DownloadCallback{
    void onStart(int downloadId);
    void onPause(int downloadId);
    void onResume(int downloadId);
    void onError(int downloadId, String taskName, String errorMessage);
    void onFinish(int downloadId);
}

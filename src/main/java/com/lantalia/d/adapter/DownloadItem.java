/*
 * Pairs an engine download with its row id, plus speed and remaining-time figures. Identity rests
 * on downloadId alone, so equals and hashCode treat two entries with the same id as one, whatever
 * their other fields hold.
 */
package com.lantalia.d.adapter;

/**
 * defines a pojo pairing up a download with its download item id
 */
public class DownloadItem {
    public int downloadId;
    public downloader.engine.api.DownloadItem download;
    long etaMillis;
    long bytesPerSecond = 0;

    @Override
    public boolean equals(Object obj) {
        return obj == this
                || obj instanceof DownloadItem
                && ((DownloadItem) obj).downloadId == downloadId;
    }

    @Override
    public int hashCode() {
        return downloadId;
    }

    @Override
    public String toString() {
        if (download == null) {
            return "";
        }
        return download.toString();
    }
}

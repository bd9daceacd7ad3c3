/*
 * OkHttp-based Fetch downloader that always chooses parallel downloading and splits each file into
 * 20 slices read with an 8192-byte buffer. execute only delegates to OkHttpDownloader.
 */
package com.lantalia.download.support;

import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2core.InterruptMonitor;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import java.io.IOException;
import java.util.Set;

import okhttp3.OkHttpClient;

public class ParallelFetchConfig extends OkHttpDownloader {
    /**
     * Creates a downloader that always downloads in parallel.
     *
     * @param okHttpClient client used to get remote details about downloads.
     * @param downloaderType default downloader type
     */
    public ParallelFetchConfig(OkHttpClient okHttpClient, Downloader.FileDownloaderType downloaderType) {
        super(okHttpClient, downloaderType);
    }

    @Override
    public Downloader.FileDownloaderType getRequestFileDownloaderType(Downloader.ServerRequest request, Set<? extends Downloader.FileDownloaderType> supportedTypes) {
        // Returned whatever the request or supportedTypes contain, so the type passed to the
        // constructor does not change this choice.
        return Downloader.FileDownloaderType.PARALLEL;
    }

    @Override
    public Integer getFileSlicingCount(Downloader.ServerRequest request, long bytesSoFar) {
        // Fixed whatever the file size or bytesSoFar, so a 100 MB file is split into 20 slices of
        // about 5 MB each.
        return 20;
    }

    @Override
    public Downloader.Response execute(Downloader.ServerRequest request, InterruptMonitor interruptMonitor) throws IOException {
        return super.execute(request, interruptMonitor);
    }

    @Override
    public int getRequestBufferSize(Downloader.ServerRequest request) {
        return 8192;
    }
}

// Stands in for the download library: the HTTP downloader, on an OkHttp client.
package com.tonyodev.fetch2okhttp;

import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2core.InterruptMonitor;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpDownloader {
    protected final OkHttpClient client;
    private final Downloader.FileDownloaderType type;

    public OkHttpDownloader(OkHttpClient client, Downloader.FileDownloaderType type) {
        this.client = client;
        this.type = type;
    }

    /** The way to fetch the request's file, out of those offered. */
    public Downloader.FileDownloaderType getRequestFileDownloaderType(Downloader.ServerRequest request, Set<? extends Downloader.FileDownloaderType> types) {
        return types.contains(type) ? type : Downloader.FileDownloaderType.SEQUENTIAL;
    }

    /** How many byte ranges to fetch at once. */
    public Integer getFileSlicingCount(Downloader.ServerRequest request, long bytesSoFar) {
        return 4;
    }

    /** Runs the request. */
    public Downloader.Response execute(Downloader.ServerRequest request, InterruptMonitor stop) throws IOException {
        Request.Builder builder = new Request.Builder().url(request.url);
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        if (request.start >= 0) {
            builder.header("Range", "bytes=" + request.start + "-" + (request.end >= 0 ? request.end : ""));
        }
        Response response = client.newCall(builder.build()).execute();
        return new Downloader.Response(response.code(), response.body().contentLength(), response.body().byteStream());
    }

    /** The size of the read buffer. */
    public int getRequestBufferSize(Downloader.ServerRequest request) {
        return 8192;
    }
}

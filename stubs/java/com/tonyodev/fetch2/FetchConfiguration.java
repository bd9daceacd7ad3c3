// Stands in for the download library: the engine's configuration, and its builder.
package com.tonyodev.fetch2;

import android.content.Context;

import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import okhttp3.OkHttpClient;

public class FetchConfiguration {
    public Context context;
    public String namespace = "default";
    public int retries, concurrent = 1;
    public long progressInterval = 2000;
    public DefaultFetchNotificationManager notifications;
    public OkHttpDownloader downloader;

    public static class Builder {
        private final FetchConfiguration config = new FetchConfiguration();

        public Builder(Context context) {
            config.context = context.getApplicationContext();
        }

        /** This engine writes no log. */
        public Builder enableLogging(boolean enabled) {
            return this;
        }

        /** This engine does not watch the network. */
        public Builder enableRetryOnNetworkGain(boolean enabled) {
            return this;
        }

        /** Automatic retries of a request that sets none. */
        public Builder setAutoRetryMaxAttempts(int retries) {
            config.retries = retries;
            return this;
        }

        /** How many download at once. */
        public Builder setDownloadConcurrentLimit(int concurrent) {
            config.concurrent = Math.max(1, concurrent);
            return this;
        }

        /** Least time between two progress reports of a download. */
        public Builder setProgressReportingInterval(long millis) {
            config.progressInterval = millis;
            return this;
        }

        /** Any network will do (ALL is the only type). */
        public Builder setGlobalNetworkType(NetworkType networkType) {
            return this;
        }

        public Builder setNotificationManager(DefaultFetchNotificationManager notifications) {
            config.notifications = notifications;
            return this;
        }

        /** Names the engine's database. */
        public Builder setNamespace(String namespace) {
            config.namespace = namespace;
            return this;
        }

        public Builder setHttpDownloader(OkHttpDownloader downloader) {
            config.downloader = downloader;
            return this;
        }

        public FetchConfiguration build() {
            if (config.downloader == null) {
                config.downloader = new OkHttpDownloader(new OkHttpClient(), Downloader.FileDownloaderType.SEQUENTIAL);
            }
            return config;
        }
    }
}

// Stands in for the download library: builds the engine's configuration.
package i.h.a;

import android.content.Context;

import okhttp3.OkHttpClient;

public class p {
    private final q config = new q();

    public p(Context context) {
        config.context = context.getApplicationContext();
    }

    /** A switch this engine has no use for. */
    public p b(boolean enabled) {
        return this;
    }

    /** A switch this engine has no use for. */
    public p c(boolean enabled) {
        return this;
    }

    /** Automatic retries of a request that sets none. */
    public p e(int retries) {
        config.retries = retries;
        return this;
    }

    /** How many download at once. */
    public p d(int concurrent) {
        config.concurrent = Math.max(1, concurrent);
        return this;
    }

    /** Least time between two progress reports of a download. */
    public p j(long millis) {
        config.progressInterval = millis;
        return this;
    }

    /** Any network will do (ALL is the only type). */
    public p f(b0 networkType) {
        return this;
    }

    public p i(e notifications) {
        config.notifications = notifications;
        return this;
    }

    /** Names the engine's database. */
    public p h(String namespace) {
        config.namespace = namespace;
        return this;
    }

    public p g(i.h.c.a downloader) {
        config.downloader = downloader;
        return this;
    }

    public q a() {
        if (config.downloader == null) config.downloader = new i.h.c.a(new OkHttpClient(), i.h.b.f.SEQUENTIAL);
        return config;
    }
}

package com.lantalia.downloads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lantalia.Screens;
import com.lantalia.fbvideodownloader.activities.MainActivity;
import com.lantalia.fbvideodownloader.services.DownloadService;

import downloader.engine.api.DownloadItem;
import downloader.engine.api.DownloadManager2;
import downloader.engine.api.DownloadStatus;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okio.Buffer;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the download tests share: the app, a local server, the main screen, the service, bounded waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class DownloadsTestBase {

    final Application app = RuntimeEnvironment.getApplication();
    MockWebServer server;

    @After
    public void resetEngine() throws Exception {
        DownloadManager2.Companion.setDefaultInstanceConfiguration(null);
        if (server != null) server.shutdown();
    }

    /** A plain http server on 127.0.0.1 answering with these responses in turn (the engine does not rewrite links). */
    String serve(MockResponse... responses) throws Exception {
        server = new MockWebServer();
        for (MockResponse response : responses) server.enqueue(response);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server.url("/video.mp4").toString();
    }

    /** A server that answers after a second and sends a large body slowly, so that a download stays running. */
    String serveSlowly() throws Exception {
        String url = serve();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setHeadersDelay(1, TimeUnit.SECONDS).setBody(new Buffer().write(new byte[1 << 20]))
                        .throttleBody(8192, 100, TimeUnit.MILLISECONDS);
            }
        });
        return url;
    }

    MainActivity startMain(Intent intent) {
        return Screens.startMain(intent);
    }

    /** Runs the next intent the app started for DownloadService, as the system would. */
    DownloadService runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
    }

    static void await(BooleanSupplier condition) {
        try {
            Screens.waitFor(condition);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The engine's downloads of the app's group, as it reports them. */
    static List<DownloadItem> downloads() {
        AtomicReference<List<DownloadItem>> found = new AtomicReference<>();
        DownloadManager2.Companion.getInstance().getDownloadsInGroup(423432, found::set);
        await(() -> found.get() != null);
        return found.get();
    }

    /** Waits for the only download to reach the status, and returns it. */
    static DownloadItem awaitOnly(DownloadStatus status) {
        AtomicReference<DownloadItem> found = new AtomicReference<>();
        await(() -> {
            List<DownloadItem> all = downloads();
            found.set(all.size() == 1 ? all.get(0) : null);
            return found.get() != null && found.get().getStatus() == status;
        });
        return found.get();
    }
}

// Stands in for the download library: the engine (records in SQLite, work on background threads, news on the main looper).
package com.tonyodev.fetch2.fetch;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2.CompletedDownload;
import com.tonyodev.fetch2.DownloadNotification;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.database.FetchDatabaseManager;
import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2core.InterruptMonitor;

import downloader.engine.api.DownloadCallback;
import downloader.engine.api.DownloadItem;
import downloader.engine.api.DownloadManager2;
import downloader.engine.api.DownloadStatus;
import downloader.engine.api.ErrorCode;
import downloader.engine.api.Func;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import static downloader.engine.api.DownloadStatus.*;

public class FetchImpl implements DownloadManager2 {
    private final FetchConfiguration config;
    /** The database manager (AppUtils.getFetchDatabase reads this field by its name). */
    private final FetchDatabaseManager m;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Every record change and database call runs here, one after another. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(FetchImpl::daemon);
    private final ExecutorService transfers = Executors.newCachedThreadPool(FetchImpl::daemon);
    private final Set<DownloadCallback> listeners = new CopyOnWriteArraySet<>();
    /** The transfers running, by download id (worker thread only). */
    private final Map<Integer, Job> running = new HashMap<>();

    public FetchImpl(FetchConfiguration config) {
        this.config = config;
        m = new FetchDatabaseManager(config.context, config.namespace);
        // Nothing runs after a restart: what was queued or running waits as paused.
        worker.execute(() -> {
            for (DownloadItem d : m.find("status IN (?, ?)", QUEUED, DOWNLOADING)) {
                d.status = PAUSED;
                m.save(d);
            }
        });
    }

    @Override
    public void addListener(DownloadCallback listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(DownloadCallback listener) {
        listeners.remove(listener);
    }

    @Override
    public Set<DownloadCallback> getListenerSet() {
        return listeners;
    }

    @Override
    public void getDownloadsInGroup(int group, Func<List<DownloadItem>> cb) {
        worker.execute(() -> {
            List<DownloadItem> found = new ArrayList<>();
            for (DownloadItem d : m.find("grp = ?", group)) {
                Job job = running.get(d.id);
                found.add(job != null ? job.item.copy() : d);
            }
            post(cb, found);
        });
    }

    @Override
    public void remove(int id) {
        worker.execute(() -> drop(id, false));
    }

    @Override
    public void delete(int id) {
        worker.execute(() -> drop(id, true));
    }

    @Override
    public void pause(int id) {
        worker.execute(() -> {
            pause(load(id));
            startQueued();
        });
    }

    @Override
    public void cancel(int id) {
        worker.execute(() -> {
            DownloadItem d = load(id);
            if (d == null || d.status == COMPLETED || d.status == CANCELLED) return;
            stop(id);
            change(d, CANCELLED, DownloadCallback::onCancelled);
            startQueued();
        });
    }

    @Override
    public void resume(int id, Func<DownloadItem> ok, Func<ErrorCode> err) {
        worker.execute(() -> post(resume(id, EnumSet.of(PAUSED, ADDED)), ok, err));
    }

    @Override
    public void retry(int id, Func<DownloadItem> ok, Func<ErrorCode> err) {
        worker.execute(() -> post(resume(id, EnumSet.of(FAILED, CANCELLED)), ok, err));
    }

    @Override
    public void retry(List<Integer> ids, Func<List<DownloadItem>> ok, Func<ErrorCode> err) {
        worker.execute(() -> {
            List<DownloadItem> found = new ArrayList<>();
            for (int id : ids) {
                DownloadItem d = resume(id, EnumSet.of(FAILED, CANCELLED));
                if (d != null) found.add(d);
            }
            post(ok, found);
        });
    }

    @Override
    public void resumeGroup(int group, Func<List<DownloadItem>> ok, Func<ErrorCode> err) {
        worker.execute(() -> {
            List<DownloadItem> resumed = new ArrayList<>();
            for (DownloadItem d : m.find("grp = ? AND status IN (?, ?)", group, PAUSED, ADDED)) {
                resumed.add(resume(d.id, EnumSet.of(PAUSED, ADDED)));
            }
            post(ok, resumed);
        });
    }

    @Override
    public void hasActiveDownloads(boolean includeAdded, Func<Boolean> cb) {
        worker.execute(() -> post(cb, !m.find("status IN (?, ?, ?)", QUEUED, DOWNLOADING,
                includeAdded ? ADDED : QUEUED).isEmpty()));
    }

    @Override
    public void enqueue(Request request, Func<Request> ok, Func<ErrorCode> err) {
        worker.execute(() -> {
            try {
                DownloadItem d = m.getByFile(request.file);
                if (d != null && d.status == COMPLETED && new File(d.file).exists()) {
                    post(ok, request);
                    return;
                }
                if (d == null) {
                    d = new DownloadItem();
                    d.created = System.currentTimeMillis();
                } else {
                    stop(d.id);
                    if (!request.url.equals(d.url) || !new File(d.file).exists()) {
                        d.downloaded = 0;
                        d.total = -1;
                        d.slices = null;
                    }
                }
                d.url = request.url;
                d.file = request.file;
                d.group = request.group;
                d.priority = request.priority.ordinal();
                d.retries = request.retries;
                d.headers = new LinkedHashMap<>(request.headers);
                change(d, ADDED, DownloadCallback::onAdded);
                change(d, QUEUED, (l, x) -> l.onQueued(x, false));
                startQueued();
                post(ok, request);
            } catch (RuntimeException e) {
                post(err, new ErrorCode(e));
            }
        });
    }

    @Override
    public void renameCompletedDownloadFile(int id, String newPath, Func<DownloadItem> ok, Func<ErrorCode> err) {
        worker.execute(() -> {
            DownloadItem d = load(id);
            File target = new File(newPath);
            if (d == null || d.status != COMPLETED || target.exists() || !new File(d.file).renameTo(target)) {
                post(err, new ErrorCode(new IOException("Cannot rename download " + id + " to " + newPath)));
                return;
            }
            d.file = newPath;
            m.save(d);
            post(ok, d.copy());
        });
    }

    @Override
    public void freeze() {
        worker.execute(() -> {
            for (DownloadItem d : m.find("status IN (?, ?)", QUEUED, DOWNLOADING)) pause(load(d.id));
        });
    }

    /** Adds files already downloaded as completed downloads (those with no record yet). */
    public void addCompletedDownloads(List<CompletedDownload> completed, boolean alert, Func<List<DownloadItem>> ok, Func<ErrorCode> err) {
        worker.execute(() -> {
            List<DownloadItem> added = new ArrayList<>();
            for (CompletedDownload file : completed) {
                if (m.getByFile(file.file) != null) continue;
                DownloadItem d = new DownloadItem();
                d.url = Uri.fromFile(new File(file.file)).toString();
                d.file = file.file;
                d.group = file.group;
                d.created = System.currentTimeMillis();
                d.status = COMPLETED;
                d.downloaded = d.total = new File(file.file).length();
                m.save(d);
                DownloadItem copy = d.copy();
                if (alert) main.post(() -> listeners.forEach(l -> l.onAdded(copy)));
                added.add(copy);
            }
            post(ok, added);
        });
    }

    // ---- worker thread ----

    /** The running transfer's record, else the saved one, or null. */
    private DownloadItem load(int id) {
        Job job = running.get(id);
        return job != null ? job.item : m.get(id);
    }

    private DownloadItem resume(int id, Set<DownloadStatus> from) {
        DownloadItem d = load(id);
        if (d != null && from.contains(d.status)) {
            change(d, QUEUED, d.status == PAUSED ? DownloadCallback::onResumed : (l, x) -> l.onQueued(x, false));
            startQueued();
        }
        return d == null ? null : d.copy();
    }

    private void pause(DownloadItem d) {
        if (d == null || !EnumSet.of(ADDED, QUEUED, DOWNLOADING).contains(d.status)) return;
        stop(d.id);
        change(d, PAUSED, DownloadCallback::onPaused);
    }

    private void drop(int id, boolean deleteFile) {
        DownloadItem d = load(id);
        if (d == null) return;
        Job job = stop(id);
        if (job != null) job.deleteFile = deleteFile;
        m.delete(id);
        if (deleteFile) new File(d.file).delete();
        d.status = deleteFile ? DELETED : REMOVED;
        report(d, deleteFile ? DownloadCallback::onDeleted : DownloadCallback::onRemoved);
        startQueued();
    }

    private void change(DownloadItem d, DownloadStatus status, Event event) {
        synchronized (d) {
            d.status = status;
        }
        m.save(d);
        report(d, event);
    }

    private Job stop(int id) {
        Job job = running.remove(id);
        if (job != null) job.stopped = true;
        return job;
    }

    private void startQueued() {
        if (running.size() >= config.concurrent) return;
        for (DownloadItem d : m.find("status = ?", QUEUED)) {
            if (running.size() >= config.concurrent) return;
            Job job = new Job(d);
            running.put(d.id, job);
            change(d, DOWNLOADING, (l, x) -> l.onProgress(x, -1, 0));
            transfers.execute(() -> transfer(job));
        }
    }

    private void finished(Job job, Exception error) {
        DownloadItem d = job.item;
        if (job.deleteFile) new File(d.file).delete();
        if (running.get(d.id) != job) {
            // Paused, cancelled, removed or deleted meanwhile: only how far it got is kept.
            if (!running.containsKey(d.id)) m.saveProgress(d);
            return;
        }
        running.remove(d.id);
        if (error == null) {
            synchronized (d) {
                d.total = d.downloaded;
                d.slices = null;
            }
            change(d, COMPLETED, DownloadCallback::onCompleted);
        } else {
            ErrorCode code = new ErrorCode(error);
            change(d, FAILED, (l, x) -> l.onError(x, code, error));
        }
        startQueued();
    }

    // ---- transfer threads ----

    private void transfer(Job job) {
        int retries = job.item.retries >= 0 ? job.item.retries : config.retries;
        Exception error = null;
        for (int attempt = 0; !job.stopped; attempt++) {
            try {
                download(job);
                error = null;
                break;
            } catch (Exception e) {
                error = e;
                if (e instanceof HttpError || attempt >= retries) break;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        Exception result = error;
        worker.execute(() -> finished(job, result));
    }

    private void download(Job job) throws IOException {
        DownloadItem d = job.item;
        File parent = new File(d.file).getParentFile();
        if (parent != null) parent.mkdirs();
        if (d.slices == null) {
            Downloader.ServerRequest request = request(d, d.downloaded, -1);
            Downloader.Response response = config.downloader.execute(request, job);
            try (InputStream in = response.stream) {
                if (response.code == 416 && d.downloaded > 0 && d.downloaded == d.total) return; // all was there
                check(response, 200, 206);
                boolean ranges = response.code == 206;
                if (!ranges || d.downloaded > 0 || response.contentLength <= 0
                        || config.downloader.getRequestFileDownloaderType(request, EnumSet.allOf(Downloader.FileDownloaderType.class)) != Downloader.FileDownloaderType.PARALLEL) {
                    sequential(job, request, response, ranges);
                    return;
                }
                // The server answers byte ranges: split the file into getFileSlicingCount() of them.
                Integer n = config.downloader.getFileSlicingCount(request, 0);
                synchronized (d) {
                    d.total = response.contentLength;
                    d.slices = new long[(int) Math.max(1, Math.min(n == null ? 1 : n, d.total))];
                }
                try (RandomAccessFile out = new RandomAccessFile(d.file, "rw")) {
                    out.setLength(d.total);
                }
            }
        }
        parallel(job);
    }

    /** Writes the answer as one stream, after what is already there when the server sent the rest. */
    private void sequential(Job job, Downloader.ServerRequest request, Downloader.Response response, boolean ranges) throws IOException {
        DownloadItem d = job.item;
        synchronized (d) {
            if (!ranges) d.downloaded = 0;
            d.total = response.contentLength < 0 ? -1 : d.downloaded + response.contentLength;
        }
        try (RandomAccessFile out = new RandomAccessFile(d.file, "rw")) {
            out.seek(d.downloaded);
            copy(job, job, -1, response.stream, out, Long.MAX_VALUE, config.downloader.getRequestBufferSize(request));
            if (job.stopped) return;
            out.setLength(d.downloaded);
        }
        if (d.total >= 0 && d.downloaded != d.total) throw new IOException("Download ended early");
    }

    /** Fetches the unfinished byte ranges at once, each into its place in the file. */
    private void parallel(Job job) throws IOException {
        DownloadItem d = job.item;
        int n = d.slices.length;
        AtomicBoolean failed = new AtomicBoolean();
        InterruptMonitor stop = () -> job.stopped || failed.get();
        List<Future<?>> parts = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int slice = i;
            long start = d.total * i / n + d.slices[i], end = d.total * (i + 1) / n;
            if (start >= end) continue;
            parts.add(transfers.submit(() -> {
                Downloader.ServerRequest request = request(d, start, end - 1);
                Downloader.Response response = config.downloader.execute(request, stop);
                try (InputStream in = response.stream; RandomAccessFile out = new RandomAccessFile(d.file, "rw")) {
                    check(response, 206);
                    out.seek(start);
                    copy(job, stop, slice, in, out, end - start, config.downloader.getRequestBufferSize(request));
                } catch (IOException | RuntimeException e) {
                    failed.set(true);
                    throw e;
                }
                return null;
            }));
        }
        IOException error = null;
        for (Future<?> part : parts) {
            try {
                part.get();
            } catch (ExecutionException e) {
                if (error == null) error = e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
            } catch (InterruptedException e) {
                if (error == null) error = new IOException(e);
            }
        }
        if (error != null) throw error;
        if (!job.stopped && d.downloaded != d.total) throw new IOException("Download ended early");
    }

    private void copy(Job job, InterruptMonitor stop, int slice, InputStream in, RandomAccessFile out, long length, int bufferSize)
            throws IOException {
        DownloadItem d = job.item;
        byte[] buffer = new byte[bufferSize];
        for (int read; length > 0 && !stop.isInterrupted() && (read = in.read(buffer, 0, (int) Math.min(buffer.length, length))) != -1; length -= read) {
            out.write(buffer, 0, read);
            synchronized (d) {
                d.downloaded += read;
                if (slice >= 0) d.slices[slice] += read;
                long now = System.nanoTime() / 1000000;
                // Under the lock of the status, so no progress is told after a pause or a cancel.
                if (d.status != DOWNLOADING || now - job.lastReport < config.progressInterval) continue;
                long bytesPerSecond = (d.downloaded - job.lastBytes) * 1000 / Math.max(1, now - job.lastReport);
                long eta = bytesPerSecond > 0 && d.total > 0 ? (d.total - d.downloaded) * 1000 / bytesPerSecond : -1;
                job.lastReport = now;
                job.lastBytes = d.downloaded;
                DownloadItem snapshot = d.copy();
                worker.execute(() -> {
                    if (running.get(d.id) == job) m.saveProgress(snapshot);
                });
                report(d, (l, x) -> l.onProgress(x, eta, bytesPerSecond));
            }
        }
    }

    private static Downloader.ServerRequest request(DownloadItem d, long start, long end) {
        return new Downloader.ServerRequest(d.url, d.headers, d.file, start, end);
    }

    private static void check(Downloader.Response response, int... accepted) throws IOException {
        for (int code : accepted) if (response.code == code) return;
        throw response.code >= 300 ? new HttpError(response.code) : new IOException("Unexpected HTTP " + response.code);
    }

    // ---- main thread ----

    /** Tells every listener, and the notifications, about a copy of the download as it is now. */
    private void report(DownloadItem d, Event event) {
        DownloadItem copy = d.copy();
        main.post(() -> {
            for (DownloadCallback listener : listeners) event.tell(listener, copy);
            if (config.notifications != null) config.notifications.update(new DownloadNotification(copy));
        });
    }

    private <T> void post(Func<T> cb, T value) {
        if (cb != null) main.post(() -> cb.call(value));
    }

    private void post(DownloadItem d, Func<DownloadItem> ok, Func<ErrorCode> err) {
        if (d != null) post(ok, d);
        else post(err, new ErrorCode(new IllegalArgumentException("No such download")));
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "download-engine");
        t.setDaemon(true);
        return t;
    }

    private interface Event {
        void tell(DownloadCallback listener, DownloadItem download);
    }

    /** A running transfer; its flag tells it to stop. */
    private static final class Job implements InterruptMonitor {
        final DownloadItem item;
        volatile boolean stopped, deleteFile;
        long lastReport = System.nanoTime() / 1000000, lastBytes;

        Job(DownloadItem item) {
            this.item = item;
            lastBytes = item.downloaded;
        }

        @Override
        public boolean isInterrupted() {
            return stopped;
        }
    }

    /** The server refused: not worth retrying. */
    private static final class HttpError extends IOException {
        HttpError(int code) {
            super("HTTP " + code);
        }
    }
}

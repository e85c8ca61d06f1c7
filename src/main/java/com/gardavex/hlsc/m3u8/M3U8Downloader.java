/*
 * Downloads run one at a time on a single worker thread, while a second single thread does
 * deletions, which wait on a job's latch until its worker has let go of the folder. The jobs map
 * holds at most one live Job per url; cancelling sets the job's volatile flag, which the worker
 * checks between buffers and between segments, and a job that never started is cancelled through
 * its Future. All listener events are posted to the main looper in the order they occur.
 * M3U8DownloaderConfig.build must run first, since every folder path is built from its save dir.
 */
package com.gardavex.hlsc.m3u8;

import android.os.Handler;
import android.os.Looper;

import com.gardavex.hlsc.m3u8.bean.M3U8Task;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads HLS playlists one task at a time: each url gets a folder under the save dir holding its
 * segments ("0.ts", "1.ts", ...), its key files and, once every segment is saved, a local playlist
 * pointing at them. Saved files are kept on cancel, so downloading the url again only fetches (and
 * reports) the rest.
 */
public class M3U8Downloader {
    /**
     * Written last, after every segment, so its presence means the download finished.
     */
    private static final String LOCAL_PLAYLIST = "local.m3u8";
    /**
     * Captures the quoted value of an attribute ending in URI=, as on #EXT-X-KEY lines; group 1 is
     * the URI alone.
     */
    private static final Pattern KEY_URI = Pattern.compile("URI=\"([^\"]+)\"");
    /**
     * Created on first getInstance() and kept for the process, so its jobs and threads outlive any
     * caller.
     */
    private static M3U8Downloader instance;

    /**
     * A single thread, so queued jobs wait their turn and two jobs never write the same folder at
     * once.
     */
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();
    /**
     * Deletions have their own thread because they block on a job's latch, and waiting on the
     * download thread itself would never end.
     */
    private final ExecutorService deletions = Executors.newSingleThreadExecutor();
    /**
     * Maps a url to its current job; cancelJob or the end of run() removes the entry.
     */
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    /**
     * Volatile so events posted from the worker use the listener set last; the default instance
     * only logs.
     */
    private volatile OnM3U8DownloadListener listener = new OnM3U8DownloadListener();

    private static class Job {
        /**
         * Each Job has its own task, so a url downloaded again after a cancel reports on a fresh
         * M3U8Task.
         */
        final M3U8Task task;
        /**
         * Counted down once, when the job will touch its folder no more: at the end of run(), or
         * in cancelJob when it never started.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile boolean cancelled;
        /**
         * Set inside the synchronized download(), and cancelJob is synchronized too, so cancelJob
         * never reads it unset.
         */
        Future<?> future;

        Job(String url) {
            task = new M3U8Task(url);
        }
    }

    public static synchronized M3U8Downloader getInstance() {
        if (instance == null) {
            instance = new M3U8Downloader();
        }
        return instance;
    }

    public void setOnM3U8DownloadListener(OnM3U8DownloadListener listener) {
        this.listener = listener;
    }

    /** Queues the url; a url already queued or downloading is left as it is. */
    public synchronized void download(String url) {
        // A job still in the map and not cancelled means the url is queued or running; anything
        // else gets a new job.
        Job running = jobs.get(url);
        if (running != null && !running.cancelled) {
            return;
        }
        Job job = new Job(url);
        jobs.put(url, job);
        // Posted before the job is submitted, so the pending event reaches the main thread ahead
        // of the prepare event from run().
        post(() -> listener.onDownloadPending(job.task));
        // A new job for a url whose old job is still winding down waits behind it on the single
        // thread, and finds the segments that job saved.
        job.future = downloads.submit(() -> run(job));
    }

    /** Stops the url's task, keeping what is saved. */
    public void cancel(String url) {
        // The pause event comes from cancelJob if the job never started, or from run() once the
        // worker stops.
        cancelJob(url);
    }

    /**
     * Iterates over a copy because cancelJob removes entries from the map.
     */
    public synchronized void cancelAll() {
        for (String url : new ArrayList<>(jobs.keySet())) {
            cancelJob(url);
        }
    }

    /** Stops the url's task and deletes its folder once the task has let go of it. */
    public void cancelAndDelete(String url, OnDeleteTaskListener deleteListener) {
        // Null when the url has no job, in which case the deletion starts without waiting.
        Job job = cancelJob(url);
        post(deleteListener::onStart);
        deletions.execute(() -> {
            try {
                if (job != null) {
                    // Waits for the worker to release the folder, so deleting does not race a
                    // segment being written.
                    job.done.await();
                }
                File dir = getTaskDir(url);
                deleteTree(dir);
                // onSuccess also when the folder never existed; onFail when some file survived
                // deleteTree.
                post(dir.exists() ? deleteListener::onFail : deleteListener::onSuccess);
            } catch (Exception e) {
                // This also covers the InterruptedException thrown by await.
                post(() -> deleteListener.onError(e));
            }
        });
    }

    /** Stops every task and deletes every saved item. */
    public void deleteAll() {
        // The snapshot is taken before cancelAll, which empties the map and would leave nothing to
        // wait on.
        List<Job> stopped = new ArrayList<>(jobs.values());
        cancelAll();
        // The save dir is read now, so a later setSaveDir does not change which tree gets deleted.
        File root = new File(M3U8DownloaderConfig.getSaveDir());
        // submit takes a Callable, which may throw the checked InterruptedException from await.
        deletions.submit(() -> {
            for (Job job : stopped) {
                job.done.await();
            }
            deleteTree(root);
            return null;
        });
    }

    /** Whether the url's local playlist is saved, i.e. its download finished. */
    public boolean checkM3U8IsExist(String url) {
        // A partly downloaded url has segments but no local.m3u8, so it reports false.
        return new File(getM3U8Path(url)).exists();
    }

    /** Where the url's local playlist is (or will be) saved. */
    public String getM3U8Path(String url) {
        // The folder is named by the MD5 hex of the url, so the same url always maps to the same
        // folder.
        return new File(getTaskDir(url), LOCAL_PLAYLIST).getPath();
    }

    /**
     * Synchronized with download(), so a job is never seen half-registered or registered twice.
     */
    private synchronized Job cancelJob(String url) {
        Job job = jobs.remove(url);
        if (job != null) {
            job.cancelled = true;
            // cancel(false) does not interrupt; it returns true only for a job that has not
            // started, while a running job stops at its flag and reports the pause from run().
            if (job.future.cancel(false)) {
                // It never started, so nothing else reports the pause.
                job.task.setState(M3U8Task.PAUSE);
                job.done.countDown();
                post(() -> listener.onDownloadPause(job.task));
            }
        }
        return job;
    }

    /**
     * The final state is chosen in order: cancelled beats error, which beats success. A cancel
     * mid-segment that ends in an IOException from the aborted read is still reported as a pause.
     */
    private void run(Job job) {
        M3U8Task task = job.task;
        Exception error = null;
        try {
            task.setState(M3U8Task.PREPARE);
            post(() -> listener.onDownloadPrepare(task));
            fetchAll(job);
        } catch (Exception e) {
            error = e;
        } finally {
            synchronized (this) {
                // The two-argument remove deletes only this job, leaving any newer job registered
                // for the same url.
                jobs.remove(task.getUrl(), job);
            }
            // Counted down before the final event, so a waiting deletion can start while that
            // event is still queued.
            job.done.countDown();
        }
        if (job.cancelled) {
            task.setState(M3U8Task.PAUSE);
            post(() -> listener.onDownloadPause(task));
        } else if (error != null) {
            task.setState(M3U8Task.ERROR);
            Exception cause = error;
            post(() -> listener.onDownloadError(task, cause));
        } else {
            task.setState(M3U8Task.SUCCESS);
            post(() -> listener.onDownloadSuccess(task));
        }
    }

    /**
     * Fetches the playlist and follows at most one variant, then saves the key files. It rewrites
     * every key and segment URI to its local name, downloads the missing segments in order, and
     * writes the local playlist last.
     */
    private void fetchAll(Job job) throws IOException {
        M3U8Task task = job.task;
        String playlistUrl = task.getUrl();
        String text = new String(fetch(job, playlistUrl), StandardCharsets.UTF_8);
        String variant = firstVariant(text);
        if (variant != null) {
            // A relative variant URI is resolved against the master playlist's url; keys and
            // segments are then resolved against the variant's url.
            playlistUrl = new URL(new URL(playlistUrl), variant).toString();
            text = new String(fetch(job, playlistUrl), StandardCharsets.UTF_8);
        }
        File dir = getTaskDir(task.getUrl());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // The local playlist keeps every line, with key and segment URIs renamed to the saved files.
        StringBuilder local = new StringBuilder();
        List<String> segments = new ArrayList<>();
        // Key files are numbered in playlist order: key0.key, key1.key, and so on.
        int keys = 0;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            Matcher key = KEY_URI.matcher(line);
            if (line.startsWith("#EXT-X-KEY") && key.find()) {
                File keyFile = new File(dir, "key" + keys++ + ".key");
                // A key file saved by an earlier run is reused, which keeps a resumed download's
                // key names and files unchanged.
                if (!keyFile.exists()) {
                    save(job, new URL(new URL(playlistUrl), key.group(1)).toString(), keyFile);
                }
                // Only the captured URI is replaced: METHOD=AES-128,URI="k/a.bin",IV=0x1 becomes
                // METHOD=AES-128,URI="key0.key",IV=0x1.
                line = line.substring(0, key.start(1)) + keyFile.getName() + line.substring(key.end(1));
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                // Every non-empty line that is not a tag is a segment; the nth one (from 0)
                // becomes "n.ts", e.g. the third becomes "2.ts".
                segments.add(new URL(new URL(playlistUrl), line).toString());
                line = (segments.size() - 1) + ".ts";
            }
            local.append(line).append('\n');
        }
        task.setState(M3U8Task.DOWNLOADING);
        for (int i = 0; i < segments.size() && !job.cancelled; i++) {
            File file = new File(dir, i + ".ts");
            int total = segments.size();
            int current = i + 1;
            // Progress counts skipped files too: with 10 segments and 4 already saved, it reaches
            // 0.4 silently, and the first fetched segment reports current 5 and progress 0.5.
            task.setProgress((float) current / total);
            if (file.exists()) {
                continue;
            }
            save(job, segments.get(i), file);
            // After a cancel, save() has already deleted the partial file, so nothing is reported
            // for this segment.
            if (job.cancelled) {
                return;
            }
            // Each event gets the task as it is now; the download goes on while events wait.
            M3U8Task now = new M3U8Task(task.getUrl());
            now.setState(M3U8Task.DOWNLOADING);
            now.setProgress(task.getProgress());
            // The size is read here so the posted event carries the value at this moment.
            long size = file.length();
            post(() -> listener.onDownloadItem(now, size, total, current));
            post(() -> listener.onDownloadProgress(now));
        }
        // A cancel that lands after the last segment still leaves no local playlist, so the
        // download does not count as finished.
        if (job.cancelled) {
            return;
        }
        // Writing to a temporary file and renaming it means local.m3u8 only ever appears complete.
        File tmp = new File(dir, LOCAL_PLAYLIST + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(local.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(new File(dir, LOCAL_PLAYLIST))) {
            throw new IOException("cannot save " + LOCAL_PLAYLIST + " in " + dir);
        }
    }

    /** The URI of a master playlist's first variant, or null for a media playlist. */
    private static String firstVariant(String text) {
        boolean streamInf = false;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                streamInf = true;
            } else if (streamInf && !line.isEmpty() && !line.startsWith("#")) {
                return line;
            }
        }
        return null;
    }

    /**
     * Holds the whole body in memory; a cancel during the read returns the bytes read so far.
     */
    private static byte[] fetch(Job job, String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(job, url, out);
        return out.toByteArray();
    }

    /** Saves through a temporary file so that only complete files count as saved. */
    private static void save(Job job, String url, File file) throws IOException {
        // Example: segment "3.ts" is written first as "3.ts.tmp", so a file with the final name
        // always holds a complete download.
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            copy(job, url, out);
        }
        // A cancelled copy may have stopped early, so its file is thrown away, with no error.
        if (job.cancelled) {
            tmp.delete();
        } else if (!tmp.renameTo(file)) {
            throw new IOException("cannot save " + file);
        }
    }

    private static void copy(Job job, String url, OutputStream out) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // 15 s to connect and 30 s for each read before a timeout exception ends the job with an
        // error.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            int code = conn.getResponseCode();
            // Any 2xx passes, e.g. 206; 304 or 404 raise an IOException that run() reports as an
            // error.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage() + ": " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                // The flag is checked before each read of up to 8192 bytes, so a cancel takes
                // effect within one buffer.
                for (int n; !job.cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    private static File getTaskDir(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            // %032x keeps leading zero digits that BigInteger drops, so every folder name is 32
            // hex characters.
            return new File(M3U8DownloaderConfig.getSaveDir(), String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            // MD5 must be present on every Java platform, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Depth-first, so folders are emptied before they are deleted; listFiles is null for a plain
     * or missing file, and failed deletes are left for callers to detect through exists().
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private static void post(Runnable runnable) {
        // Every listener event runs on the main thread, in the order it was posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

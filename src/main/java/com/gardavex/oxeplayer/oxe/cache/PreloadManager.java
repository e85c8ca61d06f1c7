package com.gardavex.oxeplayer.oxe.cache;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fetches the start of videos into the cache proxy's disk cache in the background, one at a
 * time, lowest position first, so that they start playing from the cache.
 */
public class PreloadManager {
    private static final String TAG = "PreloadManager";
    // How much of each video is preloaded
    private static final int PRELOAD_SIZE = 512 * 1024;
    private static PreloadManager instance;
    private final ProxyVideoCacheManager proxy;
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>());
    // Raised by each cancel; tasks added before it stop
    private final AtomicInteger cancels = new AtomicInteger();

    private PreloadManager(Context context) {
        proxy = ProxyVideoCacheManager.getProxy(context);
        executor.allowCoreThreadTimeOut(true);
    }

    public static synchronized PreloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new PreloadManager(context.getApplicationContext());
        }
        return instance;
    }

    public void addPreloadTask(String url, int position) {
        executor.execute(new PreloadTask(url, position));
    }

    public void cancelAllPreloadTask() {
        cancels.incrementAndGet();
    }

    public void removeAllPreloadTask() {
        executor.getQueue().clear();
    }

    /** The proxy's url for the video; other than http(s) urls are not proxied. */
    public String getPlayUrl(String url) {
        return url.startsWith("http") ? proxy.getProxyUrl(url) : url;
    }

    private class PreloadTask implements Runnable, Comparable<PreloadTask> {
        private final String url;
        private final int position;
        private final int cancel = cancels.get();

        PreloadTask(String url, int position) {
            this.url = url;
            this.position = position;
        }

        private boolean cancelled() {
            return cancel != cancels.get();
        }

        @Override
        public void run() {
            if (cancelled()) {
                return;
            }
            byte[] buffer = new byte[8192];
            try (InputStream in = proxy.open(url, Collections.<String, String>emptyMap(), 0)) {
                int done = 0;
                int n;
                while (!cancelled() && done < PRELOAD_SIZE
                        && (n = in.read(buffer, 0, Math.min(buffer.length, PRELOAD_SIZE - done))) >= 0) {
                    done += n;
                }
            } catch (IOException e) {
                Log.w(TAG, "preload of " + url + " stopped", e);
            }
        }

        @Override
        public int compareTo(PreloadTask other) {
            return Integer.compare(position, other.position);
        }
    }
}

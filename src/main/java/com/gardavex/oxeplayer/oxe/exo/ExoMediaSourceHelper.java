package com.gardavex.oxeplayer.oxe.exo;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.Map;

/**
 * Builds the media sources of the Exo player and keeps their disk cache (up to 512 MB, least
 * recently used dropped first) in the app's cache folder.
 */
public final class ExoMediaSourceHelper {
    private static ExoMediaSourceHelper sInstance;

    private final Context mAppContext;
    private SimpleCache mCache;

    private ExoMediaSourceHelper(Context context) {
        mAppContext = context.getApplicationContext();
    }

    public static synchronized ExoMediaSourceHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ExoMediaSourceHelper(context);
        }
        return sInstance;
    }

    /**
     * The media at uri, requested with headers (may be null), read through the cache when isCache.
     */
    public MediaSource getMediaSource(String uri, Map<String, String> headers, boolean isCache) {
        DataSource.Factory factory = new DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers);
        if (isCache) {
            factory = new CacheDataSource.Factory().setCache(getCache()).setUpstreamDataSourceFactory(factory);
        }
        return new ProgressiveMediaSource.Factory(factory).createMediaSource(Uri.parse(uri));
    }

    private synchronized SimpleCache getCache() {
        if (mCache == null) {
            mCache = new SimpleCache(getCacheDir(), new LeastRecentlyUsedCacheEvictor(512L * 1024 * 1024));
        }
        return mCache;
    }

    private File getCacheDir() {
        return new File(mAppContext.getCacheDir(), "exo-video-cache");
    }

    /**
     * Empties the cache; the next cached playback starts a new one.
     */
    public synchronized void clearCache() {
        if (mCache != null) {
            mCache.release();
            mCache = null;
        }
        SimpleCache.delete(getCacheDir(), null);
    }
}

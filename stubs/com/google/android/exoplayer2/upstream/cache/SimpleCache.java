// Stand-in for ExoPlayer's SimpleCache (not served by any registry): one file per cache key in the
// cache folder, named by the key's SHA-1.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.database.DatabaseProvider;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SimpleCache {
    private final File mCacheDir;
    private final CacheEvictor mEvictor;

    public SimpleCache(File cacheDir, CacheEvictor evictor) {
        mCacheDir = cacheDir;
        mEvictor = evictor;
    }

    File getFile(String key) {
        mCacheDir.mkdirs();
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
            return new File(mCacheDir, name.toString());
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    void onFileAdded() {
        mEvictor.onCacheChanged(mCacheDir);
    }

    public void release() {
    }

    /**
     * Deletes the cache folder and everything in it.
     */
    public static void delete(File cacheDir, DatabaseProvider databaseProvider) {
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        cacheDir.delete();
    }
}

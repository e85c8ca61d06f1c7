// Stand-in for ExoPlayer's LeastRecentlyUsedCacheEvictor (not served by any registry): deletes the
// least recently used cached files while the folder holds more than the maximum.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public final class LeastRecentlyUsedCacheEvictor implements CacheEvictor {
    private final long mMaxBytes;

    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
        mMaxBytes = maxBytes;
    }

    @Override
    public void onCacheChanged(File cacheDir) {
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && total > mMaxBytes; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}

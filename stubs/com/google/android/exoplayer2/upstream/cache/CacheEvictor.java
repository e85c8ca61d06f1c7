// Stand-in for ExoPlayer's CacheEvictor (not served by any registry). Its method is the
// stand-in's own: called after a file is added to the cache folder.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public interface CacheEvictor {

    void onCacheChanged(File cacheDir);
}

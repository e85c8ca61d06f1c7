// Stand-in for ExoPlayer's CacheDataSource (not served by any registry): media is read through the
// cache. A uri not cached yet is first copied from the upstream source into the cache; MediaPlayer
// then plays the cached file.
package com.google.android.exoplayer2.upstream.cache;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public final class CacheDataSource implements DataSource {
    private final SimpleCache mCache;
    private final DataSource mUpstream;

    private CacheDataSource(SimpleCache cache, DataSource upstream) {
        mCache = cache;
        mUpstream = upstream;
    }

    @Override
    public Uri resolve(Uri uri) throws IOException {
        File file = mCache.getFile(uri.toString());
        if (file.exists()) {
            file.setLastModified(System.currentTimeMillis());
        } else {
            File part = new File(file.getPath() + ".part");
            // The whole file is copied before playback can start, whereas ExoPlayer's
            // CacheDataSource caches the media piece by piece while it plays.
            try (InputStream in = mUpstream.openStream(uri); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            if (!part.renameTo(file)) {
                throw new IOException("Cannot write the cache file " + file);
            }
            mCache.onFileAdded();
        }
        return Uri.fromFile(file);
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return null;
    }

    @Override
    public InputStream openStream(Uri uri) throws IOException {
        return new FileInputStream(resolve(uri).getPath());
    }

    public static final class Factory implements DataSource.Factory {
        private SimpleCache mCache;
        private DataSource.Factory mUpstreamFactory;

        public Factory setCache(SimpleCache cache) {
            mCache = cache;
            return this;
        }

        public Factory setUpstreamDataSourceFactory(DataSource.Factory upstreamFactory) {
            mUpstreamFactory = upstreamFactory;
            return this;
        }

        @Override
        public DataSource createDataSource() {
            return new CacheDataSource(mCache, mUpstreamFactory.createDataSource());
        }
    }
}

// Stand-in for ExoPlayer's ProgressiveMediaSource (not served by any registry): one media file
// read through a data source.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.Map;

public final class ProgressiveMediaSource implements MediaSource {
    private final Uri mUri;
    private final DataSource mDataSource;

    private ProgressiveMediaSource(Uri uri, DataSource dataSource) {
        mUri = uri;
        mDataSource = dataSource;
    }

    @Override
    public Uri resolve() throws IOException {
        // This stub extracts and parses nothing, unlike ExoPlayer; the data source only names what
        // MediaPlayer opens.
        return mDataSource.resolve(mUri);
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return mDataSource.getRequestHeaders();
    }

    public static final class Factory {
        private final DataSource.Factory mDataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            mDataSourceFactory = dataSourceFactory;
        }

        public ProgressiveMediaSource createMediaSource(Uri uri) {
            return new ProgressiveMediaSource(uri, mDataSourceFactory.createDataSource());
        }
    }
}

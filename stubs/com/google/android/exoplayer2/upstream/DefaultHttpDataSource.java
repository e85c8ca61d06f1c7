// Stand-in for ExoPlayer's DefaultHttpDataSource (not served by any registry): MediaPlayer streams
// the uri itself with the default request properties as headers; openStream reads it through
// java.net.URL (http, https, file; a bare path is a file).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public final class DefaultHttpDataSource implements DataSource {
    private final Map<String, String> mRequestProperties;

    private DefaultHttpDataSource(Map<String, String> requestProperties) {
        mRequestProperties = requestProperties;
    }

    @Override
    public Uri resolve(Uri uri) {
        return uri;
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return mRequestProperties;
    }

    @Override
    public InputStream openStream(Uri uri) throws IOException {
        URL url = uri.getScheme() == null ? new File(uri.toString()).toURI().toURL() : new URL(uri.toString());
        URLConnection connection = url.openConnection();
        if (mRequestProperties != null) {
            for (Map.Entry<String, String> entry : mRequestProperties.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        return connection.getInputStream();
    }

    public static final class Factory implements DataSource.Factory {
        private Map<String, String> mRequestProperties;

        public Factory setDefaultRequestProperties(Map<String, String> requestProperties) {
            mRequestProperties = requestProperties;
            return this;
        }

        @Override
        public DataSource createDataSource() {
            return new DefaultHttpDataSource(mRequestProperties);
        }
    }
}

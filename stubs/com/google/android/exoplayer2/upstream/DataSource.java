// Stand-in for ExoPlayer's DataSource (not served by any registry). Its methods are the
// stand-in's own: where android.media.MediaPlayer reads a uri from, and the uri's bytes.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface DataSource {

    /**
     * The uri MediaPlayer opens for uri; may fetch bytes first (not on the main thread).
     */
    Uri resolve(Uri uri) throws IOException;

    /**
     * The request headers to send with the resolved uri, or null.
     */
    Map<String, String> getRequestHeaders();

    InputStream openStream(Uri uri) throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}

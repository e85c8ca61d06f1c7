// Stand-in for ExoPlayer's MediaSource (not served by any registry). Its two methods are the
// stand-in's own: they tell the stand-in player what android.media.MediaPlayer is to open.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import java.io.IOException;
import java.util.Map;

public interface MediaSource {

    /**
     * The uri MediaPlayer opens; may fetch the media first, so it is called off the main thread.
     */
    Uri resolve() throws IOException;

    /**
     * The request headers MediaPlayer sends for the resolved uri, or null.
     */
    Map<String, String> getRequestHeaders();
}

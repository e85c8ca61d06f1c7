// Stand-in for ExoPlayer's ExoPlaybackException (not served by any registry).
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}

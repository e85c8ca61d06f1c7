/*
 * Defines the engine contract VideoView drives: it makes an engine, sets the listener, calls
 * initPlayer, applies looping, speed, volume and surface, sets the data source and calls
 * prepareAsync. The engine then reports prepare, buffering, completion, errors and video size
 * through PlayerEventListener, and start, pause and seekTo act on the prepared media.
 */
package com.gardavex.oxeplayer.oxe.exo.player;

import android.view.Surface;

import java.util.Map;

/**
 * One playback engine behind a VideoView. The engine reports back through PlayerEventListener on
 * the main thread.
 */
public abstract class AbstractPlayer {
    /**
     * Info codes passed to onInfo; VideoView turns the start code into STATE_BUFFERING and the end
     * code into STATE_BUFFERED.
     */
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;

    /**
     * VideoView sets this to null before it releases the engine.
     */
    protected PlayerEventListener mPlayerEventListener;

    public void setPlayerEventListener(PlayerEventListener listener) {
        mPlayerEventListener = listener;
    }

    public abstract void initPlayer();

    public abstract void setDataSource(String path, Map<String, String> headers);

    public abstract void prepareAsync();

    public abstract void start();

    public abstract void pause();

    public abstract boolean isPlaying();

    public abstract void seekTo(long time);

    public abstract void release();

    public abstract long getCurrentPosition();

    public abstract long getDuration();

    public abstract void setSurface(Surface surface);

    public abstract void setVolume(float leftVolume, float rightVolume);

    public abstract void setLooping(boolean isLooping);

    public abstract void setSpeed(float speed);

    public abstract float getSpeed();

    public interface PlayerEventListener {

        void onPrepared();

        void onError();

        void onCompletion();

        /**
         * Buffering start and end (701, 702); other codes are ignored.
         */
        void onInfo(int what, int extra);

        void onVideoSizeChanged(int width, int height);
    }
}

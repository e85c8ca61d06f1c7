/*
 * Adapts IjkMediaPlayer to AbstractPlayer. initPlayer must run before any other call, because it
 * creates the engine, applies the option triples and registers this object for the engine's
 * callbacks. Every playback method then delegates straight to that engine. Engine callbacks and
 * failures from setDataSource or prepareAsync all go to the event listener inherited from
 * AbstractPlayer.
 */
package com.gardavex.oxeplayer.oxe.ijk;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import com.gardavex.oxeplayer.oxe.exo.player.AbstractPlayer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The player on the ijkplayer engine. The options it is made with ({category, name, String or Long
 * value}) reach the engine before the data source and the prepare.
 */
public class IjkPlayer extends AbstractPlayer implements IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnVideoSizeChangedListener {

    protected IjkMediaPlayer mMediaPlayer;
    private final Context mAppContext;
    /**
     * Each entry is {Integer category, String name, String or Long value}. The list reference is
     * stored as passed, so entries added to it before initPlayer runs still reach the engine.
     */
    private final List<Object[]> mOptions;

    public IjkPlayer(Context context) {
        this(context, Collections.<Object[]>emptyList());
    }

    public IjkPlayer(Context context, List<Object[]> options) {
        mAppContext = context.getApplicationContext();
        mOptions = options;
    }

    @Override
    public void initPlayer() {
        mMediaPlayer = new IjkMediaPlayer();
        // Options are applied in list order, before the data source and prepare, so a name given
        // twice is set twice and the later call is the last one the engine sees.
        for (Object[] option : mOptions) {
            // Any value that is not a String takes the long overload; for example {category,
            // "enable-accurate-seek", 1L} is set as a long.
            if (option[2] instanceof String) {
                mMediaPlayer.setOption((Integer) option[0], (String) option[1], (String) option[2]);
            } else {
                mMediaPlayer.setOption((Integer) option[0], (String) option[1], (Long) option[2]);
            }
        }
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
    }

    @Override
    public void setDataSource(String path, Map<String, String> headers) {
        try {
            // Any exception, such as from an unusable uri or an I/O failure, is reported through
            // onError instead of reaching the caller.
            mMediaPlayer.setDataSource(mAppContext, Uri.parse(path), headers);
        } catch (Exception e) {
            mPlayerEventListener.onError();
        }
    }

    @Override
    public void prepareAsync() {
        try {
            // Only IllegalStateException is caught here, for example when prepare is called in the
            // wrong engine state; it is turned into onError.
            mMediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            mPlayerEventListener.onError();
        }
    }

    @Override
    public void start() {
        mMediaPlayer.start();
    }

    @Override
    public void pause() {
        mMediaPlayer.pause();
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    @Override
    public void seekTo(long time) {
        mMediaPlayer.seekTo(time);
    }

    @Override
    public void release() {
        mMediaPlayer.release();
    }

    @Override
    public long getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public void setSurface(Surface surface) {
        mMediaPlayer.setSurface(surface);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        mMediaPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setLooping(boolean isLooping) {
        mMediaPlayer.setLooping(isLooping);
    }

    @Override
    public void setSpeed(float speed) {
        mMediaPlayer.setSpeed(speed);
    }

    @Override
    public float getSpeed() {
        return mMediaPlayer.getSpeed(1f);
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        mPlayerEventListener.onPrepared();
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        mPlayerEventListener.onCompletion();
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled by this player.
        mPlayerEventListener.onError();
        return true;
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        mPlayerEventListener.onInfo(what, extra);
        return true;
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
        // The sample aspect ratio (sarNum/sarDen) is dropped, so only the pixel width and height
        // are passed on.
        mPlayerEventListener.onVideoSizeChanged(width, height);
    }
}

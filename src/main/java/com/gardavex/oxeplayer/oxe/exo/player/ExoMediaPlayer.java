/*
 * Adapts ExoPlayer to AbstractPlayer: initPlayer builds the engine and registers this object as
 * its playback and video listener, setDataSource gets a MediaSource from ExoMediaSourceHelper, and
 * prepareAsync hands it over and prepares. ExoPlayer's state callbacks are then turned into the
 * prepared, buffering, completion, error and size events VideoView expects, with two flags
 * tracking which event a state means.
 */
package com.gardavex.oxeplayer.oxe.exo.player;

import android.content.Context;
import android.view.Surface;

import com.gardavex.oxeplayer.oxe.exo.ExoMediaSourceHelper;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoListener;

import java.util.Map;

/**
 * The player on the ExoPlayer engine; with the cache on, the media is read through the disk cache
 * of ExoMediaSourceHelper.
 */
public class ExoMediaPlayer extends AbstractPlayer implements Player.EventListener, VideoListener {
    protected SimpleExoPlayer mInternalPlayer;
    private final Context mAppContext;
    private final boolean mCacheEnabled;
    private MediaSource mMediaSource;
    /**
     * True from prepareAsync until the first STATE_READY; while set, every other state is dropped.
     */
    private boolean mIsPreparing;
    /**
     * Set by STATE_BUFFERING after prepare, so only a READY that follows it reports a buffering
     * end.
     */
    private boolean mIsBuffering;

    public ExoMediaPlayer(Context context, boolean cacheEnabled) {
        // Only the application context is kept, so neither the engine nor the source helper gets
        // an Activity context from here.
        mAppContext = context.getApplicationContext();
        mCacheEnabled = cacheEnabled;
    }

    @Override
    public void initPlayer() {
        mInternalPlayer = new SimpleExoPlayer.Builder(mAppContext).build();
        mInternalPlayer.addListener(this);
        mInternalPlayer.addVideoListener(this);
    }

    @Override
    public void setDataSource(String path, Map<String, String> headers) {
        // Only builds the source; nothing loads until prepareAsync passes it to the engine.
        mMediaSource = ExoMediaSourceHelper.getInstance(mAppContext).getMediaSource(path, headers, mCacheEnabled);
    }

    @Override
    public void prepareAsync() {
        mIsPreparing = true;
        mInternalPlayer.setMediaSource(mMediaSource);
        mInternalPlayer.prepare();
    }

    @Override
    public void start() {
        mInternalPlayer.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        mInternalPlayer.setPlayWhenReady(false);
    }

    @Override
    public boolean isPlaying() {
        return mInternalPlayer.isPlaying();
    }

    @Override
    public void seekTo(long time) {
        mInternalPlayer.seekTo(time);
    }

    @Override
    public void release() {
        mInternalPlayer.release();
    }

    @Override
    public long getCurrentPosition() {
        return mInternalPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mInternalPlayer.getDuration();
    }

    @Override
    public void setSurface(Surface surface) {
        mInternalPlayer.setVideoSurface(surface);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // ExoPlayer takes a single volume, so the channels are averaged: left 1 and right 0 give
        // 0.5.
        mInternalPlayer.setVolume((leftVolume + rightVolume) / 2);
    }

    @Override
    public void setLooping(boolean isLooping) {
        mInternalPlayer.setRepeatMode(isLooping ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
    }

    @Override
    public void setSpeed(float speed) {
        // The one-argument constructor leaves pitch at 1, so only the speed changes.
        mInternalPlayer.setPlaybackParameters(new PlaybackParameters(speed));
    }

    @Override
    public float getSpeed() {
        return mInternalPlayer.getPlaybackParameters().speed;
    }

    /**
     * The first ready state ends the prepare; later buffering and ready are buffering start and
     * end.
     */
    @Override
    public void onPlaybackStateChanged(int state) {
        if (mIsPreparing) {
            if (state == Player.STATE_READY) {
                mIsPreparing = false;
                mPlayerEventListener.onPrepared();
            }
            // Buffering during prepare never reaches VideoView, which stays in STATE_PREPARING
            // until onPrepared.
            return;
        }
        // After prepare, BUFFERING sends 701 and the next READY sends 702; a READY with no
        // buffering before it sends nothing.
        if (state == Player.STATE_BUFFERING) {
            mIsBuffering = true;
            mPlayerEventListener.onInfo(MEDIA_INFO_BUFFERING_START, 0);
        } else if (state == Player.STATE_READY && mIsBuffering) {
            mIsBuffering = false;
            mPlayerEventListener.onInfo(MEDIA_INFO_BUFFERING_END, 0);
        } else if (state == Player.STATE_ENDED) {
            // With REPEAT_MODE_ALL the player does not end, so a looping video never completes.
            mPlayerEventListener.onCompletion();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // The exception is not passed on; the listener only learns that an error happened.
        mPlayerEventListener.onError();
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Rotation and pixel aspect ratio are dropped; only the pixel size reaches the listener.
        mPlayerEventListener.onVideoSizeChanged(width, height);
    }
}

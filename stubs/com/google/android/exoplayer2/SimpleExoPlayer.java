// Stand-in for ExoPlayer's SimpleExoPlayer (not served by any registry): plays through
// android.media.MediaPlayer. prepare() resolves the media source on a background thread (a cached
// source may fetch its media first), then opens it in MediaPlayer; the listeners hear the state
// changes, errors and video size on the thread that built the player.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final List<EventListener> mListeners = new CopyOnWriteArrayList<>();
    private final List<VideoListener> mVideoListeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mMediaPlayer;
    private MediaSource mMediaSource;
    private Surface mSurface;
    private float mVolume = 1f;
    private int mRepeatMode = REPEAT_MODE_OFF;
    private PlaybackParameters mPlaybackParameters = new PlaybackParameters(1f);
    private boolean mPlayWhenReady;
    private int mState = STATE_IDLE;
    private boolean mReleased;

    private SimpleExoPlayer(Context context) {
        mContext = context.getApplicationContext();
    }

    public static final class Builder {
        private final Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(mContext);
        }
    }

    public void addListener(EventListener listener) {
        mListeners.add(listener);
    }

    public void addVideoListener(VideoListener listener) {
        mVideoListeners.add(listener);
    }

    public void setMediaSource(MediaSource mediaSource) {
        mMediaSource = mediaSource;
    }

    public void prepare() {
        final MediaSource source = mMediaSource;
        setState(STATE_BUFFERING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri uri = source.resolve();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            open(uri, source.getRequestHeaders());
                        }
                    });
                } catch (final IOException e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            fail(e);
                        }
                    });
                }
            }
        }).start();
    }

    private void open(Uri uri, Map<String, String> headers) {
        if (mReleased) {
            return;
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                setState(STATE_READY);
                if (mPlayWhenReady) {
                    play();
                }
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setState(STATE_ENDED);
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(new IOException("MediaPlayer error " + what + ", " + extra));
                return true;
            }
        });
        mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    setState(STATE_BUFFERING);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    setState(STATE_READY);
                }
                return true;
            }
        });
        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                for (VideoListener listener : mVideoListeners) {
                    // Rotation is always given as 0 and the pixel ratio as 1 in this stub, whereas
                    // ExoPlayer reports the values from the video's format.
                    listener.onVideoSizeChanged(width, height, 0, 1f);
                }
            }
        });
        if (mSurface != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        mMediaPlayer.setVolume(mVolume, mVolume);
        mMediaPlayer.setLooping(mRepeatMode != REPEAT_MODE_OFF);
        try {
            mMediaPlayer.setDataSource(mContext, uri, headers);
            mMediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e);
        }
    }

    private void fail(Exception cause) {
        if (mReleased) {
            return;
        }
        setState(STATE_IDLE);
        ExoPlaybackException error = new ExoPlaybackException("Source error", cause);
        for (EventListener listener : mListeners) {
            listener.onPlayerError(error);
        }
    }

    private void setState(int state) {
        if (state != mState) {
            mState = state;
            for (EventListener listener : mListeners) {
                listener.onPlaybackStateChanged(state);
            }
        }
    }

    // a speed set on a paused MediaPlayer would start it, so it is applied on play
    private void play() {
        mMediaPlayer.start();
        if (mPlaybackParameters.speed != 1f && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(mPlaybackParameters.speed));
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        mPlayWhenReady = playWhenReady;
        if (mMediaPlayer != null && mState == STATE_READY) {
            if (playWhenReady) {
                play();
            } else if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mState == STATE_READY && mMediaPlayer.isPlaying();
    }

    public void seekTo(long positionMs) {
        // This stub drops a seek made while idle or buffering, unlike ExoPlayer, which accepts a
        // seek in any state and applies it once the media is ready.
        if (mMediaPlayer != null && mState != STATE_IDLE && mState != STATE_BUFFERING) {
            mMediaPlayer.seekTo((int) positionMs);
        }
    }

    public long getCurrentPosition() {
        return mMediaPlayer != null && mState != STATE_IDLE ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        // Before the media is ready this stub returns 0, whereas ExoPlayer returns C.TIME_UNSET
        // for an unknown duration.
        return mMediaPlayer != null && (mState == STATE_READY || mState == STATE_ENDED) ? mMediaPlayer.getDuration() : 0;
    }

    public void setVideoSurface(Surface surface) {
        mSurface = surface;
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(surface);
        }
    }

    public void setVolume(float volume) {
        mVolume = volume;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    public void setRepeatMode(int repeatMode) {
        mRepeatMode = repeatMode;
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(repeatMode != REPEAT_MODE_OFF);
        }
    }

    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        mPlaybackParameters = playbackParameters;
        if (isPlaying()) {
            play();
        }
    }

    public PlaybackParameters getPlaybackParameters() {
        return mPlaybackParameters;
    }

    public void release() {
        mReleased = true;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}

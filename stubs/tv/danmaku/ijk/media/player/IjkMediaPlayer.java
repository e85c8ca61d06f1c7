// Stand-in for ijkplayer's IjkMediaPlayer (not served by any registry): plays through
// android.media.MediaPlayer. It keeps the options it is given (readable with getOption) and honours
// the player option "enable-accurate-seek" (1: seeks land on the exact position, not the previous
// key frame) once prepareAsync is called.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Drives an android.media.MediaPlayer behind ijkplayer's method names and listener types. Options
 * are only stored, and enable-accurate-seek alone has an effect, read when prepareAsync runs;
 * ijkplayer passes its options on to its native player.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_SWS = 3;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final MediaPlayer mMediaPlayer = new MediaPlayer();
    private final Map<String, Object> mOptions = new HashMap<>();
    private boolean mAccurateSeek;
    private float mSpeed = 1f;

    public void setOption(int category, String name, String value) {
        mOptions.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, long value) {
        mOptions.put(category + ":" + name, value);
    }

    /**
     * The value last set for this option (a String or a Long), or null.
     */
    public Object getOption(int category, String name) {
        return mOptions.get(category + ":" + name);
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        mMediaPlayer.setDataSource(context, uri, headers);
    }

    public void prepareAsync() {
        Object accurate = getOption(OPT_CATEGORY_PLAYER, "enable-accurate-seek");
        mAccurateSeek = accurate != null && !"0".equals(accurate.toString());
        mMediaPlayer.prepareAsync();
    }

    public void start() {
        mMediaPlayer.start();
        applySpeed();
    }

    public void pause() {
        mMediaPlayer.pause();
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    public void seekTo(long msec) {
        if (mAccurateSeek && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mMediaPlayer.seekTo(msec, MediaPlayer.SEEK_CLOSEST);
        } else {
            mMediaPlayer.seekTo((int) msec);
        }
    }

    public long getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mMediaPlayer.getDuration();
    }

    public void setSurface(Surface surface) {
        mMediaPlayer.setSurface(surface);
    }

    public void setVolume(float leftVolume, float rightVolume) {
        mMediaPlayer.setVolume(leftVolume, rightVolume);
    }

    public void setLooping(boolean looping) {
        mMediaPlayer.setLooping(looping);
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
        if (mMediaPlayer.isPlaying()) {
            applySpeed();
        }
    }

    public float getSpeed(float defaultSpeed) {
        return mSpeed;
    }

    // a speed set on a paused MediaPlayer would start it, so it is applied while playing only
    private void applySpeed() {
        // Below Android M the speed is kept but never applied, while ijkplayer changes speed in
        // its own player.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(mSpeed));
        }
    }

    public void release() {
        mMediaPlayer.release();
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared(IjkMediaPlayer.this);
            }
        });
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion(IjkMediaPlayer.this);
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return listener.onError(IjkMediaPlayer.this, what, extra);
            }
        });
    }

    public void setOnInfoListener(final OnInfoListener listener) {
        mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return listener.onInfo(IjkMediaPlayer.this, what, extra);
            }
        });
    }

    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // The sample aspect ratio is always reported as 1:1, whereas ijkplayer reports the
                // stream's own.
                listener.onVideoSizeChanged(IjkMediaPlayer.this, width, height, 1, 1);
            }
        });
    }
}

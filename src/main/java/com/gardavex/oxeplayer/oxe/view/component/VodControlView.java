/*
 * The constructor inflates getLayoutId() and looks up the bar, the two times, the thin progress
 * line, the seek bar and the two buttons in it. The controller pushes positions through
 * setProgress and play states through onPlayStateChanged, which set the times, bars and button
 * states. A drag runs through the seek-bar callbacks in order. Start pauses progress updates and
 * auto-hide, each move previews the time, and stop seeks and resumes both. onVisibilityChanged
 * swaps the full bar for the thin line and back.
 */
package com.gardavex.oxeplayer.oxe.view.component;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.oxe.exo.ControlWrapper;
import com.gardavex.oxeplayer.oxe.exo.IControlComponent;
import com.gardavex.oxeplayer.oxe.exo.player.PlayerUtils;
import com.gardavex.oxeplayer.oxe.exo.player.VideoView;

import java.util.Locale;

/**
 * Bottom bar of an on-demand video: play button, current time, seek bar, total time and the
 * full-screen button. The bar follows the controller's visibility; while it is hidden a thin
 * progress line can stay at the bottom edge. The rest of getLayoutId() (overlays, custom button
 * layers) stays as the subclass sets it.
 */
public class VodControlView extends FrameLayout implements IControlComponent, SeekBar.OnSeekBarChangeListener {

    /**
     * Set by attach(). The button clicks and drag start and stop call it without a null check, so
     * attach must come before user input.
     */
    protected ControlWrapper mControlWrapper;
    protected SeekBar mVideoProgress;
    protected ImageView mPlayButton;
    protected ImageView mFullScreen;
    /**
     * Passed to toggleFullScreen by the full-screen button; subclasses set it.
     */
    protected boolean forceDeviceOrientation;
    /**
     * When false the thin line stays hidden when the bar hides and when playback starts.
     */
    public boolean mIsShowBottomProgress = true;

    private ViewGroup mBar;
    private TextView mCurrTime;
    private TextView mTotalTime;
    private ProgressBar mBottomProgress;
    /**
     * Kept so setProgress re-enables the seek bar only when dragging is allowed.
     */
    private boolean mIsDrag = true;
    /**
     * True from drag start to drag stop; setProgress is skipped then so the thumb is not pulled
     * back under the finger.
     */
    private boolean mIsDragging;

    public VodControlView(Context context) {
        super(context);
        init();
    }

    public VodControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VodControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // getLayoutId() runs from the constructor, before a subclass's own fields are set, so an
        // override must not read them.
        LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
        mBar = findViewById(R.id.vod_bar);
        mCurrTime = findViewById(R.id.curr_time);
        mTotalTime = findViewById(R.id.total_time);
        mBottomProgress = findViewById(R.id.bottom_progress);
        mVideoProgress = findViewById(R.id.seekBar);
        mVideoProgress.setOnSeekBarChangeListener(this);
        mPlayButton = findViewById(R.id.iv_play);
        mPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mControlWrapper.togglePlay();
            }
        });
        mFullScreen = findViewById(R.id.fullscreen);
        mFullScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullScreen(forceDeviceOrientation);
            }
        });
    }

    protected int getLayoutId() {
        return R.layout.layout_bottom_view;
    }

    /**
     * Enters or leaves full screen. Entering with force true keeps plain landscape; with false the
     * sensor may turn it to either landscape side.
     */
    public void toggleFullScreen(boolean force) {
        // Does nothing if no Activity is found in the context chain or before attach().
        Activity activity = PlayerUtils.scanForActivity(getContext());
        if (activity == null || mControlWrapper == null) {
            return;
        }
        mControlWrapper.toggleFullScreen(activity);
        // Only on entering: the wrapper's orientation is widened to either landscape side unless
        // forced.
        if (mControlWrapper.isFullScreen() && !force) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * With drag off the seek bar ignores touches and only shows the position.
     */
    public void setIsDrag(boolean isDrag) {
        mIsDrag = isDrag;
        mVideoProgress.setEnabled(isDrag);
    }

    @Override
    public void attach(ControlWrapper controlWrapper) {
        mControlWrapper = controlWrapper;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        if (isVisible) {
            // The animation plays only when the bar really changes state, so repeated calls don't
            // replay it.
            if (mBar.getVisibility() != VISIBLE) {
                mBar.setVisibility(VISIBLE);
                if (anim != null) {
                    mBar.startAnimation(anim);
                }
            }
            // The thin line and the full bar are never shown together.
            mBottomProgress.setVisibility(GONE);
        } else {
            if (mBar.getVisibility() == VISIBLE) {
                mBar.setVisibility(GONE);
                if (anim != null) {
                    mBar.startAnimation(anim);
                }
            }
            if (mIsShowBottomProgress) {
                mBottomProgress.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void onPlayStateChanged(int playState) {
        switch (playState) {
            // Idle also zeroes both bars and both times, then takes the steps of the states below.
            case VideoView.STATE_IDLE:
                mVideoProgress.setProgress(0);
                mBottomProgress.setProgress(0);
                mCurrTime.setText(stringForTime(0));
                mTotalTime.setText(stringForTime(0));
                // fall through: nothing to control before playback
            case VideoView.STATE_ERROR:
            case VideoView.STATE_PREPARING:
            case VideoView.STATE_PREPARED:
            case VideoView.STATE_PLAYBACK_COMPLETED:
                mPlayButton.setSelected(false);
                mBar.setVisibility(GONE);
                mBottomProgress.setVisibility(GONE);
                break;
            case VideoView.STATE_PLAYING:
                mPlayButton.setSelected(true);
                // The thin line appears on playback only while the bar is hidden.
                if (mIsShowBottomProgress && mBar.getVisibility() != VISIBLE) {
                    mBottomProgress.setVisibility(VISIBLE);
                }
                break;
            case VideoView.STATE_PAUSED:
                mPlayButton.setSelected(false);
                break;
            case VideoView.STATE_BUFFERING:
            case VideoView.STATE_BUFFERED:
                // While buffering the button follows whether the wrapper reports playing.
                mPlayButton.setSelected(mControlWrapper.isPlaying());
                break;
        }
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        mFullScreen.setSelected(playerState == VideoView.PLAYER_FULL_SCREEN);
    }

    /**
     * Positions are in ms; the bars run from 0 to their max whatever the duration.
     */
    @Override
    public void setProgress(int duration, int position) {
        if (mIsDragging) {
            return;
        }
        if (duration > 0) {
            // Dragging is allowed only when the duration is known; a duration of 0 or less
            // disables the seek bar.
            mVideoProgress.setEnabled(mIsDrag);
            // Position 30000 of 120000 with a max of 1000 gives 250; both bars take the same
            // value.
            int pos = (int) (position * 1.0 / duration * mVideoProgress.getMax());
            mVideoProgress.setProgress(pos);
            mBottomProgress.setProgress(pos);
        } else {
            mVideoProgress.setEnabled(false);
        }
        mTotalTime.setText(stringForTime(duration));
        mCurrTime.setText(stringForTime(position));
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
        // Locking hides the bar without animation and may show the thin line; unlocking shows the
        // bar.
        onVisibilityChanged(!isLocked, null);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && mControlWrapper != null) {
            long duration = mControlWrapper.getDuration();
            // The product is taken in long, so a long video cannot overflow: 120000 × 250 / 1000
            // gives 30000, shown as "00:30".
            mCurrTime.setText(stringForTime((int) (duration * progress / seekBar.getMax())));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mIsDragging = true;
        // Progress pushes and the auto-hide stop while the finger is down.
        mControlWrapper.stopProgress();
        mControlWrapper.stopFadeOut();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        long duration = mControlWrapper.getDuration();
        // Same scale as the preview; progress and auto-hide restart only after the seek.
        mControlWrapper.seekTo(duration * seekBar.getProgress() / seekBar.getMax());
        mIsDragging = false;
        mControlWrapper.startProgress();
        mControlWrapper.startFadeOut();
    }

    /**
     * 90000 gives "01:30", 3725000 gives "01:02:05".
     */
    static String stringForTime(int timeMs) {
        // Negative times show as zero, and milliseconds are dropped: 59999 gives "00:59".
        int total = Math.max(timeMs, 0) / 1000;
        int h = total / 3600;
        int m = total / 60 % 60;
        int s = total % 60;
        if (h > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }
}

/*
 * Draws the controls shown over an ad and turns taps on them into AdControlListener callbacks. A
 * video ad takes its remaining time from the player through setProgress and reports completion
 * from the player's completed state. An image ad, marked by the type "image" in setImage, instead
 * counts down whole seconds with timerRunnable on a Handler and completes when the count reaches
 * zero. isStart, set by pause and start, freezes or resumes that count without stopping the ticks,
 * while release removes pending ticks. The ControlWrapper given to attach must be set before a
 * playing state, a play tap or a mute tap arrives, since those use it unchecked.
 */
package com.gardavex.oxeplayer.oxe.view.component;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.oxe.exo.ControlWrapper;
import com.gardavex.oxeplayer.oxe.exo.IControlComponent;
import com.gardavex.oxeplayer.oxe.exo.player.VideoView;
import com.gardavex.oxeplayer.oxe.widget.SmartImageView;

/**
 * 广告控制器
 */
public class AdControlView extends FrameLayout implements IControlComponent, View.OnClickListener {

    /**
     * Set by attach; used unchecked by onPlayStateChanged, the play button and doMute.
     */
    private ControlWrapper mControlWrapper;

    protected AdControlListener mListener;

    // 广告图片
    private SmartImageView mImage;
    // 广告详情
    protected TextView mAdDetail;
    // 广告时间
    protected TextView mAdTime;
    // 返回
    protected ImageView mBack;
    // 播放暂停
    protected ImageView mPlayButton;
    // 静音
    protected ImageView mVolume;
    // 全屏
    protected ImageView mFullScreen;

    /**
     * Only the value "image" changes behavior: it moves timing and completion from the player to
     * the countdown. Null counts as a video ad.
     */
    private String type;
    /**
     * Seconds left on an image ad's countdown. The player's own duration reaches setProgress
     * separately and is never stored here.
     */
    private int duration;
    /**
     * When true, the time label shows a skip suffix and tapping it ends the ad. Set it through
     * setIsSkip before the ad starts so the first label already carries the suffix.
     */
    private boolean isSkip;
    /**
     * Gates only the decrement in timerRunnable. While false, ticks keep rescheduling, so the
     * countdown resumes from the same second once start sets it back.
     */
    private boolean isStart = true;

    private static final int delayTime = 1000;
    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructs this
     * view. Ticks update views, so that has to be the UI thread.
     */
    private Handler handler = new Handler();

    // 图片广告每秒倒计时，倒计时结束即完成
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {

            // Zero is tested before decrementing. With a duration of 3, the label reads 2, 1 and 0
            // on the first three ticks, and completion fires on the fourth, about four seconds
            // after setImage.
            if (duration == 0) {
                if (mListener !=null)
                mListener.onComplete();

                // Clearing isStart and removing callbacks leaves no tick pending, so completion is
                // reported once.
                isStart = false;
                release();
            } else {

                if (isStart) {
                    setDuration(--duration);
                }
                // Reschedules even while paused; the chain ends only through release, skip, back
                // or a skip tap.
                handler.postDelayed(timerRunnable, delayTime);
            }
        }
    };

    /**
     * Inflates the layout and routes every control's tap to onClick. The other two constructors
     * repeat the same setup.
     */
    public AdControlView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_ad_control_view, this, true);
        mImage = findViewById(R.id.ad_image);
        mAdTime = findViewById(R.id.ad_time);
        mAdDetail = findViewById(R.id.ad_detail);
        mBack = findViewById(R.id.back);
        mVolume = findViewById(R.id.iv_volume);
        mFullScreen = findViewById(R.id.fullscreen);
        mPlayButton = findViewById(R.id.iv_play);
        mPlayButton.setOnClickListener(this);
        mAdTime.setOnClickListener(this);
        mAdDetail.setOnClickListener(this);
        mBack.setOnClickListener(this);
        mVolume.setOnClickListener(this);
        mFullScreen.setOnClickListener(this);

        // Taps on the bare overlay, outside the child controls that consume their own clicks,
        // count as a click on the ad itself.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener !=null)
                mListener.onAdClick();
            }
        });
    }

    public AdControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_ad_control_view, this, true);
        mImage = findViewById(R.id.ad_image);
        mAdTime = findViewById(R.id.ad_time);
        mAdDetail = findViewById(R.id.ad_detail);
        mBack = findViewById(R.id.back);
        mVolume = findViewById(R.id.iv_volume);
        mFullScreen = findViewById(R.id.fullscreen);
        mPlayButton = findViewById(R.id.iv_play);
        mPlayButton.setOnClickListener(this);
        mAdTime.setOnClickListener(this);
        mAdDetail.setOnClickListener(this);
        mBack.setOnClickListener(this);
        mVolume.setOnClickListener(this);
        mFullScreen.setOnClickListener(this);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener !=null)
                mListener.onAdClick();
            }
        });
    }

    public AdControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_ad_control_view, this, true);
        mImage = findViewById(R.id.ad_image);
        mAdTime = findViewById(R.id.ad_time);
        mAdDetail = findViewById(R.id.ad_detail);
        mBack = findViewById(R.id.back);
        mVolume = findViewById(R.id.iv_volume);
        mFullScreen = findViewById(R.id.fullscreen);
        mPlayButton = findViewById(R.id.iv_play);
        mPlayButton.setOnClickListener(this);
        mAdTime.setOnClickListener(this);
        mAdDetail.setOnClickListener(this);
        mBack.setOnClickListener(this);
        mVolume.setOnClickListener(this);
        mFullScreen.setOnClickListener(this);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener !=null)
                mListener.onAdClick();
            }
        });
    }

    /**
     * url must be non-null. Only values starting with http are loaded; any other value leaves the
     * image as it is. Each call posts another tick, so call it once per countdown.
     */
    public void setImage(final String url, String type, int duration) {
        this.type = type;
        this.duration = duration;
        mImage.setVisibility(VISIBLE);
        if (url.startsWith("http")) {
            mImage.setImageUrl(url);
        }

        // The label is first written on the first tick, one second in.
        handler.postDelayed(timerRunnable, delayTime);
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

    }

    @Override
    public void onPlayStateChanged(int playState) {
        switch (playState) {
            // 播放中
            case VideoView.STATE_PLAYING:
                // Requires attach to have run first, as the wrapper is used without a null check.
                mControlWrapper.startProgress();
                break;
            // 播放完成
            case VideoView.STATE_PLAYBACK_COMPLETED:
                // Image ads complete through the countdown instead, so player completion is not
                // reported for them.
                if (type == null || !type.equals("image")) {
                    if (mListener !=null)
                    mListener.onComplete();
                }
                break;
        }
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        switch (playerState) {
            // 普通
            case VideoView.PLAYER_NORMAL:
                // Keeps the full-screen button's selected state in step with mode changes that do
                // not come from its own tap.
                mFullScreen.setSelected(false);
                break;
            // 全屏
            case VideoView.PLAYER_FULL_SCREEN:
                mFullScreen.setSelected(true);
                break;
        }
    }

    @Override
    public void setProgress(int duration, int position) {
        if (type == null || !type.equals("image")) {
            if (mAdTime != null) {
                // Integer division truncates: a duration of 15000 and a position of 3400 give
                // 11600 / 1000 = 11 seconds. Image ads skip this branch and keep their countdown
                // text.
                int time = (duration - position) / 1000;
                if (isSkip) {
                    mAdTime.setText(String.format("%s | 跳过", time));
                } else {
                    mAdTime.setText(String.format("%s", time));
                }
            }
        }
    }

    /**
     * Stores the new count and rewrites the label in the same format setProgress uses, so both
     * kinds of ad look alike.
     */
    private void setDuration(Integer duration) {
        this.duration = duration;
        if (isSkip) {
            mAdTime.setText(String.format("%s | 跳过", duration));
        } else {
            mAdTime.setText(String.format("%s", duration));
        }
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            // Back ends any image countdown before the host is told, so no completion follows it.
            isStart = false;
            release();
            if (mListener !=null)
            mListener.back();

        } else if (id == R.id.fullscreen) {
            // The selected state flips here at once. onPlayerStateChanged sets it again when the
            // mode change is reported.
            if (mFullScreen.isSelected()) {
                mFullScreen.setSelected(false);
            } else {
                mFullScreen.setSelected(true);
            }
            if (mListener !=null)
            mListener.toggleFullScreen();

        } else if (id == R.id.iv_volume) {
            doMute();
        }
        else if (id == R.id.ad_detail) {
            if (mListener !=null)
                mListener.detail();
        }
        else if (id == R.id.ad_time) {
            // Only a skippable ad ends on this tap, reporting onSkipAd. Otherwise the tap is
            // passed on as onTimeClick.
            if (isSkip) {
                handler.removeCallbacks(timerRunnable);
                isStart = false;
                release();
                if (mListener !=null)
                mListener.onSkipAd();

            } else {
                if (mListener !=null)
                mListener.onTimeClick();
            }
        } else if (id == R.id.iv_play) {
            mControlWrapper.togglePlay();
        }
    }

    private void doMute() {
        // The icon is chosen from isMute read back after setMute, so it shows the state the
        // wrapper reports rather than the one requested.
        mControlWrapper.setMute(!mControlWrapper.isMute());
        mVolume.setImageResource(mControlWrapper.isMute() ?
                R.drawable.oxplayer_ic_action_volume_off : R.drawable.oxplayer_ic_action_volume_up);
    }

    /**
     * There are two skip callbacks: onSkipAd follows a tap on a skippable time label, and onSkip
     * follows a call to skip(). onComplete fires from the countdown for image ads and from player
     * completion otherwise.
     */
    public interface AdControlListener {

        void toggleFullScreen();

        void onComplete();

        void back();

        void detail();

        void onSkipAd();

        void onSkip();

        void onAdClick();

        void onTimeClick();
    }

    public void setListener(AdControlListener listener) {
        mListener = listener;
    }

    public void setIsSkip(boolean isSkip){
        this.isSkip = isSkip;
    }

    public void showBack() {
        this.mBack.setVisibility(VISIBLE);
    }

    /**
     * Only stops pending countdown ticks; isStart and the label are left unchanged.
     */
    public void release() {
        handler.removeCallbacks(timerRunnable);
    }

    public void pause() {
        isStart = false;
    }

    public void start() {
        isStart = true;
    }

    /**
     * Ends the ad from code whatever isSkip holds, reporting onSkip rather than onSkipAd.
     */
    public void skip() {
        handler.removeCallbacks(timerRunnable);
        isStart = false;
        release();
        if (mListener != null)
            mListener.onSkip();

    }
}

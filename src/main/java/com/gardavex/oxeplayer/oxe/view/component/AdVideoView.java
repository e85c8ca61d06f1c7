/*
 * Plays an ad in its own player and turns its controls into AdVideoListener callbacks. Each
 * constructor builds a private IjkVideoView whose StandardVideoController holds an AdControlView,
 * then routes that view's AdControlListener events outward. Skips release the inner player and
 * strip the controller's components before the host is told. play picks the route by type: the
 * inner player streams a "video" ad, while an "image" ad goes to AdControlView's countdown. As an
 * IControlComponent this view is attached to an outer ControlWrapper, which back and full-screen
 * taps use to switch screen mode, so attach must come before those taps.
 */
package com.gardavex.oxeplayer.oxe.view.component;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.oxe.exo.ControlWrapper;
import com.gardavex.oxeplayer.oxe.exo.IControlComponent;
import com.gardavex.oxeplayer.oxe.exo.player.PlayerUtils;
import com.gardavex.oxeplayer.oxe.ijk.IjkVideoView;
import com.gardavex.oxeplayer.oxe.view.StandardVideoController;

public class AdVideoView extends FrameLayout implements IControlComponent {
    protected AdVideoListener mListener;
    /**
     * The ad's own player, separate from the player this component is attached to through
     * mControlWrapper.
     */
    private IjkVideoView mVideoView;
    /**
     * Draws the ad's controls and countdown; play, pause, start, release and skip forward to it.
     */
    private AdControlView adControlView;
    /**
     * The outer wrapper given by attach; full-screen switching goes through it, not through the
     * inner player.
     */
    private ControlWrapper mControlWrapper;

    public AdVideoView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_ad_video_view, this, true);
        mVideoView = findViewById(R.id.vv);
        // Kept local: only the listener callbacks below reach it, through the reference the
        // anonymous class captures.
        StandardVideoController controller = new StandardVideoController(getContext());
        adControlView = new AdControlView(getContext());
        adControlView.setListener(new AdControlView.AdControlListener() {
            @Override
            public void onAdClick() {
                if (mListener != null) {
                    mListener.onAdClick();
                }
            }

            @Override
            public void onSkipAd() {

                // Reached from a tap on a skippable time label. The player is released and the ad
                // controls are removed before the host callback runs.
                mVideoView.release();
                controller.removeAllControlComponent();
                if (mListener != null) {
                    mListener.onSkipAd();
                }
            }

            @Override
            public void toggleFullScreen() {
                // Full-screen changes apply to the outer player through toggleScreen.
                toggleScreen();
            }

            @Override
            public void onComplete() {
                if (mListener != null) {
                    mListener.onComplete();
                }
            }

            @Override
            public void back() {
                // In full screen, the back button first leaves full screen; it reports onBack only
                // from normal mode.
                if (mControlWrapper.isFullScreen()) {
                    toggleScreen();
                } else {
                    if (mListener != null) {
                        mListener.onBack();
                    }
                }
            }

            @Override
            public void detail() {
                if (mListener != null) {
                    mListener.detail();
                }
            }

            @Override
            public void onSkip() {
                // As in onSkipAd: the ad's player stops, or its completion would later start the
                // content a second time.
                mVideoView.release();
                controller.removeAllControlComponent();
                if (mListener != null) {
                    mListener.onSkip();
                }
            }

            @Override
            public void onTimeClick() {
                if (mListener != null) {
                    mListener.onTimeClick();
                }
            }
        });
        // The AdControlView goes on the inner player's controller, not on the outer one.
        controller.addControlComponent(adControlView);
        mVideoView.setVideoController(controller);
        // Taps that reach this view rather than one of the controls count as an ad click.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onAdClick();
                }
            }
        });

    }

    /**
     * Same setup as the single-argument constructor.
     */
    public AdVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_ad_video_view, this, true);
        mVideoView = findViewById(R.id.vv);
        StandardVideoController controller = new StandardVideoController(getContext());
        adControlView = new AdControlView(getContext());
        adControlView.setListener(new AdControlView.AdControlListener() {
            @Override
            public void onAdClick() {
                if (mListener != null) {
                    mListener.onAdClick();
                }
            }

            @Override
            public void onSkipAd() {

                mVideoView.release();
                controller.removeAllControlComponent();
                if (mListener != null) {
                    mListener.onSkipAd();
                }
            }

            @Override
            public void toggleFullScreen() {
                toggleScreen();
            }

            @Override
            public void onComplete() {
                if (mListener != null) {
                    mListener.onComplete();
                }
            }

            @Override
            public void back() {
                if (mControlWrapper.isFullScreen()) {
                    toggleScreen();
                } else {
                    if (mListener != null) {
                        mListener.onBack();
                    }
                }
            }

            @Override
            public void detail() {
                if (mListener != null) {
                    mListener.detail();
                }
            }

            @Override
            public void onSkip() {
                mVideoView.release();
                controller.removeAllControlComponent();
                if (mListener != null) {
                    mListener.onSkip();
                }
            }

            @Override
            public void onTimeClick() {
                if (mListener != null) {
                    mListener.onTimeClick();
                }
            }
        });
        controller.addControlComponent(adControlView);
        mVideoView.setVideoController(controller);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onAdClick();
                }
            }
        });

    }

    /**
     * Same setup as the single-argument constructor.
     */
    public AdVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_ad_video_view, this, true);
        mVideoView = findViewById(R.id.vv);
        StandardVideoController controller = new StandardVideoController(getContext());
        adControlView = new AdControlView(getContext());
        adControlView.setListener(new AdControlView.AdControlListener() {
            @Override
            public void onAdClick() {
                if (mListener != null) {
                    mListener.onAdClick();
                }
            }

            @Override
            public void onSkipAd() {

                mVideoView.release();
                controller.removeAllControlComponent();
                if (mListener != null) {
                    mListener.onSkipAd();
                }
            }

            @Override
            public void toggleFullScreen() {
                toggleScreen();
            }

            @Override
            public void onComplete() {
                if (mListener != null) {
                    mListener.onComplete();
                }
            }

            @Override
            public void back() {
                if (mControlWrapper.isFullScreen()) {
                    toggleScreen();
                } else {
                    if (mListener != null) {
                        mListener.onBack();
                    }
                }
            }

            @Override
            public void detail() {
                if (mListener != null) {
                    mListener.detail();
                }
            }

            @Override
            public void onSkip() {
                mVideoView.release();
                controller.removeAllControlComponent();
                if (mListener != null) {
                    mListener.onSkip();
                }
            }

            @Override
            public void onTimeClick() {
                if (mListener != null) {
                    mListener.onTimeClick();
                }
            }
        });
        controller.addControlComponent(adControlView);
        mVideoView.setVideoController(controller);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onAdClick();
                }
            }
        });

    }

    private void toggleScreen() {
        // toggleFullScreen needs an Activity, so the one hosting this view is found from its
        // context. mControlWrapper must already be attached.
        Activity activity = PlayerUtils.scanForActivity(getContext());
        mControlWrapper.toggleFullScreen(activity);
    }

    /**
     * type must be non-null; values other than "video" and "image" only set the skip flag. For
     * images, duration is the seconds of countdown. A video's remaining time comes from the
     * player, and leaving AdControlView's type unset on that path makes it take time and
     * completion from the player.
     */
    public void play(String url, boolean isSkip, String type, int duration) {
        adControlView.setIsSkip(isSkip);
        if (type.equals("video")) {
            mVideoView.setUrl(url);
            mVideoView.start();
        } else if (type.equals("image")) {
            adControlView.setImage(url, type, duration);
        }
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

    }

    @Override
    public void onPlayerStateChanged(int playerState) {

    }

    @Override
    public void setProgress(int duration, int position) {
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
    }

    public void showBack() {
        adControlView.showBack();
    }

    public void setListener(AdVideoListener listener) {
        mListener = listener;
    }

    /**
     * Pauses the ad player before releasing it, then stops any image countdown; no listener
     * callback is sent.
     */
    public void release() {
        mVideoView.pause();
        mVideoView.release();
        adControlView.release();
    }

    /**
     * For an image ad the countdown stops decreasing but keeps ticking, so start resumes it from
     * the same second.
     */
    public void pause() {
        mVideoView.pause();
        adControlView.pause();
    }

    public void start() {
        mVideoView.start();
        adControlView.start();
    }

    /**
     * Runs AdControlView.skip, which calls onSkip above. That releases the inner player, removes
     * the ad controls and reports AdVideoListener.onSkip, whether or not the ad is skippable.
     */
    public void skip(){
        adControlView.skip();
    }

    /**
     * onSkipAd follows a tap on the skippable time label, and onSkip follows a call to skip().
     * onComplete comes from the countdown for image ads and from player completion for video ads.
     */
    public interface AdVideoListener {

        void onSkipAd();

        void onAdClick();

        void onBack();

        void detail();

        void onComplete();

        void onSkip();

        void onTimeClick();
    }
}

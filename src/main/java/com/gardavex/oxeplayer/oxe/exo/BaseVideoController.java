/*
 * Passes the player's events to a set of control components and runs the overlay's shared timers.
 * setMediaPlayer builds a ControlWrapper and attaches every component to it. setPlayState and
 * setPlayerState pass each state to the components and then to the subclass hook, and show and
 * hide pass visibility with a fade animation. A posted Runnable reports progress; the show and
 * lock flags and the orientation listener are kept here. Subclasses supply the layout and override
 * the protected hooks.
 */
package com.gardavex.oxeplayer.oxe.exo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.gardavex.oxeplayer.oxe.exo.player.PlayerUtils;
import com.gardavex.oxeplayer.oxe.exo.player.VideoView;
import com.gardavex.oxeplayer.oxe.exo.player.VideoViewManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The layer over the video: it inflates getLayoutId(), holds the control components and hands
 * them the player's states, shows them on request and hides them again after a timeout, ticks the
 * progress once a second while playing, keeps the lock state and, when enabled, follows the
 * device's rotation into and out of full screen.
 */
public abstract class BaseVideoController extends FrameLayout {
    /**
     * Milliseconds the components stay shown after show before mFadeOut hides them.
     */
    private static final int DEFAULT_TIMEOUT = 4000;

    protected ControlWrapper mControlWrapper;
    protected Activity mActivity;

    /**
     * A LinkedHashSet keeps the add order for every callback and rejects a component added twice.
     */
    private final Set<IControlComponent> mControlComponents = new LinkedHashSet<>();
    private boolean mShowing;
    private boolean mIsLocked;
    private boolean mIsStartProgress;
    private boolean mEnableOrientation;
    private OrientationEventListener mOrientationListener;
    /**
     * -1 means no orientation seen yet, so the first turn into a recognised angle range acts.
     */
    private int mDeviceOrientation = -1;
    private Animation mShowAnim;
    private Animation mHideAnim;
    protected int mPlayState = VideoView.STATE_IDLE;

    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Reposts itself every second while the player plays; once it stops playing, the loop ends and
     * clears the flag so startProgress can start it again.
     */
    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            int duration = (int) mControlWrapper.getDuration();
            int position = (int) mControlWrapper.getCurrentPosition();
            // Iterates over a copy so a component may add or remove components from inside its
            // callback.
            for (IControlComponent component : new ArrayList<>(mControlComponents)) {
                component.setProgress(duration, position);
            }
            setProgress(duration, position);
            if (mControlWrapper.isPlaying()) {
                postDelayed(this, 1000);
            } else {
                mIsStartProgress = false;
            }
        }
    };

    public BaseVideoController(Context context) {
        this(context, null);
    }

    public BaseVideoController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseVideoController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    protected abstract int getLayoutId();

    protected void initView() {
        // A layout id of 0 inflates nothing and leaves the controller to its components' views.
        if (getLayoutId() != 0) {
            LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
        }
        mActivity = PlayerUtils.scanForActivity(getContext());
        // Read once here, so a later config change does not reach an existing controller.
        mEnableOrientation = VideoViewManager.getConfig().mEnableOrientation;
        mShowAnim = new AlphaAnimation(0f, 1f);
        mShowAnim.setDuration(300);
        mHideAnim = new AlphaAnimation(1f, 0f);
        mHideAnim.setDuration(300);
    }

    /**
     * Called by the VideoView this controller is set on.
     */
    public void setMediaPlayer(VideoView player) {
        // Components added before the player was set get the new wrapper here; those added later
        // get it in addControlComponent.
        mControlWrapper = new ControlWrapper(player, this);
        for (IControlComponent component : mControlComponents) {
            component.attach(mControlWrapper);
        }
        updateOrientationListener();
    }

    public void addControlComponent(IControlComponent... components) {
        for (IControlComponent component : components) {
            // add returns false for a component already present, which is then neither attached
            // nor added as a view again.
            if (!mControlComponents.add(component)) {
                continue;
            }
            if (mControlWrapper != null) {
                component.attach(mControlWrapper);
            }
            View view = component.getView();
            if (view != null) {
                // Index 0 puts the view beneath the views already in the layout, so the
                // controller's own inflated views stay on top.
                addView(view, 0);
            }
        }
    }

    public void removeControlComponent(IControlComponent component) {
        removeView(component.getView());
        mControlComponents.remove(component);
    }

    public void removeAllControlComponent() {
        for (IControlComponent component : mControlComponents) {
            removeView(component.getView());
        }
        mControlComponents.clear();
    }

    /**
     * The gesture components among the added ones.
     */
    protected ArrayList<IGestureComponent> getGestureComponents() {
        ArrayList<IGestureComponent> list = new ArrayList<>();
        for (IControlComponent component : mControlComponents) {
            if (component instanceof IGestureComponent) {
                list.add((IGestureComponent) component);
            }
        }
        return list;
    }

    /**
     * The timeout restarts on every call, even when the components are already shown.
     */
    public void show() {
        if (!mShowing) {
            mShowing = true;
            handleVisibilityChanged(true, mShowAnim);
        }
        startFadeOut();
    }

    public void hide() {
        if (mShowing) {
            // Cancels a pending fade so it cannot fire again after an explicit hide.
            stopFadeOut();
            mShowing = false;
            handleVisibilityChanged(false, mHideAnim);
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    protected void toggleShowState() {
        if (mShowing) {
            hide();
        } else {
            show();
        }
    }

    public void startFadeOut() {
        stopFadeOut();
        postDelayed(mFadeOut, DEFAULT_TIMEOUT);
    }

    public void stopFadeOut() {
        removeCallbacks(mFadeOut);
    }

    /**
     * While locked the components hear no visibility change: they hid themselves on the lock, and
     * only the controller's own views (the lock button) come and go.
     */
    private void handleVisibilityChanged(boolean isVisible, Animation anim) {
        if (!mIsLocked) {
            for (IControlComponent component : new ArrayList<>(mControlComponents)) {
                component.onVisibilityChanged(isVisible, anim);
            }
        }
        onVisibilityChanged(isVisible, anim);
    }

    protected void onVisibilityChanged(boolean isVisible, Animation anim) {
    }

    public void setLocked(boolean locked) {
        mIsLocked = locked;
        for (IControlComponent component : new ArrayList<>(mControlComponents)) {
            component.onLockStateChanged(locked);
        }
        onLockStateChanged(locked);
    }

    public boolean isLocked() {
        return mIsLocked;
    }

    protected void onLockStateChanged(boolean isLocked) {
    }

    public void startProgress() {
        // Needs a wrapper to read positions; the flag keeps a single progress loop posted.
        if (!mIsStartProgress && mControlWrapper != null) {
            mIsStartProgress = true;
            post(mShowProgress);
        }
    }

    public void stopProgress() {
        if (mIsStartProgress) {
            removeCallbacks(mShowProgress);
            mIsStartProgress = false;
        }
    }

    protected void setProgress(int duration, int position) {
    }

    /**
     * Called by the VideoView on each play state change.
     */
    public void setPlayState(int playState) {
        mPlayState = playState;
        for (IControlComponent component : new ArrayList<>(mControlComponents)) {
            component.onPlayStateChanged(playState);
        }
        onPlayStateChanged(playState);
    }

    /**
     * Called by the VideoView when it enters (11) or leaves (10) full screen.
     */
    public void setPlayerState(int playerState) {
        for (IControlComponent component : new ArrayList<>(mControlComponents)) {
            component.onPlayerStateChanged(playerState);
        }
        onPlayerStateChanged(playerState);
    }

    /**
     * Playing starts the progress loop. Idle and completed reset the lock and show flags directly,
     * so components hear no visibility or lock change, and they stop the fade and the loop. Paused
     * and error only stop the loop.
     */
    protected void onPlayStateChanged(int playState) {
        switch (playState) {
            case VideoView.STATE_PLAYING:
                startProgress();
                break;
            case VideoView.STATE_IDLE:
            case VideoView.STATE_PLAYBACK_COMPLETED:
                mIsLocked = false;
                mShowing = false;
                stopFadeOut();
                stopProgress();
                break;
            case VideoView.STATE_PAUSED:
            case VideoView.STATE_ERROR:
                stopProgress();
                break;
        }
    }

    protected void onPlayerStateChanged(int playerState) {
    }

    /**
     * Playback state means a player is set and it is neither idle, preparing, completed nor in
     * error, that is, prepared, playing, paused or buffering.
     */
    protected boolean isInPlaybackState() {
        return mControlWrapper != null && mPlayState != VideoView.STATE_ERROR
                && mPlayState != VideoView.STATE_IDLE && mPlayState != VideoView.STATE_PREPARING
                && mPlayState != VideoView.STATE_PLAYBACK_COMPLETED;
    }

    public boolean onBackPressed() {
        return false;
    }

    /**
     * Leaves full screen and turns the Activity back to portrait.
     */
    protected boolean stopFullScreen() {
        // Without a live Activity the orientation cannot be set, so full screen is left as it is.
        if (mActivity == null || mActivity.isFinishing()) {
            return false;
        }
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return mControlWrapper.stopFullScreen();
    }

    public boolean hasCutout() {
        // Display cutouts are reported by WindowInsets only from Android P (API 28) on.
        if (mActivity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        WindowInsets insets = mActivity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }

    /**
     * The cutout is as tall as the status bar it sits in.
     */
    public int getCutoutHeight() {
        return PlayerUtils.getStatusBarHeight(getContext());
    }

    private void updateOrientationListener() {
        if (mOrientationListener == null) {
            mOrientationListener = new OrientationEventListener(getContext()) {
                @Override
                public void onOrientationChanged(int orientation) {
                    followOrientation(orientation);
                }
            };
        }
        // The listener runs only while the config allows it, a player is set and the view is
        // attached; every other case disables it.
        if (mEnableOrientation && mControlWrapper != null && isAttachedToWindow()) {
            mOrientationListener.enable();
        } else {
            mOrientationListener.disable();
        }
    }

    /**
     * A device turned sideways takes the player into full screen in that landscape; turned upright
     * again, it leaves full screen. Only a turn acts, so a full screen entered by a button stays
     * while the device is held still.
     */
    private void followOrientation(int angle) {
        int orientation;
        // Angles outside the three ranges, including -1 reported for a device lying flat, change
        // nothing. Example: 85 degrees gives reverse landscape, 270 gives landscape, and 30
        // returns here.
        if (angle >= 340 || (angle >= 0 && angle <= 20)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (angle >= 70 && angle <= 110) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if (angle >= 250 && angle <= 290) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            return;
        }
        // Repeated reports of the same range are ignored, and so are turns while locked.
        if (orientation == mDeviceOrientation || mActivity == null || mActivity.isFinishing() || mIsLocked) {
            return;
        }
        mDeviceOrientation = orientation;
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            if (mControlWrapper.isFullScreen()) {
                stopFullScreen();
            }
        } else {
            mActivity.setRequestedOrientation(orientation);
            mControlWrapper.startFullScreen();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateOrientationListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops sensor reports while off screen; onAttachedToWindow enables them again through
        // updateOrientationListener.
        super.onDetachedFromWindow();
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
    }
}

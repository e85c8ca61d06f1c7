/*
 * Turns touches on the controller into actions. onTouch feeds every event to a GestureDetector,
 * and onDown takes a snapshot of the volume and brightness and resets the slide flags. The first
 * onScroll of a gesture fixes whether it seeks, changes brightness or changes volume, and later
 * scrolls apply that change relative to the snapshot. Lifting the finger ends the slide and
 * performs any pending seek; gesture components hear the start, each change and the end of a
 * slide.
 */
package com.gardavex.oxeplayer.oxe.exo;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * A controller that reacts to touches: a tap shows or hides the components, a horizontal slide
 * seeks, a vertical slide changes the brightness on the left half and the volume on the right
 * half. Slides work in full screen and in the normal view as setEnableInFull and
 * setEnableInNormal say, never while locked, and are reported to the gesture components.
 */
public abstract class GestureVideoController extends BaseVideoController implements
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, View.OnTouchListener {

    private GestureDetector mGestureDetector;
    private AudioManager mAudioManager;
    private boolean mEnableInNormal;
    /**
     * Slides are on in full screen and off in the normal view until the setters change them.
     */
    private boolean mEnableInFull = true;
    private boolean mCanChangePosition = true;
    private boolean mCanSlide;
    private boolean mFirstTouch;
    private boolean mChangePosition;
    private boolean mChangeBrightness;
    private boolean mChangeVolume;
    private int mStreamVolume;
    private float mBrightness;
    /**
     * -1 means no seek is pending; slideToChangePosition sets it and stopSlide performs it.
     */
    private int mSeekPosition = -1;

    public GestureVideoController(Context context) {
        this(context, null);
    }

    public GestureVideoController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureVideoController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        super.initView();
        mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        mGestureDetector = new GestureDetector(getContext(), this);
        setOnTouchListener(this);
    }

    public void setCanChangePosition(boolean canChangePosition) {
        mCanChangePosition = canChangePosition;
    }

    public void setEnableInNormal(boolean enableInNormal) {
        mEnableInNormal = enableInNormal;
    }

    public void setEnableInFull(boolean enableInFull) {
        mEnableInFull = enableInFull;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = mGestureDetector.onTouchEvent(event);
        int action = event.getAction();
        // Up and cancel end the slide whatever the detector returned, so a pending seek is made
        // when the finger lifts.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            stopSlide();
        }
        return handled;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true for the down event keeps the rest of the gesture coming to the detector,
        // even when slides are refused.
        if (!isInPlaybackState() || isLocked()) {
            return true;
        }
        mCanSlide = mControlWrapper.isFullScreen() ? mEnableInFull : mEnableInNormal;
        mStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Without an Activity the brightness is -1; slideToChangeBrightness treats any negative
        // start as 0.5.
        mBrightness = mActivity == null ? -1 : mActivity.getWindow().getAttributes().screenBrightness;
        mFirstTouch = true;
        mChangePosition = false;
        mChangeBrightness = false;
        mChangeVolume = false;
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (isInPlaybackState()) {
            toggleShowState();
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (e1 == null || !isInPlaybackState() || !mCanSlide || isLocked()) {
            return true;
        }
        float deltaX = e1.getX() - e2.getX();
        float deltaY = e1.getY() - e2.getY();
        if (mFirstTouch) {
            // Only the first scroll step decides the kind of slide: a mostly horizontal step
            // seeks, and a vertical one changes volume right of the middle and brightness left of
            // it.
            mChangePosition = Math.abs(distanceX) >= Math.abs(distanceY);
            if (mChangePosition) {
                // With seeking turned off, a horizontal slide does nothing for the rest of the
                // gesture.
                mChangePosition = mCanChangePosition;
            } else if (e2.getX() > getMeasuredWidth() / 2f) {
                mChangeVolume = true;
            } else {
                mChangeBrightness = mActivity != null;
            }
            if (mChangePosition || mChangeBrightness || mChangeVolume) {
                // The components are hidden while a slide shows its own feedback.
                hide();
                for (IGestureComponent component : getGestureComponents()) {
                    component.onStartSlide();
                }
            }
            mFirstTouch = false;
        }
        if (mChangePosition) {
            slideToChangePosition(deltaX);
        } else if (mChangeBrightness) {
            slideToChangeBrightness(deltaY);
        } else if (mChangeVolume) {
            slideToChangeVolume(deltaY);
        }
        return true;
    }

    /**
     * A slide across the whole width moves two minutes.
     */
    private void slideToChangePosition(float deltaX) {
        int width = Math.max(getMeasuredWidth(), 1);
        int duration = (int) mControlWrapper.getDuration();
        int currentPosition = (int) mControlWrapper.getCurrentPosition();
        // deltaX is the start minus the current x, so moving right is negative. Example: width
        // 1080 and a move 540 to the right give +60000 ms, which is then clamped to 0..duration.
        int position = (int) (-deltaX / width * 120000 + currentPosition);
        position = Math.max(0, Math.min(position, duration));
        for (IGestureComponent component : getGestureComponents()) {
            component.onPositionChange(position, currentPosition, duration);
        }
        // The seek is only recorded here; stopSlide performs it once the finger lifts.
        mSeekPosition = position;
    }

    /**
     * A slide over half the height changes the brightness fully.
     */
    private void slideToChangeBrightness(float deltaY) {
        Window window = mActivity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        int height = Math.max(getMeasuredHeight(), 1);
        if (mBrightness < 0) {
            mBrightness = 0.5f;
        }
        // deltaY is positive when the finger moves up. Example: height 1000, a move up of 250 and
        // a start of 0.5 give 1.0, which is the upper clamp.
        float brightness = Math.max(0f, Math.min(deltaY * 2 / height + mBrightness, 1f));
        attributes.screenBrightness = brightness;
        window.setAttributes(attributes);
        for (IGestureComponent component : getGestureComponents()) {
            component.onBrightnessChange((int) (brightness * 100));
        }
    }

    /**
     * A slide over half the height changes the volume fully.
     */
    private void slideToChangeVolume(float deltaY) {
        int streamMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int height = Math.max(getMeasuredHeight(), 1);
        // Example: maximum 15, start 5, height 1000 and a move up of 250 give 5 + 0.5 * 15 = 12.5;
        // the volume is set to 12 and components get 83.
        float index = Math.max(0f, Math.min(mStreamVolume + deltaY * 2 / height * streamMaxVolume, streamMaxVolume));
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) index, 0);
        for (IGestureComponent component : getGestureComponents()) {
            // Guarding the maximum with at least 1 avoids dividing by zero when the stream reports
            // no range.
            component.onVolumeChange((int) (index / Math.max(streamMaxVolume, 1) * 100));
        }
    }

    private void stopSlide() {
        if (mChangePosition || mChangeBrightness || mChangeVolume) {
            for (IGestureComponent component : getGestureComponents()) {
                component.onStopSlide();
            }
            mChangePosition = false;
            mChangeBrightness = false;
            mChangeVolume = false;
        }
        // The seek runs once, on release, and is cleared so the next gesture starts without one.
        if (mSeekPosition >= 0) {
            mControlWrapper.seekTo(mSeekPosition);
            mSeekPosition = -1;
        }
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }
}

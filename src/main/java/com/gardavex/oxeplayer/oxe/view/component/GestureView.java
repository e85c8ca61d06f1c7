package com.gardavex.oxeplayer.oxe.view.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.oxe.exo.ControlWrapper;
import com.gardavex.oxeplayer.oxe.exo.IGestureComponent;

/**
 * The box in the middle of the player that shows what a slide changes: the position it would
 * seek to, the brightness or the volume. It shows while a slide lasts.
 */
public class GestureView extends FrameLayout implements IGestureComponent {
    private final LinearLayout mBox;
    private final TextView mText;
    private final ProgressBar mProgress;

    public GestureView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_gesture_view, this, true);
        mBox = findViewById(R.id.gesture_box);
        mText = findViewById(R.id.gesture_text);
        mProgress = findViewById(R.id.gesture_progress);
    }

    @Override
    public void onStartSlide() {
        mBox.setVisibility(VISIBLE);
    }

    @Override
    public void onStopSlide() {
        mBox.setVisibility(GONE);
    }

    @Override
    public void onPositionChange(int slidePosition, int currentPosition, int duration) {
        mText.setText(getContext().getString(R.string.oxc_gesture_position,
                VodControlView.stringForTime(slidePosition), VodControlView.stringForTime(duration)));
        mProgress.setProgress(duration > 0 ? (int) (slidePosition * 100L / duration) : 0);
    }

    @Override
    public void onBrightnessChange(int percent) {
        mText.setText(getContext().getString(R.string.oxc_gesture_brightness, percent));
        mProgress.setProgress(percent);
    }

    @Override
    public void onVolumeChange(int percent) {
        mText.setText(getContext().getString(R.string.oxc_gesture_volume, percent));
        mProgress.setProgress(percent);
    }

    @Override
    public void attach(ControlWrapper controlWrapper) {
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
        // Only a player that has something to seek in keeps the box; a slide cut short by a
        // reset or an error must not leave it on screen.
        if (playState != 3 && playState != 4 && playState != 6 && playState != 7) {
            mBox.setVisibility(GONE);
        }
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
}

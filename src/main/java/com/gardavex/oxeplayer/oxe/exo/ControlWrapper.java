/*
 * Forwards each call either to the VideoView or to the BaseVideoController it was built with, so a
 * component holding only this wrapper can drive both playback and the overlay. It keeps no state
 * besides these two references; BaseVideoController builds a new one each time a player is set.
 */
package com.gardavex.oxeplayer.oxe.exo;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;

import com.gardavex.oxeplayer.oxe.exo.player.VideoView;

/**
 * What a controller and its components may do: the player's methods and the controller's, in one
 * object handed to every component.
 */
public class ControlWrapper {
    private final VideoView mPlayer;
    private final BaseVideoController mController;

    public ControlWrapper(VideoView player, BaseVideoController controller) {
        mPlayer = player;
        mController = controller;
    }

    public void start() {
        mPlayer.start();
    }

    public void pause() {
        mPlayer.pause();
    }

    public long getDuration() {
        return mPlayer.getDuration();
    }

    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public void seekTo(long pos) {
        mPlayer.seekTo(pos);
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    /**
     * Chooses by the player's current state, so a single button can both start and pause.
     */
    public void togglePlay() {
        if (isPlaying()) {
            pause();
        } else {
            start();
        }
    }

    public void replay(boolean resetPosition) {
        mPlayer.replay(resetPosition);
    }

    public void setMute(boolean isMute) {
        mPlayer.setMute(isMute);
    }

    public boolean isMute() {
        return mPlayer.isMute();
    }

    public void setSpeed(float speed) {
        mPlayer.setSpeed(speed);
    }

    public void setScreenScaleType(int screenScaleType) {
        mPlayer.setScreenScaleType(screenScaleType);
    }

    public int[] getVideoSize() {
        return mPlayer.getVideoSize();
    }

    public Bitmap doScreenShot() {
        return mPlayer.doScreenShot();
    }

    public boolean isFullScreen() {
        return mPlayer.isFullScreen();
    }

    public void startFullScreen() {
        mPlayer.startFullScreen();
    }

    public boolean stopFullScreen() {
        return mPlayer.stopFullScreen();
    }

    /**
     * Enters full screen in landscape, or leaves it back to portrait.
     */
    public void toggleFullScreen(Activity activity) {
        // A finishing or missing Activity is ignored, so neither the orientation nor the
        // full-screen state changes.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (isFullScreen()) {
            // The orientation is requested first and then the player's full-screen state is
            // changed; going in always uses normal landscape, unlike the rotation-driven path in
            // BaseVideoController, which can pick reverse landscape.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            stopFullScreen();
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            startFullScreen();
        }
    }

    public void show() {
        mController.show();
    }

    public void hide() {
        mController.hide();
    }

    public void startProgress() {
        mController.startProgress();
    }

    public void stopProgress() {
        mController.stopProgress();
    }

    public void startFadeOut() {
        mController.startFadeOut();
    }

    public void stopFadeOut() {
        mController.stopFadeOut();
    }

    public boolean isLocked() {
        return mController.isLocked();
    }

    /**
     * Goes through setLocked, so every component and the controller's own hook hear the new lock
     * state.
     */
    public void toggleLockState() {
        mController.setLocked(!mController.isLocked());
    }

    public boolean hasCutout() {
        return mController.hasCutout();
    }

    public int getCutoutHeight() {
        return mController.getCutoutHeight();
    }
}

/*
 * Runs one playback at a time and mirrors it as a play state and a screen state, each pushed to
 * the controller on every change. setUrl releases any engine and stores the URL; start then makes
 * a fresh engine, applies the saved loop, speed and mute settings, attaches the render surface and
 * prepares, and the engine's callbacks move the state through prepared, playing, buffering,
 * completion or error. Settings made with no engine live in fields until the next one.
 */
package com.gardavex.oxeplayer.oxe.exo.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.gardavex.oxeplayer.oxe.bean.User;
import com.gardavex.oxeplayer.oxe.bean.VideoInfoModel;
import com.gardavex.oxeplayer.oxe.exo.BaseVideoController;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * The player view. It plays a URL through the engine its factory makes (the one set with
 * VideoViewManager.setConfig unless a subclass picks its own), draws it on a TextureRenderView and
 * hands every play state and screen state to its controller. The render view and the controller
 * sit in one container, which full screen moves into the Activity's content and back.
 * The list, danmaku, ad and user hooks do nothing here; the player screens override them.
 */
public class VideoView extends FrameLayout implements AbstractPlayer.PlayerEventListener {
    /**
     * Play states; BUFFERING and BUFFERED alternate during playback, while in ERROR, IDLE,
     * PREPARING and PLAYBACK_COMPLETED engine calls are refused.
     */
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;
    public static final int STATE_BUFFERING = 6;
    public static final int STATE_BUFFERED = 7;

    public static final int PLAYER_NORMAL = 10;
    public static final int PLAYER_FULL_SCREEN = 11;

    protected OnActionListener listener;
    protected boolean mIsLooping;
    protected int mCurrentScreenScaleType;

    protected AbstractPlayer mMediaPlayer;
    protected BaseVideoController mVideoController;
    protected final FrameLayout mPlayerContainer;
    protected final TextureRenderView mRenderView;
    protected String mUrl;
    protected Map<String, String> mHeaders;
    protected int mCurrentPlayState = STATE_IDLE;
    protected int mCurrentPlayerState = PLAYER_NORMAL;
    /**
     * Position the next prepare resumes from; zeroed by setUrl, release, completion and
     * replay(true), refreshed only by getCurrentPosition.
     */
    protected long mCurrentPosition;
    private boolean mIsFullScreen;
    private boolean mIsMute;
    /**
     * Kept so a speed set before start, or between engines, is applied to each new engine.
     */
    private float mSpeed = 1f;
    /**
     * getVideoSize returns this array itself, so callers see later updates; zeroed when the engine
     * is released.
     */
    private final int[] mVideoSize = {0, 0};

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The container, not this view, holds the render view and controller, so full screen moves
        // both in one step.
        mPlayerContainer = new FrameLayout(getContext());
        mPlayerContainer.setBackgroundColor(Color.BLACK);
        addView(mPlayerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mRenderView = new TextureRenderView(getContext());
        // Index 0 keeps the video under the controller; WRAP_CONTENT with CENTER lets
        // TextureRenderView size itself by scale type and sit centred.
        mPlayerContainer.addView(mRenderView, 0, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * The engine for the next playback; subclasses pick theirs.
     */
    protected AbstractPlayer createPlayer() {
        // Reads the global config on each startPlay, so a factory change takes effect at the next
        // playback.
        return VideoViewManager.getConfig().mPlayerFactory.createPlayer(getContext());
    }

    public void setUrl(String url) {
        setUrl(url, null);
    }

    public void setUrl(String url, Map<String, String> headers) {
        // A new source ends the playback of the one before, so start() plays it
        release();
        mUrl = url;
        mHeaders = headers;
        mCurrentPosition = 0;
    }

    public void setVideoController(BaseVideoController controller) {
        // Only one controller sits in the container at a time.
        if (mVideoController != null) {
            mPlayerContainer.removeView(mVideoController);
        }
        mVideoController = controller;
        if (controller != null) {
            controller.setMediaPlayer(this);
            mPlayerContainer.addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // A new controller gets the current states at once, so it matches a playback already
            // under way.
            controller.setPlayerState(mCurrentPlayerState);
            controller.setPlayState(mCurrentPlayState);
        }
    }

    public void setOnActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the URL set, or resumes after a pause. Does nothing without a URL, while preparing
     * and after completion (replay plays again) or an error.
     */
    public void start() {
        // IDLE covers both a fresh URL and a released player, and both have position 0, so this
        // plays from the beginning.
        if (mCurrentPlayState == STATE_IDLE) {
            startPlay();
        } else if (isInPlaybackState() && !mMediaPlayer.isPlaying()) {
            // PREPARED, PLAYING, PAUSED, BUFFERING and BUFFERED pass isInPlaybackState; the
            // isPlaying check avoids restarting a playing engine and resending PLAYING.
            mMediaPlayer.start();
            setPlayState(STATE_PLAYING);
        }
    }

    private void startPlay() {
        // With no URL the state stays IDLE and no engine is made.
        if (mUrl == null || mUrl.length() == 0) {
            return;
        }
        // Each playback gets a new engine, and the settings held in fields are copied onto it
        // before the source is set.
        mMediaPlayer = createPlayer();
        mMediaPlayer.setPlayerEventListener(this);
        mMediaPlayer.initPlayer();
        mMediaPlayer.setLooping(mIsLooping);
        mMediaPlayer.setSpeed(mSpeed);
        float volume = mIsMute ? 0f : 1f;
        mMediaPlayer.setVolume(volume, volume);
        mRenderView.attachToPlayer(mMediaPlayer);
        mMediaPlayer.setDataSource(mUrl, mHeaders);
        if (mMediaPlayer == null) {
            // the engine refused the source and onError already released it
            return;
        }
        mMediaPlayer.prepareAsync();
        setPlayState(STATE_PREPARING);
        // components added since the last screen change learn the screen state here
        setPlayerState(mIsFullScreen ? PLAYER_FULL_SCREEN : PLAYER_NORMAL);
    }

    public void pause() {
        // Only a playing engine is paused, so a second pause does not resend STATE_PAUSED.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            setPlayState(STATE_PAUSED);
        }
    }

    /**
     * Releases the engine (after an error it is gone already); the view is idle again and start()
     * plays the URL from the beginning.
     */
    public void release() {
        // An idle view has no engine, so a second release changes nothing.
        if (mCurrentPlayState != STATE_IDLE) {
            if (mMediaPlayer != null) {
                releasePlayer();
            }
            mCurrentPosition = 0;
            setPlayState(STATE_IDLE);
        }
    }

    private void releasePlayer() {
        // Detached first, so the render view stops handing its surface to this engine and the
        // engine no longer reports to this view.
        mRenderView.attachToPlayer(null);
        mMediaPlayer.setPlayerEventListener(null);
        mMediaPlayer.release();
        mMediaPlayer = null;
        // The size is unknown until the next engine reports one.
        mVideoSize[0] = 0;
        mVideoSize[1] = 0;
    }

    /**
     * Plays the URL again, from the beginning or from where it stopped.
     */
    public void replay(boolean resetPosition) {
        // With resetPosition false, onPrepared seeks the new engine to the saved position: stopped
        // at 42000 ms, replay(false) prepares again and seeks to 42000.
        if (resetPosition) {
            mCurrentPosition = 0;
        } else {
            // refreshes the position while playing; after an error the last one known stays
            getCurrentPosition();
        }
        if (mMediaPlayer != null) {
            releasePlayer();
        }
        startPlay();
    }

    public void replay() {
        replay(true);
    }

    protected boolean isInPlaybackState() {
        // Engine calls are allowed only between prepare and completion or error.
        return mMediaPlayer != null && mCurrentPlayState != STATE_ERROR && mCurrentPlayState != STATE_IDLE
                && mCurrentPlayState != STATE_PREPARING && mCurrentPlayState != STATE_PLAYBACK_COMPLETED;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public void seekTo(long pos) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(pos);
        }
    }

    public long getDuration() {
        // Returns 0 instead of an engine value before prepare and after completion or error.
        return isInPlaybackState() ? mMediaPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        if (isInPlaybackState()) {
            // Saved on each read, so replay(false) can resume from it.
            mCurrentPosition = mMediaPlayer.getCurrentPosition();
            return mCurrentPosition;
        }
        // Outside a playback state the saved position is kept but 0 is returned.
        return 0;
    }

    public void setMute(boolean isMute) {
        mIsMute = isMute;
        if (mMediaPlayer != null) {
            // Without an engine only the flag is stored; startPlay applies it.
            float volume = isMute ? 0f : 1f;
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    public boolean isMute() {
        return mIsMute;
    }

    /**
     * Not stored: each new engine starts at full volume, or at 0 when muted.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
        if (mMediaPlayer != null) {
            mMediaPlayer.setSpeed(speed);
        }
    }

    public float getSpeed() {
        // With an engine its own speed is returned; otherwise the speed the next engine will get.
        return mMediaPlayer != null ? mMediaPlayer.getSpeed() : mSpeed;
    }

    public void setLooping(boolean looping) {
        mIsLooping = looping;
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(looping);
        }
    }

    /**
     * 0 fits the video in, 3 fills the view, 5 covers it.
     */
    public void setScreenScaleType(int screenScaleType) {
        mCurrentScreenScaleType = screenScaleType;
        mRenderView.setScaleType(screenScaleType);
    }

    public int[] getVideoSize() {
        return mVideoSize;
    }

    public Bitmap doScreenShot() {
        return mRenderView.doScreenShot();
    }

    public boolean isFullScreen() {
        return mIsFullScreen;
    }

    /**
     * Moves the player into the Activity's content over everything else, without the status bar.
     */
    public void startFullScreen() {
        Activity activity = PlayerUtils.scanForActivity(getContext());
        // Already full screen, or no Activity behind the context, leaves everything as it is.
        if (mIsFullScreen || activity == null) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        mIsFullScreen = true;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Removed first because a view can have only one parent; the container keeps its children,
        // so video and controller move together.
        removeView(mPlayerContainer);
        content.addView(mPlayerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setPlayerState(PLAYER_FULL_SCREEN);
    }

    /**
     * Puts the player back in this view.
     */
    public boolean stopFullScreen() {
        Activity activity = PlayerUtils.scanForActivity(getContext());
        // Returns false when nothing moved, so callers can tell whether full screen was left.
        if (!mIsFullScreen || activity == null) {
            return false;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        mIsFullScreen = false;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        content.removeView(mPlayerContainer);
        addView(mPlayerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setPlayerState(PLAYER_NORMAL);
        return true;
    }

    protected void setPlayState(int playState) {
        mCurrentPlayState = playState;
        if (mVideoController != null) {
            mVideoController.setPlayState(playState);
        }
    }

    protected void setPlayerState(int playerState) {
        mCurrentPlayerState = playerState;
        if (mVideoController != null) {
            mVideoController.setPlayerState(playerState);
        }
    }

    @Override
    public void onPrepared() {
        setPlayState(STATE_PREPARED);
        // A position saved for replay(false) is restored before playing; zero starts at the
        // beginning.
        if (mCurrentPosition > 0) {
            mMediaPlayer.seekTo(mCurrentPosition);
        }
        // Playback begins as soon as it is prepared, without waiting for another start call.
        mMediaPlayer.start();
        setPlayState(STATE_PLAYING);
    }

    @Override
    public void onError() {
        // Releasing here leaves mMediaPlayer null, which isInPlaybackState also rejects.
        if (mMediaPlayer != null) {
            releasePlayer();
        }
        setPlayState(STATE_ERROR);
    }

    @Override
    public void onCompletion() {
        // A finished video replays from the start even with replay(false), since the position is
        // zeroed here and getCurrentPosition does not refresh it in this state.
        mCurrentPosition = 0;
        setPlayState(STATE_PLAYBACK_COMPLETED);
    }

    @Override
    public void onInfo(int what, int extra) {
        if (what == AbstractPlayer.MEDIA_INFO_BUFFERING_START) {
            setPlayState(STATE_BUFFERING);
        } else if (what == AbstractPlayer.MEDIA_INFO_BUFFERING_END) {
            setPlayState(STATE_BUFFERED);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        // Updated in place, so an array taken from getVideoSize shows the new size.
        mVideoSize[0] = width;
        mVideoSize[1] = height;
        mRenderView.setVideoSize(width, height);
    }

    public void setData(JSONObject data, boolean isLive, boolean openCache, int radius) {
    }

    public void addComponent(JSONObject json) {
    }

    public void updateData(int index, VideoInfoModel bean) {
    }

    public void updateAll(List<VideoInfoModel> list) {
    }

    public void addVipView() {
    }

    public void removeVipView() {
    }

    public void next() {
    }

    public void prev() {
    }

    public void playIndex(int index) {
    }

    public void enterFullScreen() {
    }

    public void exitFullScreen() {
    }

    public void openDanmaku() {
    }

    public void closeDanmaku() {
    }

    public void addDanmaku(String text, boolean isSelf) {
    }

    public void addDanmakus(JSONArray danmakus) {
    }

    public void clearDanmaku() {
    }

    public void skip() {
    }

    public void clean() {
    }

    public void dlnaStop() {
    }

    public void showDlnaControlView() {
    }

    public void showUserLabel() {
    }

    public void hideUserLabel() {
    }

    public void addUser(User user) {
    }

    public void updateUsers(List<User> users) {
    }

    public void updateMine(String avatar, String name) {
    }

    public void showTime() {
    }

    public void updateTime(String time, String kll) {
    }

    public JSONObject getCurrentItem() {
        return null;
    }

    public boolean isLock() {
        // A view with no controller is never locked.
        return mVideoController != null && mVideoController.isLocked();
    }

    public void showSelectView() {
    }

    public void showDlnaView() {
    }

    public void showSpeedView() {
    }

    public interface OnActionListener {
        void onClick(JSONObject obj);
    }
}

/*
 * mState is the view's own record of the cast. push sets it before the renderer answers, and
 * Monitor callbacks later correct it. Seek bar progress, mPosition and the duration are all in
 * seconds and are multiplied by 1000 only to format labels. The OxDlnaDv singleton supplies the
 * controller, keeps the current device and owns the volume receiver this view registers and
 * unregisters.
 */
package com.gardavex.oxeplayer.oxe.view.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardavex.oxeplayer.OxDlnaDv;
import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.dlna.manager.IController;
import com.gardavex.oxeplayer.oxe.bean.VideoInfoModel;
import com.gardavex.oxeplayer.oxe.exo.ControlWrapper;
import com.gardavex.oxeplayer.oxe.exo.IControlComponent;
import com.gardavex.oxeplayer.upnp.upnp.Device;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote control shown over the player while its item plays on a DLNA renderer. dlnaShow(Device)
 * pauses the local player and pushes the item's url through OxDlnaDv's controller; the panel then
 * offers pause/resume, seek and exit (which stops the push and resumes the local player). The
 * renderer's states reach the listener as codes 22 playing, 23 paused, 24 stopped, 25 error, 26
 * completed. Positions on the renderer are in seconds.
 */
public class DlnaControlView extends FrameLayout implements IControlComponent {
    /**
     * Local record of the cast state, not a value read back from the renderer.
     */
    private static final int STOPPED = 0, PLAYING = 1, PAUSED = 2;

    private ControlWrapper mControlWrapper;
    private VideoInfoModel mBean;
    private OnActionListener mListener;
    private Device mDevice;
    /**
     * Ensures OxDlnaDv's receiver is registered at most once by this view and is unregistered only
     * if this view registered it.
     */
    private boolean mRegistered;
    private int mState = STOPPED;
    /**
     * Last known renderer position in seconds. Resume restarts from it, and the end of a drag sets
     * it from the bar.
     */
    private int mPosition;
    /**
     * True while the user drags the bar, so that renderer progress updates do not move the thumb
     * under the finger.
     */
    private boolean mSeeking;

    private final TextView mName;
    private final TextView mStateText;
    private final TextView mCurrTime;
    private final TextView mTotalTime;
    private final SeekBar mSeekBar;
    private final Button mPlayButton;

    public DlnaControlView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_dlna_control_view, this, true);
        setVisibility(GONE);
        mName = findViewById(R.id.dlna_ctl_name);
        mStateText = findViewById(R.id.dlna_ctl_state);
        mCurrTime = findViewById(R.id.dlna_ctl_curr);
        mTotalTime = findViewById(R.id.dlna_ctl_total);
        mSeekBar = findViewById(R.id.dlna_ctl_seek);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress is in seconds and stringForTime takes milliseconds, so a bar at 75
                    // passes 75000. During a drag only the label changes; the seek is sent when
                    // the touch ends.
                    mCurrTime.setText(VodControlView.stringForTime(progress * 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mSeeking = false;
                // A seek is sent only while a device is set and the cast is playing or paused.
                // Dragging while stopped only moves the bar, and the next push resets it to 0.
                if (mDevice != null && mState != STOPPED) {
                    mPosition = seekBar.getProgress();
                    // mPosition changes before the renderer confirms the seek, so a resume right
                    // after it starts from the new spot.
                    controller().seek(mDevice, mPosition);
                }
            }
        });
        mPlayButton = findViewById(R.id.dlna_ctl_play);
        mPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // What the button does depends on mState: it pauses while playing, resumes from
                // mPosition while paused, and starts a fresh push from 0 while stopped.
                if (mState == PLAYING) {
                    controller().pause(mDevice);
                } else if (mState == PAUSED) {
                    controller().resume(mDevice, mPosition);
                } else {
                    push();
                }
            }
        });
        findViewById(R.id.dlna_ctl_exit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
                if (mControlWrapper != null) {
                    // Local playback restarts from wherever it was when dlnaShow paused it.
                    mControlWrapper.start();
                }
            }
        });
    }

    public void setVideoBean(VideoInfoModel bean) {
        mBean = bean;
    }

    public void setOnActionListener(OnActionListener listener) {
        mListener = listener;
    }

    /**
     * Pushes the item to device and shows the panel. The volume receiver of OxDlnaDv is registered
     * once, so the volume keys reach the page while casting.
     */
    public void dlnaShow(Device device) {
        mDevice = device;
        OxDlnaDv.getInstance().setmCurDevice(device);
        mName.setText(getContext().getString(R.string.oxc_dlna_casting, device.getFriendlyName()));
        // If OxDlnaDv has no context yet, registration is skipped and tried again on the next
        // dlnaShow(Device).
        if (!mRegistered && OxDlnaDv.getInstance().getContext() != null) {
            OxDlnaDv.getInstance().registerReceiver();
            mRegistered = true;
        }
        // push returns early without a bean, yet the panel is still shown, then with no cast sent.
        push();
        dlnaShow();
    }

    /**
     * Shows the panel again for the device picked last; without one it does nothing.
     */
    public void dlnaShow() {
        if (mDevice == null) {
            return;
        }
        if (mControlWrapper != null) {
            // The local player is paused every time the panel appears, so local and remote
            // playback do not run together.
            mControlWrapper.pause();
        }
        setVisibility(VISIBLE);
        bringToFront();
    }

    /**
     * Ends the push on the device and hides the panel.
     */
    public void stop() {
        // No stop command is sent when the cast is already stopped, but the state and visibility
        // are reset either way.
        if (mDevice != null && mState != STOPPED) {
            controller().stop(mDevice);
        }
        setState(STOPPED);
        setVisibility(GONE);
    }

    public void unregisterReceiver() {
        if (mRegistered) {
            OxDlnaDv.getInstance().unregisterReceiver();
            mRegistered = false;
        }
    }

    private IController controller() {
        // Looked up on every call, so it always uses the controller OxDlnaDv holds at that moment.
        return OxDlnaDv.getInstance().getmController();
    }

    private void push() {
        if (mDevice == null || mBean == null) {
            return;
        }
        // Every push starts at position 0; the renderer's progress updates move it from there.
        mPosition = 0;
        mSeekBar.setProgress(0);
        // Counted as playing from here, so pause and stop reach a renderer still connecting
        setState(PLAYING);
        mStateText.setText(R.string.oxc_dlna_connecting);
        IController controller = controller();
        // The monitor goes on before play so the first states are not missed
        controller.setPlayMonitor(new Monitor(mDevice));
        controller.play(mDevice, mBean.getUrl());
    }

    /**
     * Keeps the status text and the button label in step with mState. onError writes its own text
     * after this call, because this method would otherwise overwrite it.
     */
    private void setState(int state) {
        mState = state;
        if (state == PLAYING) {
            mStateText.setText(R.string.oxc_dlna_playing);
            mPlayButton.setText(R.string.oxc_dlna_pause);
        } else if (state == PAUSED) {
            mStateText.setText(R.string.oxc_dlna_paused);
            mPlayButton.setText(R.string.oxc_dlna_resume);
        } else {
            mStateText.setText(R.string.oxc_dlna_stopped);
            mPlayButton.setText(R.string.oxc_dlna_play);
        }
    }

    /**
     * Reports are sent only from a Monitor, which exists only after push checked mDevice, so the
     * device name is available here.
     */
    private void report(int code, String text) {
        if (mListener == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("code", code);
            json.put("text", text);
            json.put("device", mDevice.getFriendlyName());
            if (mBean != null) {
                json.put("url", mBean.getUrl());
            }
            // The listener receives an object such as
            // {"code":23,"text":…,"device":name,"url":url}; "url" is left out when there is no
            // bean.
            mListener.onClick(json);
        } catch (JSONException e) {
        }
    }

    /**
     * The renderer's state changes, on the main thread.
     */
    private class Monitor implements IController.PlayerMonitor {
        /**
         * The device this push went to. Callbacks address it even if mDevice changes later.
         */
        private final Device device;

        Monitor(Device device) {
            this.device = device;
        }

        @Override
        public void onPreparing() {
        }

        @Override
        public void onPlay() {
            setState(PLAYING);
            // The duration is requested once playback starts; the answer arrives in
            // onGetMediaDuration and sets the bar's maximum.
            controller().getMediaDuration(device);
            report(22, "投屏播放");
        }

        @Override
        public void onPause() {
            setState(PAUSED);
            report(23, "投屏暂停");
        }

        @Override
        public void onStop() {
            setState(STOPPED);
            report(24, "投屏停止");
        }

        @Override
        public void onError() {
            setState(STOPPED);
            // Set after setState, which would otherwise replace it with the stopped text.
            mStateText.setText(R.string.oxc_dlna_error);
            report(25, "投屏错误");
        }

        @Override
        public void onProgressUpdated(int position) {
            if (!mSeeking) {
                mPosition = position;
                mSeekBar.setProgress(position);
                mCurrTime.setText(VodControlView.stringForTime(position * 1000));
            }
        }

        @Override
        public void onComplete() {
            setState(STOPPED);
            report(26, "投屏播放完成");
        }

        @Override
        public void onGetMediaDuration(int duration) {
            // The duration in seconds becomes the bar's maximum, so the bar's progress and
            // mPosition share one unit.
            mSeekBar.setMax(duration);
            mTotalTime.setText(VodControlView.stringForTime(duration * 1000));
        }

        @Override
        public void onSeekComplete() {
            // A renderer may play on after a seek; a paused cast stays paused
            if (mState == PAUSED) {
                controller().pause(device);
            }
        }

        @Override
        public void onGetMaxVolume(int maxVolume) {
        }

        @Override
        public void onVolumeChanged(int volume) {
        }

        @Override
        public void onMuteStatusChanged(boolean mute) {
        }

        @Override
        public void onPlayItemChanged() {
        }
    }

    @Override
    public void attach(ControlWrapper controlWrapper) {
        // The wrapper pauses local playback when the panel shows and restarts it on exit. It stays
        // null until attach, and both of those uses check for null.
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

    public interface OnActionListener {
        void onClick(JSONObject json);
    }
}

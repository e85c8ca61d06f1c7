/*
 * Builds the standard on-screen controller for a video player and turns player events into JSON
 * messages for one listener. addDefaultControlComponent wires the title, bottom or live bar,
 * preparation, gesture and DLNA views, and stores the listener and video bean. After that, state
 * callbacks from the base controller drive this class. They update the loading spinner, error
 * panel, replay, lock and screenshot buttons, and report each change as a JSON object with a
 * numeric "code". The listener, bean, title and bottom fields are set only by
 * addDefaultControlComponent, so callbacks that use them depend on it having run first.
 */
package com.gardavex.oxeplayer.oxe.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.oxe.bean.VideoInfoModel;
import com.gardavex.oxeplayer.oxe.exo.GestureVideoController;
import com.gardavex.oxeplayer.oxe.exo.player.L;
import com.gardavex.oxeplayer.oxe.exo.player.PlayerUtils;
import com.gardavex.oxeplayer.oxe.exo.player.VideoView;
import com.gardavex.oxeplayer.oxe.util.AssetUtil;
import com.gardavex.oxeplayer.oxe.util.ImageSaveTask;
import com.gardavex.oxeplayer.oxe.view.component.BottomView;
import com.gardavex.oxeplayer.oxe.view.component.DlnaControlView;
import com.gardavex.oxeplayer.oxe.view.component.GestureView;
import com.gardavex.oxeplayer.oxe.view.component.LiveControlView;
import com.gardavex.oxeplayer.oxe.view.component.PrepareView;
import com.gardavex.oxeplayer.oxe.view.component.TitleView;
import com.gardavex.oxeplayer.oxe.widget.SmartImageView;
import com.gardavex.oxeplayer.upnp.upnp.Device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandardVideoController extends GestureVideoController implements View.OnClickListener {
    /**
     * Video bean set by addDefaultControlComponent; its vid, uid and url are copied into outgoing
     * JSON events, and the prepared and completed states check it for null first.
     */
    private VideoInfoModel bean;
    /**
     * Created only in addDefaultControlComponent, so showDlnaControlView and dlnaStop guard
     * against null.
     */
    private DlnaControlView dlnaView;
    private LinearLayout errorLayout;
    /**
     * Single sink for every JSON event this controller emits; each send checks it for null, so a
     * null listener just drops events.
     */
    private VideoView.OnActionListener listener;
    /**
     * Stays null in live mode, which the visibility handler checks before forwarding.
     */
    private BottomView mBottomView;
    protected SmartImageView shotImage;
    protected ProgressBar mLoadingProgress;//缓冲
    protected ImageView mLockButton;//锁屏
    protected ImageView mShotButton;//截图
    private OnProcessListener mOnProcessListener;//播放进度监听
    private TitleView mTitleView;
    private ImageView replayBtn;//重新播放按钮
    /**
     * Set by showShot; the visibility and full-screen handlers show the screenshot button only
     * while this is true.
     */
    private boolean showShot;//是否显示截图按钮

    @Override
    protected int getLayoutId() {
        return R.layout.layout_standard_controller;
    }

    @Override
    protected void initView() {
        // The base initView must run first so the inflated layout exists before the lookups below.
        super.initView();
        mLockButton = findViewById(R.id.lock);
        mShotButton = findViewById(R.id.iv_shot);
        shotImage = findViewById(R.id.snapshot_image);
        mLockButton.setOnClickListener(this);
        mShotButton.setOnClickListener(this);
        mLoadingProgress = findViewById(R.id.loading);
        replayBtn = findViewById(R.id.iv_replay);
        // Replay button restarts with replay(true), while the error panel's status button below
        // uses replay(false) after hiding the panel.
        replayBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                mControlWrapper.replay(true);
            }
        });
        errorLayout = findViewById(R.id.error_view);
        findViewById(R.id.status_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                errorLayout.setVisibility(GONE);
                mControlWrapper.replay(false);
            }
        });
    }

    public StandardVideoController(Context context) {
        this(context, null);
    }

    public StandardVideoController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StandardVideoController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Hiding uses INVISIBLE, so the button keeps its layout space. The full-screen paths hide with
     * GONE instead.
     */
    public void showShot(boolean show) {
        showShot = show;
        if (show) {
            mShotButton.setVisibility(VISIBLE);
        } else {
            mShotButton.setVisibility(INVISIBLE);
        }
    }

    /**
     * Wires all child components from the params options and must run before taps or state changes
     * reach the handlers that use mTitleView, mBottomView, bean or listener. Keys that are missing
     * fall back to the defaults below: showBack and showDefinition true, slider colour red, alpha
     * "1.0" and an empty background holder.
     */
    public void addDefaultControlComponent(final TitleView title, boolean isLive, final BottomView bottom,
                                           JSONObject params, final VideoInfoModel bean, final VideoView.OnActionListener listener) {
        this.listener = listener;
        this.bean = bean;
        JSONObject showDlnaOption = params.optJSONObject("showDlna");
        JSONObject showMoreOption = params.optJSONObject("showMore");
        JSONObject showDunmakuOption = params.optJSONObject("showDunmaku");
        String backgroundHolder = params.optString("backgroundHolder", "");
        String backgroundAlpha = params.optString("backgroundAlpha", "1.0");
        String sliderColor = params.optString("sliderColor", "#ff0000");
        // Float.parseFloat needs backgroundAlpha to be a numeric string such as the default "1.0";
        // anything else throws NumberFormatException out of this method.
        float alpha = Float.parseFloat(backgroundAlpha);
        boolean showBack = params.optBoolean("showBack", true);
        boolean showDefinition = params.optBoolean("showDefinition", true);
        bottom.showDefinition(showDefinition);

        PrepareView prepareView = new PrepareView(getContext());//准备播放界面
        prepareView.setBackgroundHolder(backgroundHolder, bean.getThumb(), alpha);
        prepareView.setClickStart();
        dlnaView = new DlnaControlView(getContext());
        dlnaView.setVideoBean(bean);
        // Events from the DLNA view go to the outer listener unchanged, with no bean fields added.
        dlnaView.setOnActionListener(new DlnaControlView.OnActionListener() {
            @Override
            public void onClick(JSONObject json) {
                if (listener != null) {
                    listener.onClick(json);
                }
            }
        });
        title.showShotDlna(showDlnaOption, showMoreOption, showDunmakuOption);
        // Picking a device in the title bar opens the DLNA control view for that device.
        title.setListener(new TitleView.DlnaListener() {
            @Override
            public void onClick(Device device) {
                dlnaView.dlnaShow(device);
            }
        });
        title.setOnActionListener(new TitleView.OnActionListener() {
            @Override
            public void onClick(JSONObject json) {
                if (listener != null) {
                    listener.onClick(json);
                }
            }
        });
        title.showBack(showBack);
        bottom.setSliderColor(sliderColor);
        mTitleView = title;
        mBottomView = bottom;
        // Keeps the title and bottom bars in step with the prepare view's visibility and
        // animation, alongside onVisibilityChanged below.
        prepareView.setOnVisibilityChanged(new PrepareView.OnVisibilityChanged() {
            @Override
            public void onClick(boolean visible, Animation anim) {
                mTitleView.onVisibilityChanged(visible, anim);
                mBottomView.onVisibilityChanged(visible, anim);
            }
        });
        GestureView gestureControlView = new GestureView(getContext());
        // Components added in every mode; the live bar or the bottom bar is added next, never
        // both.
        addControlComponent(prepareView, dlnaView, title, gestureControlView);
        // Live mode uses LiveControlView, whose events gain vid and uid. Otherwise the bottom
        // bar's events also gain url. In both, a JSONException drops the event silently.
        if (isLive) {
            JSONArray styles = params.optJSONArray("styles");
            LiveControlView liveView = new LiveControlView(getContext());
            liveView.setStyles(styles);
            liveView.showBack(showBack);
            liveView.setOnActionListener(new LiveControlView.OnActionListener() {
                @Override
                public void onClick(JSONObject json) {
                    try {
                        json.put("vid", bean.getVid());
                        json.put("uid", bean.getUid());
                        if (listener != null) {
                            listener.onClick(json);
                        }
                    } catch (JSONException e) {
                    }
                }
            });
            addControlComponent(liveView);
        } else {
            bottom.setOnActionListener(new BottomView.OnActionListener() {
                @Override
                public void onClick(JSONObject json) {
                    try {
                        json.put("vid", bean.getVid());
                        json.put("uid", bean.getUid());
                        json.put("url", bean.getUrl());
                        if (listener != null) {
                            listener.onClick(json);
                        }
                    } catch (JSONException e) {
                    }
                }
            });
            addControlComponent(bottom);
        }
        // Position changes are turned off for live streams and turned on for on-demand video.
        setCanChangePosition(!isLive);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Any confirmed single tap first closes the title bar's more-menu, then the base class
        // handles the tap.
        mTitleView.hideMoreMenu();
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The lock button toggles lock state through the wrapper, and the result comes back
        // through onLockStateChanged.
        if (viewId == R.id.lock) {
            mControlWrapper.toggleLockState();
        } else if (viewId == R.id.iv_shot) {
            // Shows the captured frame at once in shotImage, then starts the save task two seconds
            // later on a Handler built on the current thread.
            final Bitmap screenshot = mControlWrapper.doScreenShot();
            shotImage.setImageBitmap(screenshot);
            shotImage.setVisibility(VISIBLE);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    new ImageSaveTask(getContext(), shotImage, screenshot).execute();
                }
            }, 2000);
        }
    }

    @Override
    protected void onLockStateChanged(boolean isLocked) {
        // The selected state drives the lock icon, and a toast confirms each change.
        if (isLocked) {
            mLockButton.setSelected(true);
            Toast.makeText(getContext(), R.string.dkplayer_locked, Toast.LENGTH_SHORT).show();
        } else {
            mLockButton.setSelected(false);
            Toast.makeText(getContext(), R.string.dkplayer_unlocked, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onVisibilityChanged(boolean isVisible, Animation anim) {
        // While locked, the title and bottom bars keep their current visibility; only the lock and
        // screenshot buttons below still respond.
        if (!mControlWrapper.isLocked()) {//没有锁住时才显示和隐藏底部控制栏和标题栏
            if (mTitleView != null) {
                mTitleView.onVisibilityChanged(isVisible, anim);
            }
            if (mBottomView != null) {
                mBottomView.onVisibilityChanged(isVisible, anim);
            }
        }
        // Lock and screenshot buttons are managed here only in full screen. When shown, they
        // change only from GONE, so a visible button does not replay the animation on each
        // repeated show.
        if (mControlWrapper.isFullScreen()) {
            if (isVisible) {
                if (mLockButton.getVisibility() == GONE) {
                    mLockButton.setVisibility(VISIBLE);
                    if (anim != null) {
                        mLockButton.startAnimation(anim);
                    }
                }
                if (showShot) {
                    if (mShotButton.getVisibility() == GONE) {
                        mShotButton.setVisibility(VISIBLE);
                        if (anim != null) {
                            mShotButton.startAnimation(anim);
                        }
                    }
                }
            } else {
                mLockButton.setVisibility(GONE);
                if (anim != null) {
                    mLockButton.startAnimation(anim);
                }
                if (showShot) {
                    mShotButton.setVisibility(GONE);
                    if (anim != null) {
                        mShotButton.startAnimation(anim);
                    }
                }
            }
        }
    }

    @Override
    protected void onPlayerStateChanged(int playerState) {
        super.onPlayerStateChanged(playerState);
        switch (playerState) {
            case VideoView.PLAYER_NORMAL:
                L.e("PLAYER_NORMAL");
                // Leaving full screen resets the controller to MATCH_PARENT in both directions,
                // hides the full-screen-only buttons and sends isFull 0 with code 13.
                setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                mLockButton.setVisibility(GONE);
                mShotButton.setVisibility(GONE);
                try {
                    JSONObject json = new JSONObject();
                    json.put("isFull", 0);
                    json.put("code", 13);
                    if (listener != null) {
                        listener.onClick(json);
                    }
                    break;
                } catch (JSONException e) {
                    break;
                }
            // On entering full screen, the lock and screenshot buttons match whether the controls
            // are currently showing, and the event sends isFull 1 with code 13.
            case VideoView.PLAYER_FULL_SCREEN:
                L.e("PLAYER_FULL_SCREEN");
                if (isShowing()) {
                    mLockButton.setVisibility(VISIBLE);
                    if (this.showShot) {
                        mShotButton.setVisibility(VISIBLE);
                    }
                } else {
                    mLockButton.setVisibility(GONE);
                    mShotButton.setVisibility(GONE);
                }
                try {
                    JSONObject json = new JSONObject();
                    json.put("isFull", 1);
                    json.put("code", 13);
                    if (listener != null) {
                        listener.onClick(json);
                        break;
                    }
                } catch (JSONException e) {
                    break;
                }
                break;
        }

        // With a display cutout, the lock button's existing layout params get fresh side margins.
        // Portrait and reverse landscape use 24dp per side, while landscape adds the cutout
        // height. For example, at density 2.0 with a cutout of 80px, landscape margins are 48 + 80
        // = 128px. Other requested orientations leave the margins unchanged.
        if (this.mActivity != null && hasCutout()) {
            int orientation = this.mActivity.getRequestedOrientation();
            int dp24 = PlayerUtils.dp2px(getContext(), 24.0f);
            int cutoutHeight = getCutoutHeight();
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                FrameLayout.LayoutParams lblp = (FrameLayout.LayoutParams) this.mLockButton.getLayoutParams();
                lblp.setMargins(dp24, 0, dp24, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                FrameLayout.LayoutParams lblp = (FrameLayout.LayoutParams) this.mLockButton.getLayoutParams();
                lblp.setMargins(cutoutHeight + dp24, 0, cutoutHeight + dp24, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                FrameLayout.LayoutParams lblp = (FrameLayout.LayoutParams) this.mLockButton.getLayoutParams();
                lblp.setMargins(dp24, 0, dp24, 0);
            }
        }
    }

    @Override
    protected void onPlayStateChanged(int playState) {
        super.onPlayStateChanged(playState);
        // Replay is hidden on every state change and shown again only when playback completes.
        replayBtn.setVisibility(GONE);
        switch (playState) {
            case VideoView.STATE_IDLE:
                L.e("STATE_IDLE");
                // Idle clears the lock button's selected look and hides both the spinner and the
                // error panel.
                mLockButton.setSelected(false);
                mLoadingProgress.setVisibility(GONE);
                this.errorLayout.setVisibility(View.GONE);
                return;
            case VideoView.STATE_PLAYING:
                L.e("STATE_PLAYING");
                mLoadingProgress.setVisibility(GONE);
                // videoSize holds width at index 0 and height at index 1.
                int[] videoSize = mControlWrapper.getVideoSize();
                int w = videoSize[0];
                int h = videoSize[1];
                // 缩放模式0时按视频宽高选择缩放类型
                if (AssetUtil.getInstance().getScaleMode() == 0) {
                    // In mode 0 the scale type follows the video's shape. 1920x1080 has w >= h, so
                    // it gets 0; 720x1280 gets 5. Modes 1 to 3 fix the type, and any other mode
                    // value leaves it unchanged.
                    if (w >= h) {
                        mControlWrapper.setScreenScaleType(0);
                    } else {
                        mControlWrapper.setScreenScaleType(5);
                    }
                } else if (AssetUtil.getInstance().getScaleMode() == 1) {
                    mControlWrapper.setScreenScaleType(0);
                } else if (AssetUtil.getInstance().getScaleMode() == 2) {
                    mControlWrapper.setScreenScaleType(3);
                } else if (AssetUtil.getInstance().getScaleMode() == 3) {
                    mControlWrapper.setScreenScaleType(5);
                }
                // Reaching playing sends code 6 with no bean fields.
                if (listener != null) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("code", 6);
                        json.put("text", "播放");
                        listener.onClick(json);
                    } catch (JSONException e) {
                    }
                }
                break;
            // Pause hides the spinner and sends code 7.
            case VideoView.STATE_PAUSED:
                L.e("STATE_PAUSED");
                mLoadingProgress.setVisibility(GONE);
                if (listener != null) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("code", 7);
                        json.put("text", "暂停");
                        listener.onClick(json);
                    } catch (JSONException e) {
                    }
                }
                break;
            // Preparing and buffering only show the spinner and send nothing to the listener.
            case VideoView.STATE_PREPARING:
                L.e("STATE_PREPARING");
                mLoadingProgress.setVisibility(VISIBLE);
                return;
            // Prepared sends code 20, adding vid, uid and url only when a bean was supplied.
            case VideoView.STATE_PREPARED:
                L.e("STATE_PREPARED");
                mLoadingProgress.setVisibility(GONE);
                try {
                    JSONObject json = new JSONObject();
                    json.put("text", "开始播放");
                    if (bean != null) {
                        json.put("vid", bean.getVid());
                        json.put("uid", bean.getUid());
                        json.put("url", bean.getUrl());
                    }
                    json.put("code", 20);
                    if (listener != null) {
                        listener.onClick(json);
                        break;
                    }
                } catch (JSONException e) {
                    break;
                }
                break;
            case VideoView.STATE_BUFFERING:
                L.e("STATE_BUFFERING");
                mLoadingProgress.setVisibility(VISIBLE);
                return;
            // Buffering finished hides the spinner and sends code 8.
            case VideoView.STATE_BUFFERED:
                L.e("STATE_BUFFERED");
                mLoadingProgress.setVisibility(GONE);
                if (listener != null) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("code", 8);
                        json.put("text", "缓冲");
                        listener.onClick(json);
                    } catch (JSONException e) {
                    }
                }
                break;
            // An error hides the spinner and shows the error panel, whose status button hides it
            // again and retries through replay(false). The listener gets code 9.
            case VideoView.STATE_ERROR:
                L.e("STATE_ERROR");
                this.mLoadingProgress.setVisibility(GONE);
                this.errorLayout.setVisibility(View.VISIBLE);
                if (listener != null) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("code", 9);
                        json.put("text", "网络错误");
                        listener.onClick(json);
                        break;
                    } catch (JSONException e) {
                        break;
                    }
                }
                break;
            // Completion hides the spinner, lock and screenshot buttons, shows replay and sends
            // code 17, with bean fields when a bean exists.
            case VideoView.STATE_PLAYBACK_COMPLETED:
                L.e("STATE_PLAYBACK_COMPLETED");
                mLoadingProgress.setVisibility(GONE);
                mLockButton.setVisibility(GONE);
                mShotButton.setVisibility(GONE);
                replayBtn.setVisibility(VISIBLE);
                try {
                    JSONObject json = new JSONObject();
                    if (this.bean != null) {
                        json.put("vid", bean.getVid());
                        json.put("uid", bean.getUid());
                        json.put("url", bean.getUrl());
                    }
                    json.put("text", "播放结束");
                    json.put("code", 17);
                    if (listener != null) {
                        listener.onClick(json);
                        return;
                    }
                    return;
                } catch (JSONException e) {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Only the position reaches the progress listener; duration is received but not used here.
     */
    public void setProgress(int duration, int position) {
        if (mOnProcessListener != null) {
            mOnProcessListener.onProcessChanged(position);
        }
    }

    public void setOnProcessListener(OnProcessListener l) {
        mOnProcessListener = l;
    }


    @Override
    public boolean onBackPressed() {
        // Back while locked is consumed: the controls are shown with a hint toast instead of
        // leaving. In full screen, back exits full screen and returns that call's result.
        // Otherwise the base class decides.
        if (isLocked()) {
            show();
            Toast.makeText(getContext(), R.string.dkplayer_lock_tip, Toast.LENGTH_SHORT).show();
            return true;
        }
        if (mControlWrapper.isFullScreen()) {
            return stopFullScreen();
        }
        return super.onBackPressed();
    }


    public void showDlnaControlView() {
        if (dlnaView != null) {
            dlnaView.dlnaShow();
        }
    }

    /**
     * Stops DLNA playback and then unregisters the DLNA view's receiver; nothing happens if
     * addDefaultControlComponent never created the view.
     */
    public void dlnaStop() {
        if (dlnaView != null) {
            dlnaView.stop();
            dlnaView.unregisterReceiver();
        }
    }

    /**
     * Callback for playback position as forwarded by setProgress.
     */
    public interface OnProcessListener {
        void onProcessChanged(int position);
    }

}

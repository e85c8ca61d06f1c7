/*
 * Draws the player's title bar overlay: title, back buttons, danmaku, DLNA cast and "more"
 * buttons, plus panels for the more menu, the DLNA device picker, the user list and a time
 * display. The player controller hands over a ControlWrapper through attach, then drives the bar
 * through onVisibilityChanged, onPlayerStateChanged and onLockStateChanged. These call setIsSH,
 * which picks which buttons to show from the fullscreen state, the showBack flag and the JSON
 * configs given to showShotDlna. User actions leave through four listener interfaces; back and
 * user-list taps reach OnActionListener as JSON objects carrying "text" and "code". attach must
 * come before any click or state callback, since most handlers call mControlWrapper directly.
 */
package com.gardavex.oxeplayer.oxe.view.component;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardavex.oxeplayer.OxDlnaDv;
import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.dlna.manager.DLNADeviceManager;
import com.gardavex.oxeplayer.oxe.adapter.DlnaAdapter;
import com.gardavex.oxeplayer.oxe.adapter.UserAdapter;
import com.gardavex.oxeplayer.oxe.bean.User;
import com.gardavex.oxeplayer.oxe.exo.ControlWrapper;
import com.gardavex.oxeplayer.oxe.exo.IControlComponent;
import com.gardavex.oxeplayer.oxe.exo.player.PlayerUtils;
import com.gardavex.oxeplayer.oxe.exo.player.VideoView;
import com.gardavex.oxeplayer.oxe.widget.CircleImageView;
import com.gardavex.oxeplayer.oxe.widget.LineGridView;
import com.gardavex.oxeplayer.oxe.widget.MarqueeTextView;
import com.gardavex.oxeplayer.upnp.upnp.Device;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TitleView extends FrameLayout implements IControlComponent {

    /**
     * The top bar that onVisibilityChanged and onPlayerStateChanged show and hide; the
     * constructors start it GONE.
     */
    private RelativeLayout mTitleTopContainer;
    /**
     * Holds the title row; onPlayerStateChanged resets its margins for each screen mode and its
     * padding for display cutouts.
     */
    private LinearLayout mTitleContainer;

    private ImageView dlnaBtn;
    /**
     * Used in fullscreen, where it leaves fullscreen; setIsSH hides it in the small player.
     */
    private ImageView back;
    /**
     * Used in the small player, where it sends a code 0 action to OnActionListener; setIsSH shows
     * it only when showBack is set and the player is not fullscreen.
     */
    private ImageView tv_back;
    private ImageView dunmakuBtn;

    private ImageView moreBtn;
    private MarqueeTextView mTitle;

    /**
     * Set only by attach and null until then, so any click handler or state callback that runs
     * earlier would dereference null.
     */
    private ControlWrapper mControlWrapper;

    private RelativeLayout mMoreLayout;
    private ImageView screen;
    private ImageView loop;

    private RelativeLayout dlnaLayout;
    private ImageView dlnaBack;
    private LineGridView dlnaGridView;
    private RelativeLayout dlnaSearchLayout;
    private TextView dlnaLoadingInfo;
    private Button dlnaNot;
    private ProgressBar dlnaLoading;
    private DlnaAdapter mDlnaAdapter;

    private RelativeLayout userLayout;
    private ImageView btnNumber;
    private LineGridView mUserGridView;
    private TextView userNum;
    private TextView userName;
    private CircleImageView avatar;
    private UserAdapter mUserAdapter;
    private RelativeLayout mTimeLayout;
    private TextView tvTime, tvKll;

    private DlnaListener mDlnaListener;
    private DanmakuListener dunListener;
    private LoopListener loopListener;
    private OnActionListener listener;
    /**
     * Once showTime() sets it, every later switch to fullscreen also makes the time layout
     * visible.
     */
    private boolean showTime = false;
    /**
     * Read by setIsSH to decide whether tv_back and dlnaBack appear outside fullscreen.
     */
    private boolean showBack;

    /**
     * Each config is read by setIsSH through the boolean keys "full" and "small"; a null or empty
     * object leaves that button's visibility unchanged.
     */
    private JSONObject showDlna;
    private JSONObject showMore;
    private JSONObject showDunmaku;

    /**
     * Inflates the layout into this view and wires every child; all three constructors run the
     * same steps in the same order.
     */
    public TitleView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_title_view, this, true);
        initDlnaView();
        mTitleTopContainer = findViewById(R.id.title_top_container);
        mTitleContainer = findViewById(R.id.title_container);
        // Starting hidden lets the first onVisibilityChanged(true) pass its GONE check, so the bar
        // appears and setIsSH runs.
        mTitleTopContainer.setVisibility(View.GONE);
        back = findViewById(R.id.back);
        tv_back = findViewById(R.id.tv_back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = PlayerUtils.scanForActivity(getContext());
                // Acts only in fullscreen; in the small player this button does nothing. The
                // portrait request comes before stopFullScreen so the activity's orientation
                // follows the player's mode change.
                if (activity != null && mControlWrapper.isFullScreen()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mControlWrapper.stopFullScreen();
                }
            }
        });
        tv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the code 0 back event; without a listener nothing is sent, and a
                // JSONException drops the event silently.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("text", "返回按钮点击事件");
                    jsonObject.put("code", 0);
                    if (listener != null) {
                        listener.onClick(jsonObject);
                    }
                } catch (JSONException e) {
                }
            }
        });
        mTitle = findViewById(R.id.title);
        moreBtn = findViewById(R.id.iv_more);
        moreBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu();
            }
        });

        dunmakuBtn = findViewById(R.id.iv_dunmaku);
        dunmakuBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dunListener != null) {
                    // The listener receives the state the button is about to take, so with the
                    // button unselected it gets true, and only then does the selection flip.
                    dunListener.onClick(!dunmakuBtn.isSelected());
                }
                dunmakuBtn.setSelected(!dunmakuBtn.isSelected());
            }
        });
        dlnaBtn = findViewById(R.id.iv_dlna);
        dlnaBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDlnaView();
            }
        });

        initMoreView();
        initUserView();
    }

    /**
     * Same wiring as the single-argument constructor, passing attrs to FrameLayout.
     */
    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_title_view, this, true);
        initDlnaView();
        mTitleTopContainer = findViewById(R.id.title_top_container);
        mTitleContainer = findViewById(R.id.title_container);
        mTitleTopContainer.setVisibility(View.GONE);
        back = findViewById(R.id.back);
        tv_back = findViewById(R.id.tv_back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = PlayerUtils.scanForActivity(getContext());
                if (activity != null && mControlWrapper.isFullScreen()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mControlWrapper.stopFullScreen();
                }
            }
        });
        tv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("text", "返回按钮点击事件");
                    jsonObject.put("code", 0);
                    if (listener != null) {
                        listener.onClick(jsonObject);
                    }
                } catch (JSONException e) {
                }
            }
        });
        mTitle = findViewById(R.id.title);
        moreBtn = findViewById(R.id.iv_more);
        moreBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu();
            }
        });
        dunmakuBtn = findViewById(R.id.iv_dunmaku);
        dunmakuBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dunListener != null) {
                    dunListener.onClick(!dunmakuBtn.isSelected());
                }
                dunmakuBtn.setSelected(!dunmakuBtn.isSelected());
            }
        });
        dlnaBtn = findViewById(R.id.iv_dlna);
        dlnaBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDlnaView();
            }
        });

        initMoreView();
        initUserView();
    }

    /**
     * Same wiring as the other constructors, also passing defStyleAttr to FrameLayout.
     */
    public TitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_title_view, this, true);
        initDlnaView();
        mTitleTopContainer = findViewById(R.id.title_top_container);
        mTitleContainer = findViewById(R.id.title_container);
        mTitleTopContainer.setVisibility(View.GONE);
        back = findViewById(R.id.back);
        tv_back = findViewById(R.id.tv_back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = PlayerUtils.scanForActivity(getContext());
                if (activity != null && mControlWrapper.isFullScreen()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mControlWrapper.stopFullScreen();
                }
            }
        });
        tv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("text", "返回按钮点击事件");
                    jsonObject.put("code", 0);
                    if (listener != null) {
                        listener.onClick(jsonObject);
                    }
                } catch (JSONException e) {
                }
            }
        });
        mTitle = findViewById(R.id.title);
        moreBtn = findViewById(R.id.iv_more);
        moreBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu();
            }
        });
        dunmakuBtn = findViewById(R.id.iv_dunmaku);
        dunmakuBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dunListener != null) {
                    dunListener.onClick(!dunmakuBtn.isSelected());
                }
                dunmakuBtn.setSelected(!dunmakuBtn.isSelected());
            }
        });
        dlnaBtn = findViewById(R.id.iv_dlna);
        dlnaBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDlnaView();
            }
        });

        initMoreView();
        initUserView();
    }

    /**
     * Wires the more-menu panel. Each option applies its change and then closes the panel.
     */
    private void initMoreView() {
        mMoreLayout = findViewById(R.id.layout_more);
        // A tap on the panel's own background closes it.
        mMoreLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMoreMenu();
            }
        });
        screen = findViewById(R.id.iv_screen);
        screen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selected button means type 0 is active, so a tap switches to 5 and deselects.
                // An unselected one switches to 0 and selects. setScreenType uses the same
                // mapping.
                if (screen.isSelected()) {
                    mControlWrapper.setScreenScaleType(5);
                } else {
                    mControlWrapper.setScreenScaleType(0);
                }
                screen.setSelected(!screen.isSelected());
                hideMoreMenu();
            }
        });
        loop = findViewById(R.id.iv_loop);
        loop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the danmaku button, the listener gets the new state before the selection
                // flips.
                if (loopListener != null) {
                    loopListener.onClick(!loop.isSelected());
                }
                loop.setSelected(!loop.isSelected());
                hideMoreMenu();
            }
        });
    }

    /**
     * Wires the DLNA picker: the back button, the retry button, the background tap, and a device
     * grid whose adapter hands the chosen device on to mDlnaListener.
     */
    private void initDlnaView() {
        dlnaLayout = findViewById(R.id.dlna_layout);
        dlnaBack = findViewById(R.id.dlna_back);
        dlnaBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = PlayerUtils.scanForActivity(getContext());
                // In fullscreen this leaves fullscreen as the title back button does. Otherwise it
                // sends the same code 0 back event as tv_back.
                if (activity != null && mControlWrapper.isFullScreen()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mControlWrapper.stopFullScreen();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("text", "返回按钮点击事件");
                        jsonObject.put("code", 0);
                        if (listener != null) {
                            listener.onClick(jsonObject);
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        });
        dlnaGridView = findViewById(R.id.dlna_gridView);
        dlnaSearchLayout = findViewById(R.id.dnla_search_layout);
        dlnaLoadingInfo = findViewById(R.id.dlna_loading_info);
        dlnaNot = findViewById(R.id.dlna_not_find);
        dlnaLoading = findViewById(R.id.dlna_loading);
        // When no renderer was found, the retry button starts a fresh discovery round.
        dlnaNot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startDiscovery();
            }
        });
        // A tap on the picker background closes it through hideDlnaMenu, which also resumes
        // playback.
        dlnaLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDlnaMenu();
            }
        });
        mDlnaAdapter = new DlnaAdapter(getContext());

        mDlnaAdapter.setOnDlnaListener(new DlnaAdapter.onDlnaListener() {
            @Override
            public void onClick(Device device) {
                // Picking a device pauses and hides the controls and closes the picker without
                // resuming, as local playback gives way to the renderer.
                mControlWrapper.pause();
                mControlWrapper.hide();
                dlnaLayout.setVisibility(View.GONE);
                if (mDlnaListener != null) {
                    mDlnaListener.onClick(device);
                }
            }
        });
        dlnaGridView.setAdapter(mDlnaAdapter);
    }

    /**
     * Looks up the time views and the user panel, and routes taps on the user grid to
     * OnActionListener.
     */
    private void initUserView() {
        mTimeLayout = findViewById(R.id.layout_time);
        tvTime = findViewById(R.id.tv_time);
        tvKll = findViewById(R.id.tv_kll);
        userLayout = findViewById(R.id.user_layout);
        btnNumber = findViewById(R.id.bt_number);
        // Closes the user panel with the same out animation as hideUserLabel, then also brings it
        // to the front.
        btnNumber.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                userLayout.setVisibility(View.GONE);
                userLayout.setAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
                userLayout.bringToFront();
            }
        });
        mUserGridView = findViewById(R.id.user_gridView);
        userNum = findViewById(R.id.iv_number);
        avatar = findViewById(R.id.iv_avatar);
        userName = findViewById(R.id.iv_name);
        mUserAdapter = new UserAdapter(getContext());
        mUserAdapter.setOnUserListener(new UserAdapter.onUserListener() {
            @Override
            public void onClick(User user) {
                // Sends code 21 with the tapped user's userId, name and avatar; a JSONException
                // drops the event.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("text", "用户列表点击事件");
                    jsonObject.put("code", 21);
                    jsonObject.put("userId", user.getUserId());
                    jsonObject.put("name", user.getName());
                    jsonObject.put("avatar", user.getAvatar());
                    if (listener != null) {
                        listener.onClick(jsonObject);
                    }
                } catch (JSONException e) {
                }
            }
        });
        mUserGridView.setAdapter(mUserAdapter);
    }

    /**
     * Sets the flag for later fullscreen switches. It shows the layout now only in fullscreen; in
     * the small player INVISIBLE keeps its space.
     */
    public void showTime() {
        showTime = true;
        if (mControlWrapper.isFullScreen()) {
            mTimeLayout.setVisibility(View.VISIBLE);
        } else {
            mTimeLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void updateTime(String time) {
        tvTime.setText(time);
    }

    public void updateKLL(String kll) {
        tvKll.setText(kll);
    }

    /**
     * The count label is taken from the adapter after the add, so it matches what the grid shows.
     */
    public void addUser(User user) {
        mUserAdapter.addUser(user);
        mUserAdapter.notifyDataSetChanged();
        userNum.setText("" + mUserAdapter.getCount());
    }

    /**
     * Replaces the list through the adapter, refreshes it, then resets the count label from the
     * adapter's new size.
     */
    public void updateUsers(List<User> users) {
        mUserAdapter.updataUsers(users);
        mUserAdapter.notifyDataSetChanged();
        userNum.setText("" + mUserAdapter.getCount());
    }

    public void updateMine(String avatar, String name) {
        this.avatar.setImageUrl(avatar);
        userName.setText(name);
    }

    /**
     * Only stores the configs; they take effect the next time setIsSH runs, when the bar is shown
     * or the player state changes.
     */
    public void showShotDlna(JSONObject showDlna, JSONObject showMore, JSONObject showDunmaku) {
        this.showDlna = showDlna;
        this.showMore = showMore;
        this.showDunmaku = showDunmaku;
    }

    /**
     * Sets a given danmaku state from outside. Unlike a tap, the listener gets exactly isclick,
     * and the selection is set to it rather than flipped.
     */
    public void dunmakuClick(boolean isclick) {
        if (dunListener != null) {
            dunListener.onClick(isclick);
        }
        dunmakuBtn.setSelected(isclick);
    }

    public void showUserLabel() {
        userLayout.setVisibility(View.VISIBLE);
        userLayout.setAnimation(AnimationUtils.makeInAnimation(getContext(), false));
        userLayout.bringToFront();
    }

    public void hideUserLabel() {
        userLayout.setVisibility(View.GONE);
        userLayout.setAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
    }

    /**
     * Reverses showDlnaView: resumes playback, shows the controls and closes the picker.
     */
    private void hideDlnaMenu() {
        mControlWrapper.start();
        mControlWrapper.show();
        dlnaLayout.setVisibility(View.GONE);
    }

    /**
     * Pauses and hides the controls before opening the picker, then starts a discovery round that
     * fills it.
     */
    public void showDlnaView() {
        mControlWrapper.pause();
        mControlWrapper.hide();
        dlnaLayout.setVisibility(View.VISIBLE);
        startDiscovery();
    }

    /**
     * Passing true shows tv_back at once; passing false only clears the flag, so tv_back stays
     * until setIsSH next hides it.
     */
    public void showBack(boolean isShow) {
        showBack = isShow;
        if (isShow) {
            tv_back.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Discovery runs through three callbacks: onStarted shows the spinner, onDeviceListChanged
     * stores the devices found, and onFinished either fills the grid or shows the retry button.
     */
    private void startDiscovery() {
        DLNADeviceManager.getInstance().startDiscovery(new DLNADeviceManager.MediaRenderDeviceChangeListener() {
            @Override
            public void onStarted() {
                dlnaGridView.setVisibility(View.INVISIBLE);
                dlnaSearchLayout.setVisibility(View.VISIBLE);
                dlnaNot.setVisibility(View.INVISIBLE);
                dlnaLoading.setVisibility(View.VISIBLE);
                dlnaLoadingInfo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDeviceListChanged(List<Device> devices) {
                // A null or empty update is not stored, so onFinished reads whatever list was last
                // stored.
                if (devices != null && devices.size() > 0)
                    OxDlnaDv.getInstance().setmMultiData(devices);
            }

            @Override
            public void onFinished() {
                // A non-empty stored list fills the grid and hides the search area. Otherwise the
                // spinner gives way to the retry button.
                List<Device> devices = OxDlnaDv.getInstance().getmMultiData();
                if (devices.size() > 0) {
                    mDlnaAdapter.setDevices(devices);
                    mDlnaAdapter.notifyDataSetChanged();
                    dlnaGridView.setVisibility(View.VISIBLE);
                    dlnaSearchLayout.setVisibility(View.INVISIBLE);
                } else {
                    dlnaGridView.setVisibility(View.INVISIBLE);
                    dlnaSearchLayout.setVisibility(View.VISIBLE);
                    dlnaNot.setVisibility(View.VISIBLE);
                    dlnaLoading.setVisibility(View.INVISIBLE);
                    dlnaLoadingInfo.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * The visibility check keeps the out animation from being applied to a panel that is already
     * closed.
     */
    public void hideMoreMenu() {
        if (mMoreLayout.getVisibility() == View.VISIBLE) {
            mMoreLayout.setVisibility(View.GONE);
            mMoreLayout.setAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
        }
    }

    /**
     * bringToFront keeps the opened panel above its sibling views.
     */
    public void showMoreMenu() {
        mMoreLayout.setVisibility(View.VISIBLE);
        mMoreLayout.setAnimation(AnimationUtils.makeInAnimation(getContext(), false));
        mMoreLayout.bringToFront();

    }

    /**
     * Sets the loop button's look only; the loop listener is not called.
     */
    public void setLoopState(boolean status) {
        if (status) {
            loop.setSelected(true);
        } else {
            loop.setSelected(false);
        }
    }

    /**
     * Mirrors the screen button's mapping: type 5 leaves it unselected, and any other value, 0
     * included, selects it.
     */
    public void setScreenType(int type) {
        if (type == 5) {
            screen.setSelected(false);
        } else {
            screen.setSelected(true);
        }

    }

    /**
     * Receives the device picked in the DLNA grid, after the picker has paused playback and
     * closed.
     */
    public void setListener(DlnaListener listener) {
        this.mDlnaListener = listener;
    }

    public void setDunListener(DanmakuListener dunListener) {
        this.dunListener = dunListener;
    }

    public void setLoopListener(LoopListener loopListener) {
        this.loopListener = loopListener;
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void attach(ControlWrapper controlWrapper) {
        mControlWrapper = controlWrapper;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Acts only when the visibility really changes, and plays anim only when one is given. Showing
     * also runs setIsSH, so the buttons match the current screen mode each time.
     */
    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        if (isVisible) {
            if (mTitleTopContainer.getVisibility() == GONE) {
                mTitleTopContainer.setVisibility(View.VISIBLE);
                setIsSH();
                if (anim != null) {
                    mTitleTopContainer.startAnimation(anim);
                }
            }
        } else {
            if (mTitleTopContainer.getVisibility() == View.VISIBLE) {
                mTitleTopContainer.setVisibility(GONE);
                if (anim != null) {
                    mTitleTopContainer.startAnimation(anim);
                }
            }
        }
    }

    protected boolean forceDeviceOrientation;

    public void setForceDeviceOrientation(boolean value) {
        this.forceDeviceOrientation = value;
    }

    // Shows or hides the back, danmaku, DLNA and more buttons for the current screen mode
    private void setIsSH() {
        if (mControlWrapper.isFullScreen()) {
            back.setVisibility(View.VISIBLE);
            tv_back.setVisibility(View.GONE);
            dlnaBack.setVisibility(View.VISIBLE);
            mTitle.setAlpha(1);
        } else {
            back.setVisibility(View.GONE);
            if (showBack) {
                dlnaBack.setVisibility(View.VISIBLE);
                tv_back.setVisibility(View.VISIBLE);
            } else {
                dlnaBack.setVisibility(View.GONE);
                tv_back.setVisibility(View.GONE);
            }
            mTitle.setAlpha(0);
        }

        // The button shows when the current mode's key is true; for example,
        // {"full":true,"small":false} shows it in fullscreen and hides it in the small player. A
        // missing or non-boolean key throws, and the catch leaves visibility unchanged.
        if (showDunmaku != null && showDunmaku.length() > 0) {
            try {
                boolean showFull = showDunmaku.getBoolean("full");
                boolean showSmall = showDunmaku.getBoolean("small");
                if ((mControlWrapper.isFullScreen() && showFull) || (!mControlWrapper.isFullScreen() && showSmall)) {
                    dunmakuBtn.setVisibility(View.VISIBLE);
                } else {
                    dunmakuBtn.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
            }
        }

        if (showDlna != null && showDlna.length() > 0) {
            try {
                boolean showFull = showDlna.getBoolean("full");
                boolean showSmall = showDlna.getBoolean("small");
                if ((mControlWrapper.isFullScreen() && showFull) || (!mControlWrapper.isFullScreen() && showSmall)) {
                    dlnaBtn.setVisibility(View.VISIBLE);
                } else {
                    dlnaBtn.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
            }
        }

        if (showMore != null && showMore.length() > 0) {
            try {
                boolean showFull = showMore.getBoolean("full");
                boolean showSmall = showMore.getBoolean("small");
                if ((mControlWrapper.isFullScreen() && showFull) || (!mControlWrapper.isFullScreen() && showSmall)) {
                    moreBtn.setVisibility(View.VISIBLE);
                } else {
                    moreBtn.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onPlayStateChanged(int playState) {
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        // Only the normal and fullscreen states change the layout. setIsSH and the cutout padding
        // below run for every state.
        switch (playerState) {
            case VideoView.PLAYER_NORMAL:
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitleContainer.getLayoutParams();
                // Margins are in pixels: 100 left and 10 right in the small player, 60 and 100 in
                // fullscreen.
                params.leftMargin = 100;
                params.rightMargin = 10;
                mTitleContainer.setLayoutParams(params);
                mTitleTopContainer.setVisibility(GONE);
                mTitle.setNeedFocus(false);
                mTimeLayout.setVisibility(View.INVISIBLE);
                break;
            case VideoView.PLAYER_FULL_SCREEN:
                params = (RelativeLayout.LayoutParams) mTitleContainer.getLayoutParams();
                params.leftMargin = 60;
                params.rightMargin = 100;
                mTitleContainer.setLayoutParams(params);
                mTitleTopContainer.setVisibility(View.VISIBLE);
                mTitle.setNeedFocus(true);
                if (showTime) {
                    mTimeLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
        setIsSH();

        // On a cutout device, portrait clears the padding, landscape pads the left by the cutout
        // height, and reverse landscape pads the right. Any other requested orientation keeps the
        // padding as it was.
        Activity activity = PlayerUtils.scanForActivity(getContext());
        if (activity != null && mControlWrapper.hasCutout()) {
            int orientation = activity.getRequestedOrientation();
            int cutoutHeight = mControlWrapper.getCutoutHeight();
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                mTitleContainer.setPadding(0, 0, 0, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                mTitleContainer.setPadding(cutoutHeight, 0, 0, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                mTitleContainer.setPadding(0, 0, cutoutHeight, 0);
            }
        }
    }

    @Override
    public void setProgress(int duration, int position) {
    }

    /**
     * Locking hides the top bar and unlocking shows it, both with no animation.
     */
    @Override
    public void onLockStateChanged(boolean isLocked) {
        onVisibilityChanged(!isLocked, null);
    }

    /**
     * Receives back and user-list events as JSON objects with "text" and "code" fields.
     */
    public void setOnActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    /**
     * DLNA监听
     */
    public interface DlnaListener {
        void onClick(Device device);
    }

    /**
     * 弹幕监听
     */
    public interface DanmakuListener {
        void onClick(boolean isClick);
    }

    /**
     * 循环播放监听
     */
    public interface LoopListener {
        void onClick(boolean isClick);
    }

    /**
     * 按钮点击事件
     */
    public interface OnActionListener {
        void onClick(JSONObject data);
    }
}

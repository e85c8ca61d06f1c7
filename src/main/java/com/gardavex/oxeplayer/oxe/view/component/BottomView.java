/*
 * Implements the bottom control bar of a video player, adding episode selection, definition and
 * speed popups, a VIP overlay and host-defined buttons on top of the inherited VodControlView
 * behaviour. Each of the three constructors finds the same views and attaches the same click
 * handlers. User actions either drive the player through mControlWrapper or go to the host as JSON
 * objects with a numeric "code" through OnActionListener. Four containers (auto_small, auto_full,
 * small and full) hold host buttons that addComponent builds from JSON styles, and the
 * player-state callbacks switch between the small and full-screen sets. The next-episode button
 * compares mCurIndex with the size of the list last passed to setData.
 */
package com.gardavex.oxeplayer.oxe.view.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.oxe.adapter.SelectAdapter;
import com.gardavex.oxeplayer.oxe.bean.VideoInfoModel;
import com.gardavex.oxeplayer.oxe.edit.FloatingInputBoxDialog;
import com.gardavex.oxeplayer.oxe.edit.callback.DefaultEditorCallback;
import com.gardavex.oxeplayer.oxe.exo.player.VideoView;
import com.gardavex.oxeplayer.oxe.util.AnimationUtil;
import com.gardavex.oxeplayer.oxe.util.UZUtility;
import com.gardavex.oxeplayer.oxe.widget.ImageTextButton;
import com.gardavex.oxeplayer.oxe.widget.PopupMenuView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends actions to one OnActionListener and episode picks to one OnRateSwitchListener. Both are
 * optional and every call site checks them for null, so with no listener set a tap changes only
 * local views and player state.
 */
public class BottomView extends VodControlView {
    /**
     * Index of the current episode in the list given to setData. Each tap on the next-episode
     * button raises it by one, it stops at the last index, and its value is never sent to the
     * listener.
     */
    private int mCurIndex;
    private TextView mDefinitionBtn;
    private TextView mSpeedBtn;
    private TextView mSelectBtn;
    /**
     * Overlay layer holding the episode grid; the select button opens it, and a tap on the layer
     * or a pick in the grid closes it.
     */
    private LinearLayout mSelectLayout;
    private ImageView mNext;
    private ImageView mFullScreen1;
    private ImageView mPlayButton1;
    /**
     * These initializers run after the superclass constructor returns and before any constructor
     * body here. They find the views only if the layout's children have been added by then, and
     * every constructor body uses tv_pan first. The two auto containers follow onVisibilityChanged
     * as well as the screen mode.
     */
    private RelativeLayout autofullLayout = findViewById(R.id.auto_full_style);
    private RelativeLayout autosmallLayout = findViewById(R.id.auto_small_style);
    /**
     * Non-auto containers for host buttons: onPlayerStateChanged shows one and hides the other by
     * screen mode, and showing or hiding the controller does not affect them.
     */
    private RelativeLayout fullLayout = findViewById(R.id.full_style);
    private RelativeLayout smallLayout = findViewById(R.id.small_style);
    private RelativeLayout mControllerLayout = findViewById(R.id.bottom_controller);
    private LinearLayout bottomNormal = findViewById(R.id.bottom_normal);
    /**
     * Overlay whose visibility gates playback: the two play buttons toggle playback only while it
     * is GONE, so INVISIBLE also blocks them.
     */
    private RelativeLayout vip;
    private Button vipLogin;
    private ImageView mStartPlay;
    private GridView mSelectGridView;
    private SelectAdapter mSelectAdapter;
    private OnActionListener listener;
    /**
     * Button that opens a floating text input; only showPan and hidePan change its visibility.
     */
    private ImageView tv_pan=findViewById(R.id.tv_pan);

    /**
     * Finds and wires every child view once. The two- and three-argument constructors repeat the
     * same steps, so any change to the wiring has to be made in all three.
     */
    public BottomView(Context context) {
        super(context);

        // A submitted text goes to the host as code 10, with the entered string under "content";
        // cancelling the box sends nothing.
        tv_pan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FloatingInputBoxDialog.openDefaultInputBox(getContext(), new DefaultEditorCallback() {
                    @Override
                    public void onSubmit(String content) {
                        if(listener!=null){
                            // If building the JSON object throws, the exception is dropped and the
                            // listener is not called; the other event senders below behave the
                            // same way.
                            try {
                                JSONObject  object=new JSONObject();
                                object.put("code",10);
                                object.put("content",content);
                                object.put("text","输入框内容");
                                listener.onClick(object);
                            } catch (JSONException err) {

                            }

                        }

                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });

        mDefinitionBtn = findViewById(R.id.tv_definition);
        mSelectBtn = findViewById(R.id.tv_select);
        mSpeedBtn = findViewById(R.id.tv_beishu);
        mNext = findViewById(R.id.iv_next);
        mFullScreen1 = findViewById(R.id.fullscreen1);
        // forceDeviceOrientation is the inherited flag stored by setForceDeviceOrientation and is
        // read at tap time, so a later setter call affects the next toggle.
        mFullScreen1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullScreen(forceDeviceOrientation);
            }
        });
        mPlayButton1 = findViewById(R.id.iv_play1);
        mPlayButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the VIP overlay is showing, taps are ignored, so playback cannot be
                // resumed behind it.
                if (vip.getVisibility() == GONE) {
                    mControlWrapper.togglePlay();
                }
            }
        });
        vip = findViewById(R.id.vip);
        vipLogin = findViewById(R.id.vip_login);
        vipLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends code 4 to the host and leaves playback and the overlay as they are; only
                // hideVipView removes the overlay and restarts playback.
                try {
                    JSONObject object = new JSONObject();
                    object.put("text", "vip按钮点击");
                    object.put("code", 4);
                    if (listener != null) {
                        listener.onClick(object);
                    }
                } catch (JSONException e) {
                }
            }
        });
        mStartPlay = findViewById(R.id.start_play);
        mStartPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vip.getVisibility() == GONE) {
                    mControlWrapper.togglePlay();
                }
            }
        });
        // With 3 items, a tap at mCurIndex 0 or 1 moves on and sends code 18; at the last item, 2,
        // the completion toast appears.
        mNext.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The list size is read from the adapter at tap time, so a later setData with a
                // shorter list lowers the limit right away.
                if (mCurIndex < mSelectAdapter.getSourceDatas().size() - 1) {
                    // The index is raised before the event is sent, and the event carries only
                    // text and code 18, not the new index.
                    mCurIndex++;
                    try {
                        JSONObject object = new JSONObject();
                        object.put("text", "下一集事件");
                        object.put("code", 18);
                        if (listener != null) {
                            listener.onClick(object);
                        }
                    } catch (JSONException e) {

                    }
                } else {
                    Toast.makeText(getContext(), R.string.dkplayer_complete, Toast.LENGTH_SHORT).show();
                }
            }
        });
        mDefinitionBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDefinitionView();
            }
        });
        mSelectBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectView();
            }
        });
        mSelectLayout = findViewById(R.id.layout_select);
        mSelectLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSelectView();
            }
        });
        // One adapter instance serves the grid, setData and the next-episode bounds check, so all
        // three see the same list.
        mSelectGridView = mSelectLayout.findViewById(R.id.select_gridView);
        mSelectAdapter = new SelectAdapter(getContext());
        mSelectAdapter.setOnSelectListener(new SelectAdapter.onSelectListener() {
            // A pick passes the chosen model and its grid position to the rate-switch listener and
            // then closes the picker; neither mCurIndex nor the adapter's current index changes
            // here.
            @Override
            public void onClick(VideoInfoModel videoInfoModel, int position) {
                if (mOnRateSwitchListener != null) {
                    mOnRateSwitchListener.onRateChange(videoInfoModel, position);
                }
                hideSelectView();
            }
        });
        mSelectGridView.setAdapter(mSelectAdapter);
        mSpeedBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpeedView();
            }
        });
        // On API 22 and below the progress bar wraps its content height
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mVideoProgress.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        }

    }

    /**
     * Fills the episode picker and records the starting index that the next-episode button counts
     * from. A list of one or zero items hides the select and next buttons; a later, longer list
     * shows them again.
     */
    public void setData(List<VideoInfoModel> models, int curIndex) {
        mSelectAdapter.setSourceDatas(models);
        mSelectAdapter.setCurIndex(curIndex);
        mSelectAdapter.notifyDataSetChanged();
        // Example: a list of 5 with curIndex 2 lets the next button send two more events, at
        // indexes 3 and 4, and then show the completion toast; a list of 1 hides both buttons.
        if (mSelectBtn != null) {
            mCurIndex = curIndex;

        }
        if (models.size() <= 1) {
            mSelectBtn.setVisibility(View.GONE);
            mNext.setVisibility(View.GONE);

        } else if (mNext.getVisibility() == View.GONE) {
            mSelectBtn.setVisibility(View.VISIBLE);
            mNext.setVisibility(View.VISIBLE);
        }

    }

    public void showSelectView() {
        // The adapter is refreshed each time the picker opens, so the grid redraws from its
        // current data and index.
        mSelectAdapter.notifyDataSetChanged();
        mSelectLayout.setVisibility(VISIBLE);
    }

    /**
     * 设置进度条的颜色
     *
     * @param sliderColor 颜色值
     */
    public void setSliderColor(String sliderColor) {
        // The cast needs a LayerDrawable, and getDrawable(2) needs at least three layers; the
        // third layer is tinted. SRC mode replaces that layer's pixels with the solid color.
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        LayerDrawable progressDrawable = (LayerDrawable) mVideoProgress.getProgressDrawable();
        Drawable progressLayer = progressDrawable.getDrawable(2);
        progressLayer.setColorFilter(Color.parseColor(sliderColor), PorterDuff.Mode.SRC);
        mVideoProgress.invalidate();
    }

    private void hideSelectView() {
        mSelectLayout.setVisibility(GONE);
    }

    @Override
    protected int getLayoutId() {
        // Every view this class finds by id, including the four button containers, the VIP overlay
        // and the select layer, is looked up in this layout.
        return R.layout.layout_bottom_view;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        // Only the auto containers follow the controller's show and hide; the container for the
        // other screen mode is set INVISIBLE either way. Without a control wrapper nothing changes
        // here.
        super.onVisibilityChanged(isVisible, anim);
        if (mControlWrapper != null) {
            if (mControlWrapper.isFullScreen()) {
                autosmallLayout.setVisibility(INVISIBLE);
                if (isVisible) {
                    autofullLayout.setVisibility(VISIBLE);
                } else {
                    autofullLayout.setVisibility(INVISIBLE);
                }
            } else {
                autofullLayout.setVisibility(INVISIBLE);
                if (isVisible) {
                    autosmallLayout.setVisibility(VISIBLE);
                } else {
                    autosmallLayout.setVisibility(INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onPlayStateChanged(int playState) {
        super.onPlayStateChanged(playState);
        // PREPARED hides both auto containers. PLAYING and PAUSED set the play button's selected
        // state and the centre start button. BUFFERED syncs the selected state with the player
        // again. Any other state only reaches the superclass.
        switch (playState) {
            case VideoView.STATE_PREPARED:
                autofullLayout.setVisibility(INVISIBLE);
                autosmallLayout.setVisibility(INVISIBLE);
                break;

            case VideoView.STATE_PLAYING:
                mPlayButton1.setSelected(true);
                mStartPlay.setVisibility(GONE);

                break;
            case VideoView.STATE_PAUSED:
                mPlayButton1.setSelected(false);
                // In full screen the centre start button stays hidden while paused.
                if (!mControlWrapper.isFullScreen()) {
                    mStartPlay.setVisibility(VISIBLE);
                }
                break;
            case VideoView.STATE_BUFFERED:
                mPlayButton1.setSelected(mControlWrapper.isPlaying());
                break;
        }
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        super.onPlayerStateChanged(playerState);
        // The default label comes first, but switch order does not matter: every state other than
        // PLAYER_FULL_SCREEN takes this branch.
        switch (playerState) {
            default:
                RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomNormal.getLayoutParams();
                // These margins are raw pixels, not dp: 10 on each side here, against 100 for the
                // bar and 50 for the controller in full screen.
                bottomParams.leftMargin = 10;
                bottomParams.rightMargin = 10;
                bottomNormal.setLayoutParams(bottomParams);
                RelativeLayout.LayoutParams controllerParams = (RelativeLayout.LayoutParams) mControllerLayout.getLayoutParams();
                controllerParams.leftMargin = 10;
                controllerParams.rightMargin = 10;
                mControllerLayout.setLayoutParams(controllerParams);
                mPlayButton.setVisibility(VISIBLE);
                mFullScreen.setVisibility(VISIBLE);
                mFullScreen1.setSelected(false);
                // mStartPlay is not changed here, so after leaving full screen it stays hidden
                // until the next PAUSED state outside full screen.
                mControllerLayout.setVisibility(GONE);
                autofullLayout.setVisibility(INVISIBLE);
                autosmallLayout.setVisibility(VISIBLE);
                fullLayout.setVisibility(INVISIBLE);
                smallLayout.setVisibility(VISIBLE);
                break;
            case VideoView.PLAYER_FULL_SCREEN:
                RelativeLayout.LayoutParams fullBottomParams = (RelativeLayout.LayoutParams) bottomNormal.getLayoutParams();
                fullBottomParams.leftMargin = 100;
                fullBottomParams.rightMargin = 100;
                bottomNormal.setLayoutParams(fullBottomParams);
                RelativeLayout.LayoutParams fullControllerParams = (RelativeLayout.LayoutParams) mControllerLayout.getLayoutParams();
                fullControllerParams.leftMargin = 50;
                fullControllerParams.rightMargin = 50;
                mControllerLayout.setLayoutParams(fullControllerParams);
                mPlayButton.setVisibility(GONE);
                mFullScreen.setVisibility(GONE);
                mFullScreen1.setSelected(true);
                mControllerLayout.setVisibility(VISIBLE);
                mStartPlay.setVisibility(GONE);
                autofullLayout.setVisibility(VISIBLE);
                autosmallLayout.setVisibility(INVISIBLE);
                fullLayout.setVisibility(VISIBLE);
                smallLayout.setVisibility(INVISIBLE);
                break;
        }
    }

    /**
     * Stores the inherited flag that each tap on the full-screen button passes to
     * toggleFullScreen.
     */
    public void setForceDeviceOrientation(boolean forceDeviceOrientation) {
        this.forceDeviceOrientation = forceDeviceOrientation;
    }

    /**
     * Applies each style object in order through addComponent. A JSONException, such as from an
     * element that is not an object, ends the loop at that element: earlier styles stay applied
     * and later ones are skipped. A null array does nothing.
     */
    public void setStyles(JSONArray styles) {
        if (styles != null) {
            try {
                for (int i = 0; i < styles.length(); i++) {
                    addComponent(styles.getJSONObject(i));
                }
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void setIsDrag(boolean isDrag) {
        super.setIsDrag(isDrag);
    }

    public void showPan() {
        tv_pan.setVisibility(VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE, so the button keeps its space in the layout.
     */
    public void hidePan() {
        tv_pan.setVisibility(INVISIBLE);
    }

    /**
     * Removes or replaces one host button, identified by "code", in one of four containers.
     * "autoHidden" (default true) picks the auto pair over the fixed pair. A "type" of exactly
     * "small" picks the small container, and any other value, including a missing one, picks the
     * full one. A new button is built only when "hidden" is false, so the default of true makes
     * the call a plain removal.
     */
    public void addComponent(JSONObject object) throws JSONException {
        String type = object.optString("type", "");
        // The tag is the boxed Integer of the code, and findViewWithTag compares with equals, so
        // it matches buttons tagged by setTag(code) below; a missing code means 0.
        int code = object.optInt("code", 0);
        boolean hidden = object.optBoolean("hidden", true);
        int animation = object.optInt("animation", 0);
        boolean autoHidden = object.optBoolean("autoHidden", true);
        View view;
        if (autoHidden) {
            if (type.equals("small")) {
                view = autosmallLayout.findViewWithTag(code);
                if (view != null) {
                    // With hidden true, the old view is set GONE and given an out animation before
                    // removal. Values 1 and 2 use makeOutAnimation with toRight false and true, 3
                    // and 4 use moveToViewTop and moveToViewBottom, and any other value except 0
                    // removes the view without setting it GONE.
                    if (hidden) {
                        if (animation == 0) {
                            view.setVisibility(GONE);
                        } else if (animation == 1) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtils.makeOutAnimation(getContext(), false));
                        } else if (animation == 2) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
                        } else if (animation == 3) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtil.moveToViewTop());
                        } else if (animation == 4) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtil.moveToViewBottom());
                        }
                    }
                    // Removal happens whether or not hidden is set, so a shown component with the
                    // same code is replaced instead of duplicated.
                    autosmallLayout.removeView(view);
                }
            } else {
                view = autofullLayout.findViewWithTag(code);
                if (view != null) {
                    if (hidden) {
                        if (animation == 0) {
                            view.setVisibility(GONE);
                        } else if (animation == 1) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtils.makeOutAnimation(getContext(), false));
                        } else if (animation == 2) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
                        } else if (animation == 3) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtil.moveToViewTop());
                        } else if (animation == 4) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtil.moveToViewBottom());
                        }
                    }
                    autofullLayout.removeView(view);
                }
            }
        } else {
            if (type.equals("small")) {
                view = smallLayout.findViewWithTag(code);
                if (view != null) {
                    if (hidden) {
                        if (animation == 0) {
                            view.setVisibility(GONE);
                        } else if (animation == 1) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtils.makeOutAnimation(getContext(), false));
                        } else if (animation == 2) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
                        } else if (animation == 3) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtil.moveToViewTop());
                        } else if (animation == 4) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtil.moveToViewBottom());
                        }
                    }
                    smallLayout.removeView(view);
                }
            } else {
                view = fullLayout.findViewWithTag(code);
                if (view != null) {
                    if (hidden) {
                        if (animation == 0) {
                            view.setVisibility(GONE);
                        } else if (animation == 1) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtils.makeOutAnimation(getContext(), false));
                        } else if (animation == 2) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
                        } else if (animation == 3) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtil.moveToViewTop());
                        } else if (animation == 4) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtil.moveToViewBottom());
                        }
                    }
                    fullLayout.removeView(view);
                }
            }
        }
        if (!hidden) {
            // Position, size and corner radius go through UZUtility.dipToPix, while "border" is
            // passed to setStrokeWidth unconverted.
            int left = UZUtility.dipToPix(this.getContext(), object.optInt("x", 0));
            int top = UZUtility.dipToPix(this.getContext(), object.optInt("y", 0));
            int width = UZUtility.dipToPix(this.getContext(), object.optInt("w", 0));
            int height = UZUtility.dipToPix(this.getContext(), object.optInt("h", 0));
            // Alpha is read as a string and later parsed with Float.parseFloat. Non-numeric text
            // throws NumberFormatException, which is not a JSONException, so neither addComponent
            // nor setStyles catches it.
            String alpha = object.optString("alpha", "1.0");
            int radius = UZUtility.dipToPix(this.getContext(), object.optInt("radius", 0));
            int strokeWidth = object.optInt("border", 0);
            String borderColor = object.optString("borderColor", "#01000000");
            String backgroundColor = object.optString("backgroundColor", "#01000000");
            JSONObject data = object.optJSONObject("data");
            // A color that does not start with '#' falls back to the default. A border string that
            // starts with '#' but is not a valid color still reaches Color.parseColor below, which
            // throws IllegalArgumentException.
            if (!borderColor.startsWith("#")) {
                borderColor = "#01000000";
            }
            if (!backgroundColor.startsWith("#")) {
                backgroundColor = "#01000000";
            }
            JSONArray pics = object.optJSONArray("pics");
            JSONArray texts = object.optJSONArray("texts");
            ImageTextButton button = new ImageTextButton(getContext());
            button.setImageView(pics);
            button.setTextView(texts);
            // The view's own background is cleared to transparent; the fill color, alpha and code
            // go to the button's own background setter instead.
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setBackgrundColor(backgroundColor, Float.parseFloat(alpha), code);
            button.setRadius(radius);
            button.setStrokeWidth(strokeWidth);
            button.setStrokeColor(Color.parseColor(borderColor));
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
            layoutParams.leftMargin = left;
            layoutParams.topMargin = top;
            button.setTag(code);
            // The button starts INVISIBLE and becomes visible only in the animation step below. An
            // animation value outside 0 to 4 therefore leaves it added but not shown.
            button.setVisibility(INVISIBLE);
            button.setOnActionListener(new ImageTextButton.OnActionListener() {
                @Override
                public void onClick(JSONObject result) {
                    // Button results reach the host with the style's "data" object attached, or
                    // with an empty object when none was given. put replaces any "data" key the
                    // result already had.
                    if (listener != null) {
                        try {
                            result.put("data", (data == null) ? new JSONObject() : data);
                            listener.onClick(result);
                        } catch (JSONException e) {
                        }
                    }
                }
            });
            // The container is chosen by the same autoHidden and type rules as the removal above,
            // so a later call with the same code, type and autoHidden finds and replaces this
            // button.
            if (autoHidden) {
                if (type.equals("small")) {
                    autosmallLayout.addView(button, layoutParams);
                } else {
                    autofullLayout.addView(button, layoutParams);
                }
            } else {
                if (type.equals("small")) {
                    smallLayout.addView(button, layoutParams);
                } else {
                    fullLayout.addView(button, layoutParams);
                }
            }

            // The in-animations mirror the out-animations. Values 1 and 2 use makeInAnimation with
            // fromLeft false and true, 3 uses moveToViewBottom and 4 uses moveToViewTop.
            if (animation == 0) {
                button.setVisibility(VISIBLE);
            } else if (animation == 1) {
                button.setVisibility(VISIBLE);
                button.setAnimation(AnimationUtils.makeInAnimation(getContext(), false));
            } else if (animation == 2) {
                button.setVisibility(VISIBLE);
                button.setAnimation(AnimationUtils.makeInAnimation(getContext(), true));
            } else if (animation == 3) {
                button.setVisibility(VISIBLE);
                button.setAnimation(AnimationUtil.moveToViewBottom());
            } else if (animation == 4) {
                button.setVisibility(VISIBLE);
                button.setAnimation(AnimationUtil.moveToViewTop());
            }
        }
    }

    /**
     * Only ever hides; passing true leaves the button as it is. setData with more than one item
     * shows it again, but only while the next button is GONE.
     */
    public void showSelect(boolean show) {
        if (!show) {
            mSelectBtn.setVisibility(GONE);
        }
    }

    /**
     * Only ever hides, and no method here shows the definition button again.
     */
    public void showDefinition(boolean definition) {
        if (!definition) {
            mDefinitionBtn.setVisibility(GONE);
        }
    }

    /**
     * Only ever hides, and no method here shows the speed button again.
     */
    public void showSpeed(boolean speed) {
        if (!speed) {
            mSpeedBtn.setVisibility(GONE);
        }
    }

    public void showVipView() {
        // Pauses before showing the overlay; while the overlay is visible the play buttons ignore
        // taps.
        mControlWrapper.pause();
        vip.setVisibility(VISIBLE);
    }

    public void hideVipView() {
        // Starts playback unconditionally and then removes the overlay.
        mControlWrapper.start();
        vip.setVisibility(GONE);
    }

    /**
     * Same wiring as the one-argument constructor; this is the form LayoutInflater calls when the
     * view is declared in XML.
     */
    public BottomView(Context context, AttributeSet attrs) {
        super(context, attrs);

        tv_pan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FloatingInputBoxDialog.openDefaultInputBox(getContext(), new DefaultEditorCallback() {
                    @Override
                    public void onSubmit(String content) {
                        if(listener!=null){
                            try {
                               JSONObject  object=new JSONObject();
                                object.put("code",10);
                                object.put("content",content);
                                object.put("text","输入框内容");
                               listener.onClick(object);
                            } catch (JSONException err) {

                            }

                        }

                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });


        mDefinitionBtn = findViewById(R.id.tv_definition);
        mSelectBtn = findViewById(R.id.tv_select);
        mSpeedBtn = findViewById(R.id.tv_beishu);
        mNext = findViewById(R.id.iv_next);
        mFullScreen1 = findViewById(R.id.fullscreen1);
        mFullScreen1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullScreen(forceDeviceOrientation);
            }
        });
        mPlayButton1 = findViewById(R.id.iv_play1);
        mPlayButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vip.getVisibility() == GONE) {
                    mControlWrapper.togglePlay();
                }
            }
        });
        vip = findViewById(R.id.vip);
        vipLogin = findViewById(R.id.vip_login);
        vipLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("text", "vip按钮点击");
                    object.put("code", 4);
                    if (listener != null) {
                        listener.onClick(object);
                    }
                } catch (JSONException e) {
                }
            }
        });
        mStartPlay = findViewById(R.id.start_play);
        mStartPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vip.getVisibility() == GONE) {
                    mControlWrapper.togglePlay();
                }
            }
        });
        mNext.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same bounds check as in the first constructor, against the shared adapter's
                // list.
                if (mCurIndex < mSelectAdapter.getSourceDatas().size() - 1) {
                    mCurIndex++;
                    try {
                        JSONObject object = new JSONObject();
                        object.put("text", "下一集事件");
                        object.put("code", 18);
                        if (listener != null) {
                            listener.onClick(object);
                        }
                    } catch (JSONException e) {

                    }
                } else {
                    Toast.makeText(getContext(), R.string.dkplayer_complete, Toast.LENGTH_SHORT).show();
                }
            }
        });
        mDefinitionBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDefinitionView();
            }
        });
        mSelectBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectView();
            }
        });
        mSelectLayout = findViewById(R.id.layout_select);
        mSelectLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSelectView();
            }
        });
        mSelectGridView = mSelectLayout.findViewById(R.id.select_gridView);
        mSelectAdapter = new SelectAdapter(getContext());
        mSelectAdapter.setOnSelectListener(new SelectAdapter.onSelectListener() {
            @Override
            public void onClick(VideoInfoModel videoInfoModel, int position) {
                if (mOnRateSwitchListener != null) {
                    mOnRateSwitchListener.onRateChange(videoInfoModel, position);
                }
                hideSelectView();
            }
        });
        mSelectGridView.setAdapter(mSelectAdapter);
        mSpeedBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpeedView();
            }
        });
        // On API 22 and below the progress bar wraps its content height
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mVideoProgress.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Same wiring again, with a default style attribute passed to the superclass.
     */
    public BottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tv_pan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FloatingInputBoxDialog.openDefaultInputBox(getContext(), new DefaultEditorCallback() {
                    @Override
                    public void onSubmit(String content) {
                        if(listener!=null){
                            try {
                                JSONObject  object=new JSONObject();
                                object.put("code",10);
                                object.put("content",content);
                                object.put("text","输入框内容");
                                listener.onClick(object);
                            } catch (JSONException err) {

                            }

                        }

                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });

        mDefinitionBtn = findViewById(R.id.tv_definition);
        mSelectBtn = findViewById(R.id.tv_select);
        mSpeedBtn = findViewById(R.id.tv_beishu);
        mNext = findViewById(R.id.iv_next);
        mFullScreen1 = findViewById(R.id.fullscreen1);
        mFullScreen1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullScreen(forceDeviceOrientation);
            }
        });
        mPlayButton1 = findViewById(R.id.iv_play1);
        mPlayButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vip.getVisibility() == GONE) {
                    mControlWrapper.togglePlay();
                }
            }
        });
        vip = findViewById(R.id.vip);
        vipLogin = findViewById(R.id.vip_login);
        vipLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("text", "vip按钮点击");
                    object.put("code", 4);
                    if (listener != null) {
                        listener.onClick(object);
                    }
                } catch (JSONException e) {
                }
            }
        });
        mStartPlay = findViewById(R.id.start_play);
        mStartPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vip.getVisibility() == GONE) {
                    mControlWrapper.togglePlay();
                }
            }
        });
        mNext.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCurIndex < mSelectAdapter.getSourceDatas().size() - 1) {
                    mCurIndex++;
                    try {
                        JSONObject object = new JSONObject();
                        object.put("text", "下一集事件");
                        object.put("code", 18);
                        if (listener != null) {
                            listener.onClick(object);
                        }
                    } catch (JSONException e) {

                    }
                } else {
                    Toast.makeText(getContext(), R.string.dkplayer_complete, Toast.LENGTH_SHORT).show();
                }
            }
        });
        mDefinitionBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDefinitionView();
            }
        });
        mSelectBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectView();
            }
        });
        mSelectLayout = findViewById(R.id.layout_select);
        mSelectLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSelectView();
            }
        });
        mSelectGridView = mSelectLayout.findViewById(R.id.select_gridView);
        mSelectAdapter = new SelectAdapter(getContext());
        mSelectAdapter.setOnSelectListener(new SelectAdapter.onSelectListener() {
            @Override
            public void onClick(VideoInfoModel videoInfoModel, int position) {
                if (mOnRateSwitchListener != null) {
                    mOnRateSwitchListener.onRateChange(videoInfoModel, position);
                }
                hideSelectView();
            }
        });
        mSelectGridView.setAdapter(mSelectAdapter);
        mSpeedBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpeedView();
            }
        });
        // On API 22 and below the progress bar wraps its content height
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mVideoProgress.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Builds a new popup on each tap, with three definition labels. The x offset is 186 dp
     * converted by dip2px, and the y offset is the button's Y plus 80 raw pixels.
     */
    public void showDefinitionView() {
        PopupMenuView menuList = new PopupMenuView(getContext(), new String[]{"超清", "高清", "标清"}, new int[]{0, 0, 0});
        menuList.showAtLocation(mDefinitionBtn, Gravity.BOTTOM, dip2px(186), (int) mDefinitionBtn.getY() + 80);
        menuList.setOnMenuItemClickListener(new PopupMenuView.OnMenuItemClickListener() {
            @Override
            public void onClickItem(int id) {
                // Item 2 keeps the default label. An unknown id sends an empty string and leaves
                // the button text unchanged. Every case sends code 27 with the label under
                // "definition", and the player's source is not changed here.
                String definition = "标清";
                if (id == 0) {
                    mDefinitionBtn.setText("超清");
                    definition = "超清";
                } else if (id == 1) {
                    mDefinitionBtn.setText("高清");
                    definition = "高清";
                } else if (id == 2) {
                    mDefinitionBtn.setText("标清");
                } else {
                    definition = "";
                }
                try {
                    if (listener != null) {
                        JSONObject object = new JSONObject();
                        object.put("definition", definition);
                        object.put("code", 27);
                        listener.onClick(object);
                    }
                } catch (JSONException e) {

                }
            }
        });
    }

    /**
     * Offsets match the definition popup except for 180 more raw pixels on x. Ids 0 to 5 set both
     * the label and the player speed to the matching listed rate; any other id does nothing, and
     * no event reaches the host.
     */
    public void showSpeedView() {
        PopupMenuView menuList = new PopupMenuView(getContext(), new String[]{"0.5X", "0.75X", "1X", "1.25X", "1.5X", "2.0X"}, new int[]{0, 0, 0, 0, 0, 0});
        menuList.showAtLocation(mSpeedBtn, Gravity.BOTTOM, dip2px(186) + 180, (int) mSpeedBtn.getY() + 80);
        menuList.setOnMenuItemClickListener(new PopupMenuView.OnMenuItemClickListener() {
            @Override
            public void onClickItem(int id) {
                if (id == 0) {
                    mSpeedBtn.setText("0.5X");
                    mControlWrapper.setSpeed(0.5f);
                } else if (id == 1) {
                    mSpeedBtn.setText("0.75X");
                    mControlWrapper.setSpeed(0.75f);
                } else if (id == 2) {
                    mSpeedBtn.setText("1.0X");
                    mControlWrapper.setSpeed(1.0f);
                } else if (id == 3) {
                    mSpeedBtn.setText("1.25X");
                    mControlWrapper.setSpeed(1.25f);
                } else if (id == 4) {
                    mSpeedBtn.setText("1.5X");
                    mControlWrapper.setSpeed(1.5f);
                } else if (id == 5) {
                    mSpeedBtn.setText("2.0X");
                    mControlWrapper.setSpeed(2.0f);
                }
            }
        });
    }

    /**
     * Rounds a non-negative result to the nearest pixel by adding 0.5 before truncation. For
     * example, 186 dp at density 2.0 gives 372.5, stored as 372; at density 1.5 it gives 279.5,
     * stored as 279.
     */
    public int dip2px(float dpValue) {
        final float scale = this.getContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Optional; only the episode picker calls it, after a null check.
     */
    private OnRateSwitchListener mOnRateSwitchListener;

    /**
     * Replaces any earlier listener, and null is accepted because every call site checks for it.
     */
    public void setOnActionListener(OnActionListener listener) {
        this.listener = listener;

    }

    public void setOnRateSwitchListener(OnRateSwitchListener listener) {
        this.mOnRateSwitchListener = listener;
    }

    /**
     * Receives the model picked in the episode grid and its position in that grid.
     */
    public interface OnRateSwitchListener {
        void onRateChange(VideoInfoModel model, int position);
    }

    /**
     * Receives every host-facing event as a JSON object with an integer "code": 4 for the VIP
     * button, 10 for submitted input text, 18 for next episode and 27 for a definition pick. It
     * also receives the results of custom buttons, with "data" attached.
     */
    public interface OnActionListener {
        void onClick(JSONObject object);
    }

}

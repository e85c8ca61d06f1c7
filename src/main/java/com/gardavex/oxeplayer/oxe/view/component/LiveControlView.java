/*
 * A control overlay for a live-stream player that shows one of two button layers, small-screen or
 * full-screen, depending on the player mode. Each mode has two layers: an auto layer that appears
 * and hides with the controls, and a fixed layer that changes only with the mode. The player's
 * ControlWrapper must be attached before any visibility, state or click callback arrives, because
 * those callbacks call into it. Custom buttons described by JSON are added, replaced or removed by
 * their integer code, which is stored as the view tag. Clicks on the back button and on custom
 * buttons reach one OnActionListener as JSON objects.
 */
package com.gardavex.oxeplayer.oxe.view.component;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.oxe.exo.ControlWrapper;
import com.gardavex.oxeplayer.oxe.exo.IControlComponent;
import com.gardavex.oxeplayer.oxe.exo.player.PlayerUtils;
import com.gardavex.oxeplayer.oxe.exo.player.VideoView;
import com.gardavex.oxeplayer.oxe.util.AnimationUtil;
import com.gardavex.oxeplayer.oxe.util.UZUtility;
import com.gardavex.oxeplayer.oxe.widget.ImageTextButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fullscreen, play and refresh buttons share the click handler in onClick, while the
 * start-play and back buttons use their own anonymous listeners.
 */
public class LiveControlView extends FrameLayout implements IControlComponent, View.OnClickListener {
    /**
     * Assigned only by attach and null until then, so a callback or click that arrives before
     * attach throws a NullPointerException.
     */
    private ControlWrapper mControlWrapper;
    /**
     * Remembered so that a return to normal mode restores the back button, since full screen
     * always hides it.
     */
    private boolean showBack;
    /**
     * The auto layers follow onVisibilityChanged; at most one of the two is visible at a time.
     */
    private RelativeLayout autofullLayout;
    private RelativeLayout autosmallLayout;

    /**
     * The fixed layers are switched only by onPlayerStateChanged and ignore control show and hide
     * events.
     */
    private RelativeLayout fullLayout;
    private RelativeLayout smallLayout;
    private ImageView mFullScreen;
    private LinearLayout mBottomContainer;
    private ImageView mPlayButton;
    private ImageView tv_back;
    private ImageView mStartPlay;

    /**
     * This is the single receiver for back-button and custom-button clicks; when it is null those
     * clicks are dropped.
     */
    private OnActionListener listener;


    public LiveControlView(Context context) {
        super(context);
        init();
    }

    public LiveControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiveControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Entries are applied in array order. A JSONException from any entry ends the loop, so earlier
     * entries stay applied and later ones are skipped. A null array does nothing.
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

    private void init() {
        // The overlay starts GONE and stays hidden until onVisibilityChanged(true) or an unlock
        // shows it.
        setVisibility(GONE);
        // Inflating with attach set to true makes the layout's views children of this view, which
        // the findViewById calls below rely on.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_live_control_view, this, true);
        autofullLayout = findViewById(R.id.auto_full_style);
        autosmallLayout = findViewById(R.id.auto_small_style);
        fullLayout = findViewById(R.id.full_style);
        smallLayout = findViewById(R.id.small_style);
        mFullScreen = findViewById(R.id.fullscreen);
        mFullScreen.setOnClickListener(this);

        mBottomContainer = findViewById(R.id.bottom_container);

        mPlayButton = findViewById(R.id.iv_play);
        mPlayButton.setOnClickListener(this);


        mStartPlay = findViewById(R.id.start_play);
        // This large start button is shown only when playback pauses in normal mode; see
        // onPlayStateChanged.
        mStartPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                mControlWrapper.togglePlay();
            }
        });

        ImageView iv_refresh = findViewById(R.id.iv_refresh);
        iv_refresh.setOnClickListener(this);

        tv_back = findViewById(R.id.tv_back);
        // The back click reports code 0 together with a fixed descriptive text.
        tv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject result = new JSONObject();
                    result.put("text", "返回按钮点击事件");
                    result.put("code", 0);
                    if (LiveControlView.this.listener != null) {
                        LiveControlView.this.listener.onClick(result);
                    }
                } catch (JSONException e) {

                }
            }
        });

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

        // The auto layer that matches the current mode follows isVisible, and the other auto layer
        // is forced INVISIBLE so the two never show together.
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


        // The whole view is switched, and the animation started, only when visibility actually
        // changes, so a repeated show or hide does not replay the animation.
        if (isVisible) {
            if (getVisibility() == GONE) {
                setVisibility(VISIBLE);
                if (anim != null) {
                    startAnimation(anim);
                }
            }
        } else {
            if (getVisibility() == VISIBLE) {
                setVisibility(GONE);
                if (anim != null) {
                    startAnimation(anim);
                }
            }
        }
    }

    @Override
    public void onPlayStateChanged(int playState) {
        // States with nothing to control hide the entire overlay, and the value 8 is handled the
        // same way.
        switch (playState) {
            case VideoView.STATE_ERROR:
            case VideoView.STATE_IDLE:
            case VideoView.STATE_PREPARING:
            case VideoView.STATE_PREPARED:
            case VideoView.STATE_PLAYBACK_COMPLETED:
            case 8:
                setVisibility(GONE);
                break;
            case VideoView.STATE_PLAYING:
                // The play button's selected flag marks playback as running, and playing always
                // removes the large start button.
                mPlayButton.setSelected(true);
                mStartPlay.setVisibility(GONE);
                break;
            case VideoView.STATE_PAUSED:
                mPlayButton.setSelected(false);
                // A pause in full screen leaves the start button hidden, since that mode gets no
                // start button.
                if (!mControlWrapper.isFullScreen()) {
                    mStartPlay.setVisibility(VISIBLE);
                }
                break;
            case VideoView.STATE_BUFFERING:
            case VideoView.STATE_BUFFERED:
                // While buffering, the button mirrors whatever the wrapper currently reports as
                // playing.
                mPlayButton.setSelected(mControlWrapper.isPlaying());
                break;
        }
    }


    @Override
    public void onPlayerStateChanged(int playerState) {
        switch (playerState) {
            case VideoView.PLAYER_NORMAL:

                // Entering normal mode switches both layer pairs to their small variants.
                autofullLayout.setVisibility(INVISIBLE);
                autosmallLayout.setVisibility(VISIBLE);


                fullLayout.setVisibility(INVISIBLE);
                smallLayout.setVisibility(VISIBLE);


                // The cast expects the bottom container to sit in a FrameLayout, and a different
                // parent would throw ClassCastException. The margins are raw pixels, 10 per side
                // here against 100 and 110 in full screen, and passing the params back to
                // setLayoutParams requests a relayout.
                FrameLayout.LayoutParams normalParams = (FrameLayout.LayoutParams) mBottomContainer.getLayoutParams();
                normalParams.leftMargin = 10;
                normalParams.rightMargin = 10;
                mBottomContainer.setLayoutParams(normalParams);
                mFullScreen.setSelected(false);

                // The back button is restored from the last value passed to showBack.
                if (showBack) {
                    tv_back.setVisibility(VISIBLE);
                } else {
                    tv_back.setVisibility(GONE);
                }


                break;
            case VideoView.PLAYER_FULL_SCREEN:
                autofullLayout.setVisibility(VISIBLE);
                autosmallLayout.setVisibility(INVISIBLE);


                fullLayout.setVisibility(VISIBLE);
                smallLayout.setVisibility(INVISIBLE);


                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBottomContainer.getLayoutParams();
                params.leftMargin = 100;
                params.rightMargin = 110;
                mBottomContainer.setLayoutParams(params);
                mFullScreen.setSelected(true);
                // Full screen hides both the start button and the back button whatever showBack
                // holds.
                mStartPlay.setVisibility(GONE);


                tv_back.setVisibility(GONE);


                break;
        }
        // Padding for a display cutout runs after either mode and only when a host Activity is
        // found and the wrapper reports a cutout. Portrait clears the padding, landscape pads the
        // left side and reverse landscape pads the right, so with a cutout height of 80 in
        // landscape the padding is (80, 0, 0, 0). Any other requested orientation leaves the
        // padding unchanged.
        Activity activity = PlayerUtils.scanForActivity(getContext());
        if (activity != null && mControlWrapper.hasCutout()) {
            int orientation = activity.getRequestedOrientation();
            int cutoutHeight = mControlWrapper.getCutoutHeight();
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                mBottomContainer.setPadding(0, 0, 0, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                mBottomContainer.setPadding(cutoutHeight, 0, 0, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                mBottomContainer.setPadding(0, 0, cutoutHeight, 0);
            }
        }
    }


    /**
     * The flag and the button's visibility both change at once, including while in full screen;
     * the next change of player mode applies the stored flag again.
     */
    public void showBack(boolean showBack) {

        this.showBack = showBack;
        if (showBack) {
            tv_back.setVisibility(VISIBLE);

        } else {
            tv_back.setVisibility(GONE);

        }
    }

    /**
     * Left empty, because this overlay shows no progress.
     */
    @Override
    public void setProgress(int duration, int position) {

    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
        // Locking hides the controls and unlocking shows them, with no animation.
        onVisibilityChanged(!isLocked, null);
    }

    @Override
    public void onClick(View v) {
        // Clicks are routed by view id; an unknown id is ignored.
        int id = v.getId();
        if (id == R.id.fullscreen) {
            toggleFullScreen();
        } else if (id == R.id.iv_play) {
            mControlWrapper.togglePlay();
        } else if (id == R.id.iv_refresh) {
            mControlWrapper.replay(true);
        }
    }

    /**
     * 横竖屏切换
     */
    private void toggleFullScreen() {
        // The host Activity is looked up from the context and handed to the wrapper, which may
        // receive null if no Activity is found.
        Activity activity = PlayerUtils.scanForActivity(getContext());
        mControlWrapper.toggleFullScreen(activity);
    }


    public void setOnActionListener(OnActionListener listener) {
        this.listener = listener;

    }

    /**
     * Callers receive a JSON result for each click on the back button or on a custom button.
     */
    public interface OnActionListener {

        void onClick(JSONObject result);
    }

    /**
     * Any view already tagged with the same code in the chosen layer is removed first. A new
     * button is added only when hidden is false, so a call with hidden true removes a button and a
     * repeated code replaces the old button. When autoHidden is true the call uses the auto
     * layers, otherwise the fixed ones. A type of "small" picks the small variant, and any other
     * type, including an empty one, picks the full variant.
     */
    public void addComponent(JSONObject opts) throws JSONException {


        String type = opts.optString("type", "");
        int id = opts.optInt("code", 0);
        // Because hidden defaults to true, an object without a "hidden" key only removes a button.
        boolean hidden = opts.optBoolean("hidden", true);
        int animation = opts.optInt("animation", 0);
        boolean autoHidden = opts.optBoolean("autoHidden", true);

        if (autoHidden) {
            if (type.equals("small")) {
                // The lookup matches the Integer tag set by setTag(id) through equals, so the same
                // code finds the earlier button.
                View v = autosmallLayout.findViewWithTag(id);
                if (v != null) {
                    // When hiding, codes 1 to 4 attach an exit animation before removal and 0 only
                    // hides the view. When hidden is false the old view is removed without any
                    // animation.
                    if (hidden) {
                        if (animation == 0) {
                            v.setVisibility(GONE);
                        } else if (animation == 1) {
                            v.setVisibility(GONE);
                            v.setAnimation(AnimationUtils.makeOutAnimation(getContext(), false));
                        } else if (animation == 2) {
                            v.setVisibility(GONE);
                            v.setAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
                        } else if (animation == 3) {
                            v.setVisibility(GONE);
                            v.setAnimation(AnimationUtil.moveToViewTop());
                        } else if (animation == 4) {
                            v.setVisibility(GONE);
                            v.setAnimation(AnimationUtil.moveToViewBottom());
                        }
                    }
                    autosmallLayout.removeView(v);
                }
            } else {
                View v = autofullLayout.findViewWithTag(id);
                if (v != null) {
                    if (hidden) {
                        if (animation == 0) {
                            v.setVisibility(GONE);
                        } else if (animation == 1) {
                            v.setVisibility(GONE);
                            v.setAnimation(AnimationUtils.makeOutAnimation(getContext(), false));
                        } else if (animation == 2) {
                            v.setVisibility(GONE);
                            v.setAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
                        } else if (animation == 3) {
                            v.setVisibility(GONE);
                            v.setAnimation(AnimationUtil.moveToViewTop());
                        } else if (animation == 4) {
                            v.setVisibility(GONE);
                            v.setAnimation(AnimationUtil.moveToViewBottom());
                        }
                    }
                    autofullLayout.removeView(v);
                }
            }
        } else {

            if (type.equals("small")) {
                View v = smallLayout.findViewWithTag(id);
                if (v != null) {
                    if (hidden) {
                        if (animation == 0) {
                            v.setVisibility(GONE);
                        } else if (animation == 1) {
                            v.setVisibility(GONE);
                            v.setAnimation(AnimationUtils.makeOutAnimation(getContext(), false));
                        } else if (animation == 2) {
                            v.setVisibility(GONE);
                            v.setAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
                        } else if (animation == 3) {
                            v.setVisibility(GONE);
                            v.setAnimation(AnimationUtil.moveToViewTop());
                        } else if (animation == 4) {
                            v.setVisibility(GONE);
                            v.setAnimation(AnimationUtil.moveToViewBottom());
                        }
                    }
                    smallLayout.removeView(v);
                }
            } else {
                View v = fullLayout.findViewWithTag(id);
                if (v != null) {
                    if (hidden) {
                        if (animation == 0) {
                            v.setVisibility(GONE);
                        } else if (animation == 1) {
                            v.setVisibility(GONE);
                            v.setAnimation(AnimationUtils.makeOutAnimation(getContext(), false));
                        } else if (animation == 2) {
                            v.setVisibility(GONE);
                            v.setAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
                        } else if (animation == 3) {
                            v.setVisibility(GONE);
                            v.setAnimation(AnimationUtil.moveToViewTop());
                        } else if (animation == 4) {
                            v.setVisibility(GONE);
                            v.setAnimation(AnimationUtil.moveToViewBottom());
                        }
                    }
                    fullLayout.removeView(v);
                }
            }

        }


        // After a removal-only request nothing more is built.
        if (hidden) {
            return;
        }


        // Position and size are read in dp and converted to pixels. A missing w or h gives a
        // zero-sized button, while the border width is used as given without conversion.
        int left = UZUtility.dipToPix(getContext(), opts.optInt("x", 0));
        int top = UZUtility.dipToPix(getContext(), opts.optInt("y", 0));

        int width = UZUtility.dipToPix(getContext(), opts.optInt("w", 0));
        int height = UZUtility.dipToPix(getContext(), opts.optInt("h", 0));

        // Alpha is later read with Float.parseFloat, and a non-numeric string throws
        // NumberFormatException; that is not a JSONException, so it is not caught by setStyles.
        String alpha = opts.optString("alpha", "1.0");


        int radius = UZUtility.dipToPix(getContext(), opts.optInt("radius", 0));
        int border = opts.optInt("border", 0);
        String borderColor = opts.optString("borderColor", "#01000000");
        String backgroundColor = opts.optString("backgroundColor", "#01000000");

        JSONObject data = opts.optJSONObject("data");

        // A color that does not start with "#" falls back to the default, but a malformed "#"
        // string still makes Color.parseColor throw IllegalArgumentException.
        if (!borderColor.startsWith("#")) {
            borderColor = "#01000000";
        }

        if (!backgroundColor.startsWith("#")) {
            backgroundColor = "#01000000";
        }

        JSONArray pics = opts.optJSONArray("pics");
        JSONArray texts = opts.optJSONArray("texts");

        ImageTextButton imageTextButton = new ImageTextButton(getContext());

        imageTextButton.setImageView(pics);
        imageTextButton.setTextView(texts);
        imageTextButton.setBackgroundColor(Color.TRANSPARENT);

        imageTextButton.setBackgrundColor(backgroundColor, Float.parseFloat(alpha), id);

        imageTextButton.setRadius(radius);
        imageTextButton.setStrokeWidth(border);
        imageTextButton.setStrokeColor(Color.parseColor(borderColor));

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;

        // The tag holds the code so that a later call with the same code can find and replace this
        // button.
        imageTextButton.setTag(id);

        // The button is kept invisible until it is placed in a layer; with an animation code
        // outside 0 to 4 it is never made visible.
        imageTextButton.setVisibility(INVISIBLE);

        // The button's own result gets this call's "data" object, or an empty object if none was
        // given, before it is forwarded; without a listener nothing happens.
        imageTextButton.setOnActionListener(new ImageTextButton.OnActionListener() {

            @Override
            public void onClick(JSONObject result) {
                if (LiveControlView.this.listener != null) {
                    try {
                        result.put("data", data == null ? new JSONObject() : data);
                        LiveControlView.this.listener.onClick(result);
                    } catch (JSONException e) {

                    }
                }
            }
        });


        // The same layer choice as the removal step above, so a replacement lands where the old
        // button was.
        if (autoHidden) {
            if (type.equals("small")) {
                autosmallLayout.addView(imageTextButton, layoutParams);
            } else {
                autofullLayout.addView(imageTextButton, layoutParams);
            }
        } else {

            if (type.equals("small")) {
                smallLayout.addView(imageTextButton, layoutParams);
            } else {
                fullLayout.addView(imageTextButton, layoutParams);
            }
        }

        // The enter animations mirror the exit ones: 3 enters with moveToViewBottom where it
        // leaves with moveToViewTop, and 4 does the reverse.
        if (animation == 0) {

            imageTextButton.setVisibility(VISIBLE);
        } else if (animation == 1) {
            imageTextButton.setVisibility(VISIBLE);
            imageTextButton.setAnimation(AnimationUtils.makeInAnimation(getContext(), false));
        } else if (animation == 2) {
            imageTextButton.setVisibility(VISIBLE);
            imageTextButton.setAnimation(AnimationUtils.makeInAnimation(getContext(), true));
        } else if (animation == 3) {
            imageTextButton.setVisibility(VISIBLE);
            imageTextButton.setAnimation(AnimationUtil.moveToViewBottom());
        } else if (animation == 4) {
            imageTextButton.setVisibility(VISIBLE);
            imageTextButton.setAnimation(AnimationUtil.moveToViewTop());
        }

    }
}

/*
 * Shows an ad image over the player only while playback is paused in full screen. It starts
 * invisible. onPlayStateChanged shows it on a pause in full screen and hides it on preparing, on
 * playing or on a pause in normal mode. onPlayerStateChanged hides it when the player returns to
 * normal mode. The close button only hides this view, and a tap on the image goes to
 * AdImageListener. setAdImage loads the picture either from a URL or through AssetUtil.
 */
package com.gardavex.oxeplayer.oxe.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.oxe.exo.ControlWrapper;
import com.gardavex.oxeplayer.oxe.exo.IControlComponent;
import com.gardavex.oxeplayer.oxe.exo.player.VideoView;
import com.gardavex.oxeplayer.oxe.util.AssetUtil;
import com.gardavex.oxeplayer.oxe.widget.SmartImageView;

import org.json.JSONObject;

/**
 * 全屏暂停时显示的广告图片
 */

public class AdImageView extends FrameLayout implements IControlComponent {
    /**
     * Optional; a tap on the image does nothing while it is null.
     */
    protected AdImageListener mListener;
    /**
     * Set by attach; read unchecked when a paused state arrives.
     */
    private ControlWrapper mControlWrapper;
    private ImageView mAdClose;
    private SmartImageView mAdImage;
    RelativeLayout mAdLayout;

    /**
     * Inflates the layout, wires the close and image taps, and starts hidden. The other two
     * constructors repeat this.
     */
    public AdImageView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_ad_image_view, this, true);
        mAdLayout = findViewById(R.id.ad2_layout);
        mAdImage = findViewById(R.id.ad_image);
        mAdClose = findViewById(R.id.ad_close);
        mAdClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding does not change playback or detach the component, so the next pause in
                // full screen shows the view again.
                setVisibility(INVISIBLE);
            }
        });

        mAdImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onAdClick();
                }
            }
        });

        // Starts hidden so nothing appears before the first paused state.
        setVisibility(INVISIBLE);
    }

    public AdImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_ad_image_view, this, true);
        mAdLayout = findViewById(R.id.ad2_layout);
        mAdImage = findViewById(R.id.ad_image);
        mAdClose = findViewById(R.id.ad_close);
        mAdClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setVisibility(INVISIBLE);
            }
        });

        mAdImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onAdClick();
                }

            }
        });
        setVisibility(INVISIBLE);
    }

    public AdImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_ad_image_view, this, true);
        mAdLayout = findViewById(R.id.ad2_layout);
        mAdImage = findViewById(R.id.ad_image);
        mAdClose = findViewById(R.id.ad_close);
        mAdClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setVisibility(INVISIBLE);
            }
        });

        mAdImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onAdClick();
                }
            }
        });
        setVisibility(INVISIBLE);
    }

    /**
     * jsonObject must be non-null. A url starting with http is loaded by SmartImageView. Any other
     * value, including a missing url, is looked up through AssetUtil, and the image stays
     * unchanged if no bitmap comes back.
     */
    public void setAdImage(JSONObject jsonObject) {
        String url = jsonObject.optString("url", "");
        if (!url.startsWith("http")) {
            Bitmap bitmap = AssetUtil.getInstance().getBitmap(url);
            if (bitmap != null) {
                mAdImage.setBackBitmap(bitmap);
            }
        } else {
            mAdImage.setImageUrl(url);
        }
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

    }

    @Override
    public void onPlayStateChanged(int playState) {
        switch (playState) {
            // 准备中 / 播放中
            case VideoView.STATE_PREPARING:
            // Hidden as soon as playback is preparing or running again, so the ad never covers
            // moving video.
            case VideoView.STATE_PLAYING:
                setVisibility(INVISIBLE);
                break;
            // 暂停
            case VideoView.STATE_PAUSED:
                // Out of full screen, a pause leaves it hidden. States not handled here leave
                // visibility as it was.
                if (mControlWrapper.isFullScreen()) {
                    setVisibility(VISIBLE);
                } else {
                    setVisibility(INVISIBLE);
                }
                break;
        }
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        // 退出全屏
        if (playerState == VideoView.PLAYER_NORMAL) {
            // Leaving full screen hides it even while still paused. Entering full screen does not
            // show it until the next paused state.
            setVisibility(INVISIBLE);
        }
    }

    @Override
    public void setProgress(int duration, int position) {

    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
    }

    public void setListener(AdImageListener listener) {
        mListener = listener;
    }

    public interface AdImageListener {

        void onAdClick();
    }
}

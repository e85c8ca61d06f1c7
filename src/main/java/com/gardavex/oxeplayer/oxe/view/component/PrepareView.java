package com.gardavex.oxeplayer.oxe.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.oxe.exo.ControlWrapper;
import com.gardavex.oxeplayer.oxe.exo.IControlComponent;
import com.gardavex.oxeplayer.oxe.exo.player.VideoView;
import com.gardavex.oxeplayer.oxe.util.AssetUtil;
import com.gardavex.oxeplayer.oxe.widget.SmartImageView;

/**
 * The cover shown before playback: the page's background picture, the item's thumb over it and a
 * start button. It hides once the player gets past preparing and comes back when the player is
 * idle again.
 */
public class PrepareView extends FrameLayout implements IControlComponent {
    private ControlWrapper mControlWrapper;
    private final ImageView mHolder;
    private final SmartImageView mThumb;
    private final ImageView mStartPlay;
    private OnVisibilityChanged mOnVisibilityChanged;

    public PrepareView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_prepare_view, this, true);
        mHolder = findViewById(R.id.prepare_holder);
        mThumb = findViewById(R.id.prepare_thumb);
        mStartPlay = findViewById(R.id.prepare_start);
        mStartPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mControlWrapper.start();
            }
        });
    }

    /**
     * holder is an asset path under the page's base url, drawn with the given alpha; a missing
     * picture leaves the black background. The thumb url, when there is one, loads over it.
     */
    public void setBackgroundHolder(String holder, String thumb, float alpha) {
        Bitmap bitmap = AssetUtil.getInstance().getBitmap(holder);
        if (bitmap != null) {
            mHolder.setImageBitmap(bitmap);
            mHolder.setImageAlpha((int) (alpha * 255));
        }
        mThumb.setImageUrl(thumb);
    }

    /**
     * A tap anywhere on the cover starts playback, not only on the start button.
     */
    public void setClickStart() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mControlWrapper.start();
            }
        });
    }

    /**
     * The listener hears (false, null) each time the cover comes back, so the bars under it hide.
     */
    public void setOnVisibilityChanged(OnVisibilityChanged listener) {
        mOnVisibilityChanged = listener;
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
            case VideoView.STATE_IDLE:
                showCover();
                mStartPlay.setVisibility(VISIBLE);
                break;
            case VideoView.STATE_PREPARING:
                showCover();
                mStartPlay.setVisibility(GONE);
                break;
            default:
                setVisibility(GONE);
                break;
        }
    }

    private void showCover() {
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            if (mOnVisibilityChanged != null) {
                mOnVisibilityChanged.onClick(false, null);
            }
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

    public interface OnVisibilityChanged {
        void onClick(boolean isVisible, Animation anim);
    }
}

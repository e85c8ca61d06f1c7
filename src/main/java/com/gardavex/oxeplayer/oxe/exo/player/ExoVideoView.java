package com.gardavex.oxeplayer.oxe.exo.player;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A VideoView on the ExoPlayer engine; with the cache on, its media is read through the disk cache
 * of ExoMediaSourceHelper.
 */
public class ExoVideoView extends VideoView {
    private boolean mIsCacheEnabled;

    public ExoVideoView(Context context) {
        super(context);
    }

    public ExoVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExoVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected AbstractPlayer createPlayer() {
        return new ExoMediaPlayer(getContext(), mIsCacheEnabled);
    }

    public void setCacheEnabled(boolean isEnableCache) {
        mIsCacheEnabled = isEnableCache;
    }
}

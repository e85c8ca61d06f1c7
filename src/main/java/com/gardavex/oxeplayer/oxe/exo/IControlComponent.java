package com.gardavex.oxeplayer.oxe.exo;

import android.view.View;
import android.view.animation.Animation;

/**
 * A view layer added to a controller: it gets the controller's wrapper and hears every state
 * change, visibility change, progress tick and lock change.
 */
public interface IControlComponent {

    void attach(ControlWrapper controlWrapper);

    /**
     * The view the controller adds to itself, or null for a component without a view.
     */
    View getView();

    void onVisibilityChanged(boolean isVisible, Animation anim);

    void onPlayStateChanged(int playState);

    void onPlayerStateChanged(int playerState);

    void setProgress(int duration, int position);

    void onLockStateChanged(boolean isLocked);
}

package com.gardavex.oxeplayer.oxe.util;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides for the custom buttons: each moves a view by its own height into its place.
 */
public class AnimationUtil {
    private static final long DURATION = 300;

    /** Comes in from above. */
    public static Animation moveToViewTop() {
        return slide(-1f);
    }

    /** Comes in from below. */
    public static Animation moveToViewBottom() {
        return slide(1f);
    }

    private static Animation slide(float fromY) {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(DURATION);
        return animation;
    }
}

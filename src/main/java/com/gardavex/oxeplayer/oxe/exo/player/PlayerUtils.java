/*
 * Static helpers for finding the host Activity and converting sizes to pixels.
 */
package com.gardavex.oxeplayer.oxe.exo.player;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public final class PlayerUtils {

    private PlayerUtils() {
    }

    /**
     * The Activity a view's context belongs to, unwrapping context wrappers; null when there is
     * none.
     */
    public static Activity scanForActivity(Context context) {
        // Walks base contexts; a ContextThemeWrapper around an Activity yields that Activity after
        // one step.
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static int dp2px(Context context, float dpValue) {
        // Adding 0.5 before the cast rounds to nearest: 10 dp at density 2.625 is 26.25, plus 0.5
        // is 26.75, giving 26.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // An identifier of 0 means the system has no such dimension, so the height is 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}

package com.gardavex.oxeplayer.oxe.util;

import android.content.Context;

public class UZUtility {

    /** dp to pixels at the screen's density, rounded: 8 dp at density 2.0 gives 16. */
    public static int dipToPix(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}

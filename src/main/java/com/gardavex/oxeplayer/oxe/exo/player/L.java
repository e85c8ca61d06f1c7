/*
 * Writes error-level messages to logcat under one fixed tag.
 */
package com.gardavex.oxeplayer.oxe.exo.player;

import android.util.Log;

/**
 * The player's log.
 */
public final class L {
    private static final String TAG = "OxePlayer";

    private L() {
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}

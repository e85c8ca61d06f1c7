package com.gardavex.oxeplayer.oxe.exo;

import android.content.Context;

/**
 * Builds the media sources of the Exo player and keeps their disk cache.
 */
public final class ExoMediaSourceHelper {
    private static ExoMediaSourceHelper sInstance;

    private final Context mAppContext;

    private ExoMediaSourceHelper(Context context) {
        mAppContext = context.getApplicationContext();
    }

    public static synchronized ExoMediaSourceHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ExoMediaSourceHelper(context);
        }
        return sInstance;
    }

    public void clearCache() {
    }
}

package com.gardavex.hlsc.m3u8;

import android.content.Context;

import java.io.File;

public class StorageUtils {
    /** The app's own cache directory. */
    public static File getCacheDirectory(Context context) {
        return context.getCacheDir();
    }
}

/*
 * Holds the downloader's settings in static fields, so every M3U8DownloaderConfig instance and
 * every task share them. build() must run first; setters called on its result after that override
 * the defaults and chain.
 */
package com.gardavex.hlsc.m3u8;

import android.content.Context;

import java.io.File;

/** Where downloads are saved and whether the downloader logs; shared by every task. */
public class M3U8DownloaderConfig {
    private static String saveDir;
    private static boolean debugMode;

    public static M3U8DownloaderConfig build(Context context) {
        // The default is an "m3u8" folder in the app's cache directory.
        saveDir = new File(StorageUtils.getCacheDirectory(context), "m3u8").getPath();
        return new M3U8DownloaderConfig();
    }

    public M3U8DownloaderConfig setSaveDir(String dir) {
        saveDir = dir;
        return this;
    }

    public M3U8DownloaderConfig setDebugMode(boolean debug) {
        debugMode = debug;
        return this;
    }

    public static String getSaveDir() {
        return saveDir;
    }

    static boolean isDebugMode() {
        return debugMode;
    }
}

/*
 * Base class for download events, with bodies that only log when debug mode is on; callers
 * subclass it and override the events they need. Each log line carries the event, state, progress
 * and url.
 */
package com.gardavex.hlsc.m3u8;

import android.util.Log;

import com.gardavex.hlsc.m3u8.bean.M3U8Task;

/** Download events, called on the main thread; the base bodies log them in debug mode. */
public class OnM3U8DownloadListener {
    private static final String TAG = "M3U8Downloader";

    private static void log(String event, M3U8Task task) {
        if (M3U8DownloaderConfig.isDebugMode()) {
            Log.d(TAG, event + " state=" + task.getState() + " progress=" + task.getProgress() + " " + task.getUrl());
        }
    }

    public void onDownloadItem(M3U8Task task, long itemFileSize, int totalTs, int curTs) {
        // Example line: "item 5/10 (188000 bytes) state=2 progress=0.5 <url>".
        log("item " + curTs + "/" + totalTs + " (" + itemFileSize + " bytes)", task);
    }

    public void onDownloadSuccess(M3U8Task task) {
        log("success", task);
    }

    public void onDownloadPending(M3U8Task task) {
        log("pending", task);
    }

    public void onDownloadPause(M3U8Task task) {
        log("pause", task);
    }

    public void onDownloadProgress(M3U8Task task) {
        log("progress", task);
    }

    public void onDownloadPrepare(M3U8Task task) {
        log("prepare", task);
    }

    public void onDownloadError(M3U8Task task, Throwable errorMsg) {
        if (M3U8DownloaderConfig.isDebugMode()) {
            // Passes the throwable to Log.d, so the stack trace is logged as well as the url.
            Log.d(TAG, "error " + task.getUrl(), errorMsg);
        }
    }
}

/*
 * One download's url, state code and progress; the worker thread writes state and progress while
 * the main thread reads them in events.
 */
package com.gardavex.hlsc.m3u8.bean;

/** One download: the url given to download(), its state and its progress (0..1). */
public class M3U8Task {
    public static final int PENDING = 0;
    public static final int PREPARE = 1;
    public static final int DOWNLOADING = 2;
    public static final int SUCCESS = 3;
    public static final int ERROR = 4;
    public static final int PAUSE = 5;

    private final String url;
    /**
     * Volatile so a read on the main thread sees the worker's latest write.
     */
    private volatile int state = PENDING;
    /**
     * Set as finished segments over total, so it reaches 1 only at the last segment.
     */
    private volatile float progress;

    public M3U8Task(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }
}

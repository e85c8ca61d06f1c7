package com.gardavex.hlsc.m3u8;

/** Answers of cancelAndDelete, on the main thread: onStart, then onSuccess, onFail or onError. */
public interface OnDeleteTaskListener {
    void onStart();

    void onSuccess();

    void onError(Throwable error);

    void onFail();
}

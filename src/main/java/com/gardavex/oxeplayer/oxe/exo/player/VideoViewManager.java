/*
 * Static holder of one shared VideoViewConfig: getConfig builds and keeps a default config if
 * setConfig was never called, and a later setConfig replaces it for every following caller.
 */
package com.gardavex.oxeplayer.oxe.exo.player;

/**
 * Holds the configuration every VideoView and controller starts from.
 */
public final class VideoViewManager {
    private static VideoViewConfig sConfig;

    private VideoViewManager() {
    }

    public static void setConfig(VideoViewConfig config) {
        sConfig = config;
    }

    public static VideoViewConfig getConfig() {
        if (sConfig == null) {
            sConfig = VideoViewConfig.newBuilder().build();
        }
        return sConfig;
    }
}

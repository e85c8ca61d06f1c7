package com.gardavex.oxeplayer.dlna.manager;

import com.gardavex.oxeplayer.upnp.upnp.Device;

/**
 * Controls a push to a media renderer. Every call returns at once; the renderer's answers and its
 * state changes reach the PlayerMonitor on the main thread. Positions and durations are in seconds,
 * volume is 0..100.
 */
public interface IController {
    /** Reads the renderer's transport state; while a push runs a change reaches the monitor. */
    void getTransportState(Device device);

    /** Sets the url on the renderer and plays it; the monitor polls the renderer from then on. */
    void play(Device device, String url);

    void setPlayMonitor(PlayerMonitor monitor);

    /** Answers with onGetMediaDuration. */
    void getMediaDuration(Device device);

    void stop(Device device);

    /** Stops the push this controller is running, on the device it was started on. */
    void stop();

    /** Answers with onSeekComplete. */
    void seek(Device device, int position);

    void pause(Device device);

    /** Plays again from the position. */
    void resume(Device device, int position);

    void setVolume(Device device, int volume);

    /** Answers with onVolumeChanged. */
    void getVolume(Device device);

    interface PlayerMonitor {
        void onPreparing();

        void onPause();

        void onStop();

        void onError();

        void onProgressUpdated(int position);

        void onComplete();

        void onGetMediaDuration(int duration);

        void onPlay();

        void onSeekComplete();

        void onGetMaxVolume(int maxVolume);

        void onVolumeChanged(int volume);

        void onMuteStatusChanged(boolean mute);

        void onPlayItemChanged();
    }
}

package com.gardavex.oxeplayer.oxe.exo;

/**
 * A component that shows what a slide in the gesture controller changes.
 */
public interface IGestureComponent extends IControlComponent {

    void onStartSlide();

    void onStopSlide();

    /**
     * @param slidePosition the position the slide would seek to, in ms
     */
    void onPositionChange(int slidePosition, int currentPosition, int duration);

    void onBrightnessChange(int percent);

    void onVolumeChange(int percent);
}

/*
 * VideoView subclass whose createPlayer builds an IjkPlayer over this view's option list. Each
 * add*Option pair appends {category, name, value} triples for one engine category, with one
 * overload for String values and one for long values. Entries are never removed.
 */
package com.gardavex.oxeplayer.oxe.ijk;

import android.content.Context;
import android.util.AttributeSet;

import com.gardavex.oxeplayer.oxe.exo.player.AbstractPlayer;
import com.gardavex.oxeplayer.oxe.exo.player.VideoView;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * A VideoView on the ijkplayer engine. The options added here are kept for every later playback
 * and handed to the engine before it prepares.
 */
public class IjkVideoView extends VideoView {
    /**
     * Passed by reference to each IjkPlayer, so options added before that player's initPlayer
     * still apply. Repeated names are all applied, in the order they were added.
     */
    private final List<Object[]> mOptions = new ArrayList<>();

    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected AbstractPlayer createPlayer() {
        return new IjkPlayer(getContext(), mOptions);
    }

    private void addOption(int category, String name, Object value) {
        // A long value is autoboxed to Long here, which is the type IjkPlayer casts non-String
        // values to; a String value stays a String.
        mOptions.add(new Object[]{category, name, value});
    }

    public void addFormatOption(String name, String value) {
        addOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, name, value);
    }

    public void addFormatOption(String name, long value) {
        addOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, name, value);
    }

    public void addCodecOption(String name, String value) {
        addOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, name, value);
    }

    public void addCodecOption(String name, long value) {
        addOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, name, value);
    }

    public void addSwsOption(String name, String value) {
        addOption(IjkMediaPlayer.OPT_CATEGORY_SWS, name, value);
    }

    public void addSwsOption(String name, long value) {
        addOption(IjkMediaPlayer.OPT_CATEGORY_SWS, name, value);
    }

    public void addPlayerOption(String name, String value) {
        addOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, name, value);
    }

    public void addPlayerOption(String name, long value) {
        addOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, name, value);
    }

    /**
     * Seeks land on the exact position instead of the key frame before it.
     */
    public void setEnableAccurateSeek(boolean isEnable) {
        // The int 1 or 0 widens to long and selects the long overload, so true appends
        // {OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1L}. Turning it on and then off leaves
        // both entries, which are applied in that order.
        addPlayerOption("enable-accurate-seek", isEnable ? 1 : 0);
    }
}

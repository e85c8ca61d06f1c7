/*
 * Default factory that gives each caller a new IjkPlayer with no engine options; VideoViewConfig
 * falls back to it when no factory is set.
 */
package com.gardavex.oxeplayer.oxe.ijk;

import android.content.Context;

import com.gardavex.oxeplayer.oxe.exo.player.AbstractPlayer;
import com.gardavex.oxeplayer.oxe.exo.player.PlayerFactory;

public class IjkPlayerFactory extends PlayerFactory {

    public static IjkPlayerFactory create() {
        return new IjkPlayerFactory();
    }

    @Override
    public AbstractPlayer createPlayer(Context context) {
        return new IjkPlayer(context);
    }
}

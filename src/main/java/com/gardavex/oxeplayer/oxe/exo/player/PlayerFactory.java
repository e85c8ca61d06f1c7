package com.gardavex.oxeplayer.oxe.exo.player;

import android.content.Context;

/**
 * Makes the engine a VideoView plays through.
 */
public abstract class PlayerFactory {

    public abstract AbstractPlayer createPlayer(Context context);
}

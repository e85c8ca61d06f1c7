/*
 * Checks that options set on IjkVideoView reach each new IjkMediaPlayer before it prepares. An
 * anonymous subclass keeps the player from createPlayer. When the state turns to STATE_PREPARING,
 * it reads the options back from that player's engine into seen. Start, release and start again
 * must create a second engine that shows the same options.
 */
package com.gardavex.oxeplayer.oxe.ijk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;

import com.gardavex.oxeplayer.oxe.exo.player.AbstractPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class IjkVideoViewTest {
    private static final String URL = "http://127.0.0.1/live.flv";
    private final List<String> seen = new ArrayList<>();
    private IjkPlayer player;

    @Test
    public void optionsReachEveryEngineBeforeItPrepares() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(5000, 0));
        IjkVideoView view = new IjkVideoView(activity) {
            @Override
            protected AbstractPlayer createPlayer() {
                // Keeps the created player so setPlayState and the assertions can reach its
                // engine.
                return player = (IjkPlayer) super.createPlayer();
            }

            @Override
            protected void setPlayState(int playState) {
                if (playState == STATE_PREPARING) {
                    IjkMediaPlayer engine = player.mMediaPlayer;
                    // Records one line per prepare, reading each option back by the same key it
                    // was added under.
                    seen.add(engine.getOption(1, "probesize") + " " + engine.getOption(2, "skip_loop_filter")
                            + " " + engine.getOption(3, "sws_flags") + " " + engine.getOption(4, "framedrop")
                            + " " + engine.getOption(4, "enable-accurate-seek"));
                }
                super.setPlayState(playState);
            }
        };
        view.addFormatOption("probesize", 1024);
        view.addCodecOption("skip_loop_filter", "48");
        view.addSwsOption("sws_flags", "bicubic");
        view.addPlayerOption("framedrop", "0");
        // The second framedrop value replaces the first, so both lines show 1 rather than 0.
        view.addPlayerOption("framedrop", 1);
        // Read back as enable-accurate-seek 1.
        view.setEnableAccurateSeek(true);
        view.setUrl(URL);
        view.start();
        IjkMediaPlayer first = player.mMediaPlayer;
        view.release();
        view.start();
        // release followed by start must build a fresh engine rather than reuse the first one.
        assertNotSame(first, player.mMediaPlayer);
        // Two identical lines show the options reached both engines.
        assertEquals("[1024 48 bicubic 1 1, 1024 48 bicubic 1 1]", seen.toString());
    }
}

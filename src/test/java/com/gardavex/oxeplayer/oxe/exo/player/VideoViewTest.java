/*
 * Drives VideoView and its ExoVideoView subclass under Robolectric, with ShadowMediaPlayer as the
 * engine. Each test registers fake media info for a URL and builds a view through playing(), whose
 * gesture controller holds a Recorder component. It then advances the paused main looper with
 * idle(), so prepare, progress and hide timers fire. The Recorder's event list is the shared
 * record: tests assert the exact order of the states the component heard, and the tap and slide
 * helpers feed synthetic touches to the controller. The create listener stores every new
 * MediaPlayer in engine, so engine refers to the latest one.
 */
package com.gardavex.oxeplayer.oxe.exo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.gardavex.oxeplayer.oxe.exo.ControlWrapper;
import com.gardavex.oxeplayer.oxe.exo.ExoMediaSourceHelper;
import com.gardavex.oxeplayer.oxe.exo.GestureVideoController;
import com.gardavex.oxeplayer.oxe.exo.IControlComponent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {
    private static final String URL = "http://127.0.0.1/v.mp4";

    /** Records what a component hears. */
    static class Recorder implements IControlComponent {
        final List<String> events = new ArrayList<>();
        /**
         * Counts every setProgress call, while events keeps one entry per run of consecutive
         * progress calls.
         */
        int ticks;
        ControlWrapper wrapper;

        /**
         * The wrapper is kept so tests can toggle full screen and lock the way a component would.
         */
        public void attach(ControlWrapper w) { wrapper = w; }
        public View getView() { return null; }
        public void onVisibilityChanged(boolean v, Animation a) { events.add("visible " + v); }
        public void onPlayStateChanged(int s) { events.add("play " + s); }
        public void onPlayerStateChanged(int s) { events.add("player " + s); }
        public void setProgress(int d, int p) {
            ticks++;
            // Adds a progress entry only when the previous event was something else, so steady
            // ticks collapse into one "progress <duration>" line.
            if (!events.get(events.size() - 1).startsWith("progress")) events.add("progress " + d);
        }
        public void onLockStateChanged(boolean l) { events.add("lock " + l); }
    }

    static class Controller extends GestureVideoController {
        Controller(Activity a) { super(a, null, 0); }
        protected int getLayoutId() { return 0; }
    }

    private Activity activity;
    private Recorder recorder;
    private MediaPlayer engine;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        recorder = new Recorder();
        // Registers 5000 ms of media with a preparation delay of 0, so prepare can finish as soon
        // as the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Captures each MediaPlayer the view creates, so tests can read position, volume and
        // looping from the engine itself.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> engine = mp);
    }

    /**
     * Wires the recorder, controller and view before setting the URL and starting, then idles once
     * so the callbacks queued by start run.
     */
    private VideoView playing(VideoView view, String url) {
        Controller controller = new Controller(activity);
        controller.addControlComponent(recorder);
        view.setVideoController(controller);
        activity.setContentView(view);
        view.setUrl(url);
        view.start();
        idle(Duration.ZERO);
        return view;
    }

    private static void idle(Duration d) {
        // Robolectric's paused looper runs posted tasks only when told to; idleFor also moves the
        // clock forward by d, so delayed tasks come due.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    @Test
    public void componentHearsEveryStateAndProgress() {
        VideoView view = playing(new VideoView(activity), URL);
        // One second in, playback is paused and restarted, which the expected list shows as play 4
        // followed by play 3.
        idle(Duration.ofMillis(1000));
        view.pause();
        view.start();
        // Ticks are reset after the restart, so only the final 4.5 s are counted; 1000 + 4500 ms
        // runs past the 5000 ms media.
        recorder.ticks = 0;
        idle(Duration.ofMillis(4500));
        // The two progress entries come from the runs of ticks before the pause and after the
        // restart; each carries the 5000 ms duration passed as d.
        assertEquals("[player 10, play 0, play 1, player 10, play 2, play 3, progress 5000, play 4, play 3,"
                + " progress 5000, play 5]", recorder.events.toString());
        assertEquals(4, recorder.ticks);
    }

    @Test
    public void seekSpeedMuteAndLoopingReachTheEngine() {
        VideoView view = playing(new VideoView(activity), URL);
        view.seekTo(1500);
        idle(Duration.ZERO);
        assertEquals(1500, engine.getCurrentPosition());
        view.setSpeed(1.5f);
        assertEquals(1.5f, view.getSpeed(), 0f);
        view.setMute(true);
        assertEquals(0f, shadowOf(engine).getLeftVolume(), 0f);
        view.setMute(false);
        assertEquals(1f, shadowOf(engine).getRightVolume(), 0f);
        view.setLooping(true);
        assertTrue(engine.isLooping());
        // Six seconds passes the 5000 ms end, yet with looping on, the final state from the first
        // test never appears and playback continues.
        idle(Duration.ofMillis(6000));
        assertFalse(recorder.events.contains("play 5"));
        assertTrue(view.isPlaying());
    }

    @Test
    public void fullScreenMovesThePlayerIntoTheContentAndBack() {
        VideoView view = playing(new VideoView(activity), URL);
        // Clearing first leaves only the events caused by the two toggles.
        recorder.events.clear();
        View content = activity.findViewById(android.R.id.content);
        recorder.wrapper.toggleFullScreen(activity);
        // Full screen moves the container out of the view into the activity's content frame and
        // requests landscape.
        assertSame(content, view.mPlayerContainer.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        recorder.wrapper.toggleFullScreen(activity);
        // Toggling again puts the container back inside the view.
        assertSame(view, view.mPlayerContainer.getParent());
        assertFalse(view.isFullScreen());
        assertEquals("[player 11, player 10]", recorder.events.toString());
    }

    @Test
    public void unplayableUrlGivesErrorAndReleaseLetsTheNextOnePlay() {
        VideoView view = playing(new VideoView(activity), "http://127.0.0.1/missing.mp4");
        // No media info is registered for this URL; if play -1 is missing, the assertion message
        // prints the recorded events.
        assertTrue(recorder.events.toString(), recorder.events.contains("play -1"));
        view.release();
        // After release, the same view takes a new URL and must reach playing.
        view.setUrl(URL);
        view.start();
        idle(Duration.ZERO);
        assertTrue(view.isPlaying());
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at the same point, then 400 ms of looper time so any delayed tap
        // handling runs.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(Duration.ofMillis(400));
    }

    @Test
    public void tapShowsComponentsTillTimeoutAndLockKeepsThemHidden() {
        VideoView view = playing(new VideoView(activity), URL);
        recorder.events.clear();
        tap(view.mVideoController);
        // Four seconds without a touch let the hide timeout fire, which gives visible false.
        idle(Duration.ofMillis(4000));
        recorder.wrapper.toggleLockState();
        // With the lock on, the controller reports showing after this tap, yet the expected list
        // has no second visible true.
        tap(view.mVideoController);
        assertTrue(view.mVideoController.isShowing());
        // Progress ticks fall between the other events at times set by the timers, so they are
        // dropped before comparing.
        recorder.events.removeIf(e -> e.startsWith("progress"));
        assertEquals("[visible true, visible false, lock true]", recorder.events.toString());
        assertNotNull(view.doScreenShot());
    }

    @Test
    public void scaleTypesSizeTheRenderView() {
        VideoView view = new VideoView(activity);
        view.onVideoSizeChanged(1600, 900);
        // Packed as width, height, then the scale type for the next pass: pass one uses type 0,
        // pass two type 3 and pass three type 5.
        int[] expected = {400, 225, 3, 400, 400, 5, 711, 400};
        for (int i = 0; i < expected.length; i += 3) {
            view.setScreenScaleType(i == 0 ? 0 : expected[i - 1]);
            // In the 400×400 box the 1600×900 video measures 400×225 when fitted to the width
            // (400×900/1600). Type 3 gives the full 400×400. Type 5 gives 711×400 when fitted to
            // the height (400×1600/900 ≈ 711.1, truncated).
            view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            assertEquals(expected[i], view.mRenderView.getMeasuredWidth());
            assertEquals(expected[i + 1], view.mRenderView.getMeasuredHeight());
        }
    }

    private static void slide(View v, float dx) {
        long t = SystemClock.uptimeMillis();
        // Down at (10,100), a move dx to the right after 100 ms, then up at the moved point, all
        // at one height so the slide is purely horizontal.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10 + dx, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10 + dx, 100, 0));
        idle(Duration.ZERO);
    }

    @Test
    public void horizontalSlideSeeksOnlyWhereEnabled() {
        // A 60 s media entry under its own URL, so a slide can produce a large seek.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + 2), new ShadowMediaPlayer.MediaInfo(60000, 0));
        VideoView view = playing(new VideoView(activity), URL + 2);
        GestureVideoController controller = (GestureVideoController) view.mVideoController;
        float width = controller.getWidth();
        slide(controller, width / 8);
        // Before setEnableInNormal(true), the same slide leaves the position at 0.
        assertEquals(0, engine.getCurrentPosition());
        controller.setEnableInNormal(true);
        slide(controller, width / 8);
        // 15000 ms is a quarter of the 60000 ms media, allowed 10 ms either way.
        assertEquals(15000, engine.getCurrentPosition(), 10);
    }

    @Test
    public void exoViewReadsThroughTheCacheAndClearCacheEmptiesIt() throws Exception {
        // Every data source, including the cached copy's path, gets 1000 ms of media.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        File media = File.createTempFile("media", ".mp4");
        try (FileOutputStream out = new FileOutputStream(media)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        ExoVideoView view = new ExoVideoView(activity);
        view.setCacheEnabled(true);
        playing(view, media.toURI().toString());
        // The engine appears some time after start returns, so this polls up to 100 times at 20
        // ms, idling the looper on each pass.
        for (int i = 0; i < 100 && engine == null; i++) {
            Thread.sleep(20);
            idle(Duration.ZERO);
        }
        File cacheDir = new File(activity.getCacheDir(), "exo-video-cache");
        // The engine was given a file inside exo-video-cache rather than the temp file, so
        // playback went through the cache.
        assertEquals(cacheDir.getPath(), new File(shadowOf(engine).getSourceUri().getPath()).getParent());
        // The cached copy holds all four bytes written above.
        assertEquals(4, cacheDir.listFiles()[0].length());
        ExoMediaSourceHelper.getInstance(activity).clearCache();
        assertFalse(cacheDir.exists());
    }
}

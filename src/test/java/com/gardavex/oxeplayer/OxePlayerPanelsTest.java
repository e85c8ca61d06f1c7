/*
 * Drives the oxeVideo Weex component, and in one test the Jiang-OxePlayer module, under
 * Robolectric. Each test creates the component on a fresh activity from JSON data, attaches its
 * VideoView to the content view, then calls component methods through page.callMethod, taps views
 * by id and advances the main looper in 10 ms steps. Results come from the global events the page
 * fires, which collect in events and are drained by codes(), from view text and visibility, and
 * from engine fields read by reflection. Tests that use real sockets poll with await, which sleeps
 * between looper steps so background threads can progress.
 */
package com.gardavex.oxeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gardavex.oxeplayer.oxe.cache.PreloadManager;
import com.gardavex.oxeplayer.oxe.cache.ProxyVideoCacheManager;
import com.gardavex.oxeplayer.oxe.exo.player.TextureRenderView;
import com.gardavex.oxeplayer.oxe.exo.player.VideoView;
import com.gardavex.oxeplayer.oxe.ijk.IjkPlayer;
import com.gardavex.oxeplayer.oxe.view.StandardVideoController;
import com.gardavex.oxeplayer.oxe.view.component.AdImageView;
import com.gardavex.oxeplayer.oxe.view.component.AdVideoView;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.component.WXComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import dlna.renderer.MediaRenderer;
import fi.iki.elonen.NanoHTTPD;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class OxePlayerPanelsTest {
    private static final String A = "http://127.0.0.1:9/a.mp4", AD = "http://127.0.0.1:9/ad.mp4";
    /**
     * Holds the params map of every global event, in firing order; some tests read entries
     * directly before codes() clears them.
     */
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    private WXSDKInstance page;
    /**
     * Holds the component in most tests but the module in the cache test; call() hands it to
     * page.callMethod either way.
     */
    private Object player;
    private VideoView view;
    private MediaRenderer renderer;
    private HttpServer source;

    @Before
    public void setUp() {
        new OxePlayerAppProxy().onCreate(app);
        // MediaInfo(duration, preparationDelay): A lasts 100 s and AD 3 s, and each prepares after
        // 100 ms, so open's second of idling covers preparation.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(100000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AD), new ShadowMediaPlayer.MediaInfo(3000, 100));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new WXSDKInstance(activity);
        // The event name is dropped; only params are kept, so tests tell events apart by their
        // "code" entry.
        page.setGlobalEventListener((event, params) -> events.add(params));
    }

    @After
    public void tearDown() throws Exception {
        // Only the DLNA test sets renderer, and the component is told to "remove" before the
        // renderer it pushed to is stopped.
        if (renderer != null) {
            call("remove");
            renderer.stop();
        }
        if (source != null) {
            source.stop(0);
            // caches of this test's application
            for (Class<?> c : new Class<?>[]{PreloadManager.class, ProxyVideoCacheManager.class}) {
                // Static singleton fields, read with get(null); nulling them makes the next test's
                // getInstance build new ones on its own application.
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                if (f.get(null) instanceof NanoHTTPD) {
                    ((NanoHTTPD) f.get(null)).stop();
                }
                f.set(null, null);
            }
        }
    }

    /** The page's oxeVideo (Ijk core) playing item A; more keys of data given as JSON text. */
    private void open(String more) throws Exception {
        // The more text lands inside the outer object after the data array, so it must begin with
        // a comma: open(",autoPlay:false") yields {data:[...],autoPlay:false}.
        player = page.createComponent("oxeVideo", Map.of("isLive", "false", "coreType", "1",
                "data", "{data:[{title:'A',vid:'v1',url:'" + A + "'}]" + more + "}"));
        view = (VideoView) ((WXComponent<?>) player).getHostView();
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(640, 360));
        idle(1000);
    }

    private void call(String method, Object... args) throws Exception {
        page.callMethod(player, method, Arrays.asList(args));
    }

    /**
     * Works only for methods that answer during callMethod: answers.get(0) throws
     * IndexOutOfBoundsException if the callback has not run by then.
     */
    private Map<?, ?> ask(String method) throws Exception {
        List<Object> answers = new ArrayList<>();
        call(method, new JSCallback() {
            @Override
            public void invoke(Object data) {
                answers.add(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                // Routes keep-alive answers into the same list, so either style of reply is
                // caught.
                invoke(data);
            }
        });
        return (Map<?, ?>) answers.get(0);
    }

    private static void idle(int millis) {
        // Steps in 10 ms slices, so a value that is not a multiple of 10 rounds up (idle(15) runs
        // 20 ms) and idle(0) runs nothing.
        for (int i = 0; i < millis; i += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms of sleep plus 20 ms of looper time, about ten seconds; the
        // final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The codes of the events since the last look, without the progress ticks (code 1). */
    private List<Object> codes() {
        List<Object> codes = new ArrayList<>();
        events.forEach(e -> codes.add(e.get("code")));
        // Removes only entries equal to Integer 1; a code stored as another number type would stay
        // in the list.
        codes.removeIf(Integer.valueOf(1)::equals);
        events.clear();
        return codes;
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle(100);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search in child order; returns root itself when it matches, the first match
        // below it otherwise, or null.
        T found = type.isInstance(root) ? type.cast(root) : null;
        for (int i = 0; found == null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found = find(((ViewGroup) root).getChildAt(i), type);
        }
        return found;
    }

    private void pick(int id, int item) {
        tap(id);
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(item).performClick();
    }

    @Test
    public void vipViewHoldsPlayAndPermissionsAreAsked() throws Exception {
        open("");
        // 13, 20, 20, 6 is the sequence that follows each automatic start of item A throughout
        // these tests.
        assertEquals(List.of(13, 20, 20, 6), codes());
        call("showVipView");
        tap(R.id.start_play);
        tap(R.id.iv_play1);
        // With the VIP view shown, the two play taps give only code 7 and no start sequence.
        assertEquals(List.of(7), codes());
        tap(R.id.vip_login);
        // Read before codes() clears the list; the event carries the vid of the data's first item.
        assertEquals("v1", events.get(0).get("vid"));
        assertEquals(List.of(4), codes());
        call("hideVipView");
        assertEquals(List.of(6), codes());

        call("permissionRequest");
        var request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(19, request.requestCode);
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));
    }

    @Test
    public void userAndTimePanels() throws Exception {
        open("");
        call("addUser", JSON.parse("{userId:'u1',userName:'Ann',userAvatar:''}"));
        // After one addUser the count is 1; updateUsers then makes it 2, not 3, so u1 is not added
        // on top of the new list.
        assertEquals("1", text(R.id.iv_number));
        call("updateUsers", JSON.parse("{users:[{userId:'u2',userName:'Bo'},{userId:'u3',userName:'Cy'}]}"));
        call("updateMine", JSON.parse("{avatar:'',name:'Me'}"));
        assertEquals("2 Me", text(R.id.iv_number) + " " + text(R.id.iv_name));
        call("showUserLabel");
        idle(100);
        assertEquals(View.VISIBLE, shown(R.id.user_layout));
        ((GridView) activity.findViewById(R.id.user_gridView)).getChildAt(1).performClick();
        assertEquals("Cy", events.get(events.size() - 1).get("name"));
        // Includes the start sequence, since nothing had drained the events from open.
        assertEquals(List.of(13, 20, 20, 6, 21), codes());
        call("hideUserLabel");
        assertEquals(View.GONE, shown(R.id.user_layout));

        call("showTime");
        call("updateTime", JSON.parse("{time:'12:30',kll:'8k'}"));
        // showTime and updateTime leave the layout invisible outside full screen; it shows only
        // after enterFullScreen.
        assertEquals(View.INVISIBLE, shown(R.id.layout_time));
        call("enterFullScreen");
        // View.VISIBLE is 0, so the expected string is "012:30 8k".
        assertEquals(View.VISIBLE + "12:30 8k", shown(R.id.layout_time) + text(R.id.tv_time) + " " + text(R.id.tv_kll));
    }

    @Test
    public void screenShotIsAPngAndTheShotButtonSavesAJpeg() throws Exception {
        open("");
        Map<?, ?> shot = ask("screenShot");
        ByteBuffer png = ByteBuffer.wrap(Base64.decode((String) shot.get("base64"), Base64.DEFAULT));
        // The big-endian first four bytes of the standard PNG signature.
        assertEquals(0x89504e47, png.getInt(0));
        // Offsets 16 and 20 hold the IHDR width and height, after the 8-byte signature and the
        // chunk's length and type, so the shot matches the 640x360 layout.
        assertEquals("640x360", png.getInt(16) + "x" + png.getInt(20));

        // keeps what is written to the first gallery entry
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), saved);
        tap(R.id.iv_shot);
        assertEquals(View.VISIBLE, shown(R.id.snapshot_image));
        // The snapshot preview must stay up at least 2 s; await then gives the background save
        // time to finish.
        idle(2000);
        await(() -> shown(R.id.snapshot_image) == View.GONE);
        // A JPEG begins with 0xFFD8; getShort is signed, so it is masked before comparing.
        assertEquals(0xffd8, ByteBuffer.wrap(saved.toByteArray()).getShort() & 0xffff);
    }

    @Test
    public void preRollButtonsSkipAndCountdownLeadToTheItem() throws Exception {
        open(",vad:{isShow:true,type:'video',url:'" + AD + "'}");
        // A video pre-roll fires no events while it plays.
        assertEquals(List.of(), codes());
        assertTrue(text(R.id.ad_time).matches("\\d \\| 跳过"));
        tap(R.id.ad_detail);
        tap(R.id.back);
        tap(R.id.ad_time);
        idle(1000);
        // Detail, back and the skip tap give 12, 0 and 14, then the item starts as usual.
        assertEquals(List.of(12, 0, 14, 13, 20, 20, 6), codes());

        // An image ad with duration 2 shows "1" after open's 1000 ms of idling, and with
        // isShowSkip false the tap yields 15 instead of skipping.
        open(",vad:{isShow:true,isShowSkip:false,type:'image',duration:2,url:'ad.png'}");
        assertEquals("1", text(R.id.ad_time));
        tap(R.id.ad_time);
        assertEquals(List.of(15), codes());
        idle(2500);
        assertEquals(List.of(13, 20, 20, 6), codes());
    }

    @Test
    public void adEndOrSkipEndsThePreRollForGoodAndPauseAdShows() throws Exception {
        open(",vad:{isShow:true,type:'video',url:'" + AD + "'}");
        // danmaku calls wait for the item; the ad ends once, and the item starts once
        call("openDanmaku");
        idle(7000);
        // The 3 s ad ends within the 7 s, and the start sequence appears exactly once despite the
        // danmaku call made during the ad.
        assertEquals(List.of(13, 20, 20, 6), codes());

        open(",vad:{isShow:true,type:'video',url:'" + AD + "'},ad:{isShow:true,url:''}");
        Field engine = VideoView.class.getDeclaredField("mMediaPlayer");
        engine.setAccessible(true);
        // The VideoView nested in the AdVideoView is found before skipping, so its engine field
        // can be checked afterwards.
        VideoView ad = find(find(view, AdVideoView.class), VideoView.class);
        call("adSkip");
        idle(4000);
        // started once, plays on past the ad's end; the skipped ad is not started again
        assertNull(engine.get(ad));
        assertEquals(List.of(13, 20, 20, 6), codes());

        View pauseAd = find(view, AdImageView.class);
        call("enterFullScreen");
        call("pause");
        assertEquals(View.VISIBLE, pauseAd.getVisibility());
        pauseAd.findViewById(R.id.ad_image).performClick();
        // Covers every event since the previous codes(), including those from entering full screen
        // and pausing.
        assertEquals(List.of(13, 7, 3), codes());
    }

    @Test
    public void ijkOptionsReachTheEngine() throws Exception {
        // With autoPlay off, the options are set before the engine starts.
        open(",autoPlay:false");
        call("setOptionValue", JSON.parse("{category:1,key:'probesize',value:'4096'}"));
        call("setOptionIntValue", JSON.parse("{category:4,key:'framedrop',value:5}"));
        call("setOptionValue", JSON.parse("{key:'nocategory',value:'1'}"));
        call("start");
        Object ijk = view;
        // Two reflective hops: VideoView's mMediaPlayer holds the IjkPlayer, and that holds the
        // IjkMediaPlayer.
        for (Class<?> c : new Class<?>[]{VideoView.class, IjkPlayer.class}) {
            Field engine = c.getDeclaredField("mMediaPlayer");
            engine.setAccessible(true);
            ijk = engine.get(ijk);
        }
        IjkMediaPlayer options = (IjkMediaPlayer) ijk;
        // The int framedrop reads back as 5L; enable-accurate-seek is 1 although the test never
        // sets it; the option sent without category is absent from category 0.
        assertEquals(Arrays.asList("4096", 5L, 1L, null), Arrays.asList(options.getOption(1, "probesize"),
                options.getOption(4, "framedrop"), options.getOption(4, "enable-accurate-seek"),
                options.getOption(0, "nocategory")));
        idle(300);
        // One 20 fewer than an autoplayed start.
        assertEquals(List.of(13, 20, 6), codes());
    }

    @Test
    public void moreMenuPickersAndSlideSeek() throws Exception {
        open("");
        // the more-menu: cover the view, then loop
        TextureRenderView render = find(view, TextureRenderView.class);
        view.onVideoSizeChanged(320, 240);
        tap(R.id.iv_more);
        tap(R.id.iv_screen);
        // A 320x240 video covering a 640x360 view keeps its 4:3 shape at the view's width: 640 ×
        // 240 / 320 = 480 high.
        assertEquals("640x480", render.getWidth() + "x" + render.getHeight());
        tap(R.id.iv_more);
        tap(R.id.iv_loop);
        codes();
        call("seekTo", 99000);
        idle(2000);
        assertEquals(List.of(), codes());
        // With loop on, seeking to 99 s of the 100 s item and idling 2 s wraps to about 1 s and
        // fires no completion.
        assertTrue((long) ask("position").get("position") < 1500);

        pick(R.id.tv_definition, 1);
        assertEquals("高清", events.get(0).get("definition"));
        assertEquals(List.of(27), codes());
        assertEquals("高清", text(R.id.tv_definition));
        pick(R.id.tv_beishu, 4);
        // The fifth speed row reads back as the Float 1.5.
        assertEquals(1.5f, ask("getSpeed").get("speed"));

        // in full screen a slide over half the width seeks a minute
        call("enterFullScreen");
        idle(100);
        View controller = find(activity.findViewById(android.R.id.content), StandardVideoController.class);
        long before = (long) ask("position").get("position");
        float w = controller.getWidth(), y = controller.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int[] slide = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // DOWN at x 0, then MOVE and UP at half the width, 50 ms apart at mid height.
            controller.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, slide[i], i == 0 ? 0 : w / 2, y, 0));
        }
        idle(10);
        // Allows 100 ms of tolerance around one minute ahead.
        assertEquals(before + 60000, (long) ask("position").get("position"), 100);
    }

    @Test
    public void dlnaPickerPushesTheItemToTheRenderer() throws Exception {
        renderer = new MediaRenderer("Living Room TV", 0, 60);
        renderer.start();
        System.setProperty("dlna.ssdp.address", "127.0.0.1");
        // Points SSDP search at the renderer's loopback port and shortens the search and poll
        // times so the test finishes quickly.
        System.setProperty("dlna.ssdp.port", String.valueOf(renderer.getSsdpPort()));
        System.setProperty("dlna.search.ms", "300");
        System.setProperty("dlna.poll.ms", "200");
        // The shared device list starts empty, so the grid can hold exactly the one started
        // renderer.
        OxDlnaDv.getInstance().setmMultiData(new ArrayList<>());
        open("");
        codes();
        tap(R.id.iv_dlna);
        GridView devices = activity.findViewById(R.id.dlna_gridView);
        await(() -> devices.getVisibility() == View.VISIBLE && devices.getChildCount() == 1);
        devices.getChildAt(0).performClick();
        await(() -> events.stream().anyMatch(e -> Integer.valueOf(22).equals(e.get("code"))));
        // paused for the picker, which closes leaving local playback paused for the renderer
        assertEquals(List.of(7, 22), codes());
        assertEquals(A, renderer.getURI());
        // The renderer got item A's url and is playing it.
        assertEquals("PLAYING", renderer.getTransportState());
    }

    @Test
    public void moduleAddCacheDatasSkipsNonHttpUrlsAndKeepsIndexesAsPositions() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        CountDownLatch held = new CountDownLatch(1);
        source = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records each request path, then holds the worker for up to 10 s on the latch before
        // answering 404 with no body.
        source.createContext("/", ex -> {
            asked.add(ex.getRequestURI().getPath());
            try {
                held.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        source.start();
        String src = "http://127.0.0.1:" + source.getAddress().getPort();
        // Module calls go through the same call() helper as component methods.
        player = page.createModule("Jiang-OxePlayer");
        // the others queue up while the one worker is busy with /hold
        PreloadManager.getInstance(app).addPreloadTask(src + "/hold", 0);
        await(() -> asked.contains("/hold"));
        PreloadManager.getInstance(app).addPreloadTask(src + "/c", 2);
        // Entries sit at indexes 0 to 3; the empty one and the local path send no request, and /a
        // (index 0) is expected before /c (position 2) and /d (index 3).
        call("addCacheDatas", JSON.parse("[{url:'" + src + "/a'},{},{url:'/sdcard/x.mp4'},{url:'" + src + "/d'}]"));
        // Releases /hold so the queued tasks run in order.
        held.countDown();
        // Exactly four requests show that the two entries without an http url were skipped.
        await(() -> asked.size() == 4);
        assertEquals(List.of("/hold", "/a", "/c", "/d"), asked);
    }
}

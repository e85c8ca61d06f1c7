/*
 * Robolectric tests that drive the oxeVideo Weex component through a WXSDKInstance bound to a bare
 * Activity, checking what it plays, shows and reports. The setup runs the app hook, registers four
 * fake media sources with ShadowMediaPlayer, keeps the shadow of every engine created, and stores
 * each global event as JSON with its event name added. The helpers create and lay out a component,
 * call its methods, read getter callbacks, and advance the main looper in small steps. The helpers
 * codes and last read the shared event list, and the teardown clears the singletons the hook and
 * the Exo helper fill, so tests do not leak into each other.
 */
package com.gardavex.oxeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardavex.oxeplayer.oxe.exo.ExoMediaSourceHelper;
import com.gardavex.oxeplayer.oxe.exo.player.VideoView;
import com.gardavex.oxeplayer.oxe.exo.player.VideoViewConfig;
import com.gardavex.oxeplayer.oxe.exo.player.VideoViewManager;
import com.gardavex.oxeplayer.oxe.view.FixdPlayView;
import com.gardavex.oxeplayer.oxe.view.FixzPlayView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The oxeVideo component as a page creates and calls it: jobs 1 to 8 and the branches they rest on. */
@RunWith(RobolectricTestRunner.class)
public class OxePlayerTest {
    /**
     * Base of every media address; the tests append a digit from 0 to 3 to form the four sources
     * registered in setUp.
     */
    private static final String URL = "http://127.0.0.1:9/v";
    /**
     * Filled by the global event listener in the order events arrive; codes clears it, last only
     * reads it.
     */
    private final List<JSONObject> events = new ArrayList<>();
    /**
     * One shadow per MediaPlayer created, oldest first, so the newest one is always the engine
     * under test.
     */
    private final List<ShadowMediaPlayer> engines = new ArrayList<>();
    private Activity activity;
    private WXSDKInstance instance;

    /**
     * Runs before each test: the config set here is meant to be overwritten by the hook, which the
     * first test checks by reading orientation as false.
     */
    @Before
    public void setUp() {
        // the hook must replace this
        VideoViewManager.setConfig(VideoViewConfig.newBuilder().setEnableOrientation(true).build());
        // The first test checks what this hook leaves behind: a module for "Jiang-OxePlayer", the
        // new config and the application as DLNA context.
        new OxePlayerAppProxy().onCreate(RuntimeEnvironment.getApplication());
        // Each source from URL + "0" to URL + "3" becomes a 5000 ms clip with a 100 ms preparation
        // delay, which is why duration later answers 5000.
        for (int i = 0; i < 4; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + i),
                    new ShadowMediaPlayer.MediaInfo(5000, 100));
        }
        // Appends the shadow of each new engine, so engine() follows a player that rebuilds its
        // engine on a switch.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> engines.add(shadow));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        instance = new WXSDKInstance(activity);
        // Keeps the params and adds the event name under "event", so a test can tell a named
        // callback attribute from the default actionCallback.
        instance.setGlobalEventListener((event, params) ->
                events.add(new JSONObject(params).fluentPut("event", event)));
    }

    /**
     * Undoes the singleton state that setUp and the player set, so the next test's hook and
     * application are the ones in effect.
     */
    @After
    public void resetSingletons() throws Exception {
        VideoViewManager.setConfig(null);
        OxDlnaDv.getInstance().setContext(null);
        // the Exo helper keeps the first application it saw
        Field helper = ExoMediaSourceHelper.class.getDeclaredField("sInstance");
        helper.setAccessible(true);
        // Clearing the static instance makes the next test build a new helper bound to its own
        // application.
        helper.set(null, null);
    }

    /**
     * Builds single-quoted JSON with three items, vid a, b and c on URL + "0" to "2"; extra is
     * spliced right after the index and must begin with a comma, e.g. list(1,
     * ",'hideControl':true") starts on item b.
     */
    private static String list(int index, String extra) {
        return "{'index':" + index + extra + ",'data':[{'vid':'a','url':'" + URL + "0'},{'vid':'b','url':'" + URL
                + "1'},{'vid':'c','url':'" + URL + "2'}]}";
    }

    /** A player that is not live: Fixz (coreType 1) or Fixd (coreType 0), from item 0. */
    private WXComponent vod(String coreType, String extra) throws Exception {
        return create("isLive", "false", "coreType", coreType, "data", list(0, extra));
    }

    /**
     * Takes attribute name and value pairs; an odd count fails on the missing value.
     */
    private WXComponent create(String... attrs) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < attrs.length; i += 2) {
            map.put(attrs[i], attrs[i + 1]);
        }
        WXComponent component = instance.createComponent("oxeVideo", map);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(component.getHostView(),
                new FrameLayout.LayoutParams(1000, 600));
        // Gives the player time to prepare and start before the test looks at it.
        idle(300);
        return component;
    }

    private void call(WXComponent component, String method, Object... args) throws Exception {
        // The arguments go as a list, the form callMethod expects for a method's parameters.
        instance.callMethod(component, method, Arrays.asList(args));
        idle(300);
    }

    /** What a getter hands its callback, or null when it does not call back. */
    private JSONObject ask(WXComponent component, String method) throws Exception {
        // A one-element array lets the anonymous callback hand its answer back out.
        JSONObject[] answer = new JSONObject[1];
        call(component, method, new JSCallback() {
            public void invoke(Object data) {
                answer[0] = (JSONObject) data;
            }

            // Answers sent this way are dropped, so ask returns null for them.
            public void invokeAndKeepAlive(Object data) {
            }
        });
        // Null when the getter did not call invoke during the call and its idle time.
        return answer[0];
    }

    /** The item getInfo names, checked against what the engine plays. */
    private String playing(WXComponent component) throws Exception {
        // Fails with a NullPointerException when getInfo does not answer.
        String url = ask(component, "getInfo").getJSONObject("item").getString("url");
        // the Exo engine opens its source off the main thread
        for (int i = 0; i < 200 && !(DataSource.toDataSource(url).equals(engine().getDataSource())
                && engine().getState() == ShadowMediaPlayer.State.STARTED); i++) {
            idle(10);
        }
        // Only the source is asserted, so a player still preparing after the wait passes here.
        assertEquals(DataSource.toDataSource(url), engine().getDataSource());
        return url;
    }

    private ShadowMediaPlayer engine() {
        // Fails if no engine has been created yet.
        return engines.get(engines.size() - 1);
    }

    /** The codes of the events sent since the last look, progress (1) left out, then forgets them. */
    private List<Integer> codes() {
        List<Integer> codes = events.stream().map(e -> e.getInteger("code")).filter(c -> c != 1)
                .collect(Collectors.toList());
        // Clearing here means the next call sees only events sent after this one.
        events.clear();
        return codes;
    }

    private JSONObject last(int code) {
        // Keeps the latest event with that code, or null; an event without a code counts as code
        // 0.
        return events.stream().filter(e -> e.getIntValue("code") == code).reduce((a, b) -> b).orElse(null);
    }

    private void tap(int id) throws InterruptedException {
        // Finds the first view with that id anywhere in the activity, which is why tests clear the
        // content before hosting a second player.
        activity.findViewById(id).performClick();
        idle(300);
    }

    /** Taps an item of the bottom bar's episode picker. */
    private void pick(int item) throws InterruptedException {
        GridView picker = activity.findViewById(R.id.select_gridView);
        // Clicks a view built fresh by the adapter, so only a listener that getView itself
        // attaches is exercised.
        picker.getAdapter().getView(item, null, picker).performClick();
        idle(300);
    }

    /** Lets the page's clock run, giving the engines' background threads real time as well. */
    private static void idle(int millis) throws InterruptedException {
        // idle(300) makes 30 steps: 300 ms of looper time and about 60 ms of real sleep; a value
        // that is not a multiple of 10 rounds up by one step.
        for (int i = 0; i < millis; i += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    @Test
    public void appHookRegistersAndAttributesBuildThePlayer() throws Exception {
        // The module name the hook registered resolves to OxeModule.
        assertTrue(instance.createModule("Jiang-OxePlayer") instanceof OxeModule);
        assertEquals(false, VideoViewManager.getConfig().mEnableOrientation);
        assertEquals(RuntimeEnvironment.getApplication(), OxDlnaDv.getInstance().getContext());

        // Without isLive or coreType the player is a FixzPlayView; the callback attribute names
        // its events, so codes 20 and 6 arrive as "onPlayer".
        WXComponent live = create("data", list(1, ""), "callback", "onPlayer");
        assertTrue(live.getHostView() instanceof FixzPlayView);
        assertEquals(URL + "1", playing(live));
        assertEquals("onPlayer onPlayer", last(20).getString("event") + " " + last(6).getString("event"));
        // Without a callback attribute the same events arrive as "actionCallback".
        WXComponent exo = create("isLive", "false", "coreType", "0", "data", list(2, ""));
        assertTrue(exo.getHostView() instanceof FixdPlayView);
        assertEquals("actionCallback actionCallback", last(20).getString("event") + " " + last(6).getString("event"));
        assertEquals(URL + "2", playing(exo));
        assertTrue(vod("1", "").getHostView() instanceof FixzPlayView);
    }

    @Test
    public void dataCallsReplaceTheList() throws Exception {
        WXComponent player = vod("1", "");
        // Item 2 now points at URL + "3", which playIndex 2 then plays.
        call(player, "updateDataAtIndex", JSON.parseObject("{'index':2,'data':{'url':'" + URL + "3'}}"));
        call(player, "playIndex", 2);
        assertEquals(URL + "3", playing(player));
        // initVideoData starts its own index at once, here item 1.
        call(player, "initVideoData", JSON.parseObject(list(1, "")));
        assertEquals(URL + "1", playing(player));
        // The index stays at 1, so next moves to item 2 of the new list, which is URL + "1".
        call(player, "updateAll", JSON.parseObject("{'data':[{'url':'" + URL + "3'},{'url':'" + URL + "0'},{'url':'"
                + URL + "1'}]}"));
        call(player, "next");
        assertEquals(URL + "1", playing(player));
    }

    @Test
    public void playbackCallsActOnThePlayer() throws Exception {
        WXComponent player = vod("0", "");
        assertEquals(5000, ask(player, "duration").getIntValue("duration"));
        call(player, "seekTo", 3000);
        // The clip runs on, so the position after the seek is at least 3000.
        assertTrue(ask(player, "position").getLongValue("position") >= 3000);
        call(player, "pause");
        long paused = ask(player, "position").getLongValue("position");
        idle(500);
        // After 500 ms paused, getInfo reports the same position as the position getter.
        assertEquals(paused, (long) ask(player, "getInfo").getLong("position"));
        call(player, "start");
        idle(500);
        assertTrue(ask(player, "position").getLongValue("position") > paused);
        call(player, "replay");
        // Replay rewinds, leaving the position under one second.
        assertTrue(ask(player, "position").getLongValue("position") < 1000);
        call(player, "setSpeed", 2);
        assertEquals(2f, ask(player, "getSpeed").getFloatValue("speed"), 0f);
        call(player, "setMuted", true);
        // Muting sets the engine's volume to zero; setVolume 1 then restores it.
        assertEquals(0f, engine().getLeftVolume(), 0f);
        call(player, "setVolume", 1);
        assertEquals(1f, engine().getRightVolume(), 0f);
        // Cleared so codes sees only what hidePlay and showPlay send: 7, then 6.
        events.clear();
        call(player, "hidePlay");
        assertEquals(View.GONE, player.getHostView().getVisibility());
        call(player, "showPlay");
        assertEquals(View.VISIBLE, player.getHostView().getVisibility());
        assertEquals(Arrays.asList(7, 6), codes());
        call(player, "remove");
        assertEquals(View.GONE, player.getHostView().getVisibility());
        // After remove, the host view is hidden and duration answers 0.
        assertEquals(0, ask(player, "duration").getIntValue("duration"));
    }

    @Test
    public void playlistMovesWithinItsBounds() throws Exception {
        WXComponent player = vod("0", "");
        call(player, "next");
        call(player, "next");
        assertEquals(URL + "2", playing(player));
        // From the last item next stays put and shows the end-of-list toast.
        call(player, "next");
        assertEquals("没有下一集了!", ShadowToast.getTextOfLatestToast());
        // An index past the end is ignored and item 2 keeps playing.
        call(player, "playIndex", 5);
        assertEquals(URL + "2", playing(player));
        call(player, "prev");
        call(player, "prev");
        assertEquals(URL + "0", playing(player));
        // From the first item prev shows the start-of-list toast.
        call(player, "prev");
        assertEquals("没有上一集了!", ShadowToast.getTextOfLatestToast());
        call(player, "playIndex", 2);
        assertEquals(URL + "2", playing(player));
        events.clear();
        // On the last item the next button sends nothing but progress and shows the complete
        // message.
        tap(R.id.iv_next);
        assertEquals(Arrays.asList(), codes());
        assertEquals(activity.getString(R.string.dkplayer_complete), ShadowToast.getTextOfLatestToast());
        // The select button opens the picker; picking item 1 sends code 11 with its index, then 20
        // and 6 as the new item starts.
        tap(R.id.tv_select);
        pick(1);
        assertEquals(1, last(11).getIntValue("index"));
        assertEquals(URL + "1", playing(player));
        assertTrue(codes().containsAll(Arrays.asList(11, 20, 6)));
    }

    @Test
    public void afterASwitchEventsAndReplayNameTheItemPlaying() throws Exception {
        // Runs the same checks on Fixd (0) and Fixz (1).
        for (String coreType : new String[] {"0", "1"}) {
            WXComponent player = vod(coreType, "");
            call(player, "playIndex", 1);
            // 1.5 s of playback gives progress events, which must name item b.
            idle(1500);
            assertEquals("b", last(1).getString("vid"));
            tap(R.id.iv_next);
            // The next button's code 18 still names the item playing, b.
            assertEquals("b", last(18).getString("vid"));
            ((VideoView) player.getHostView()).replay();
            assertEquals(URL + "1", playing(player));
            call(player, "remove");
            ((FrameLayout) activity.findViewById(android.R.id.content)).removeAllViews();
        }
    }

    @Test
    public void pickerWithoutSelectAutoPlayKeepsPlaying() throws Exception {
        // With selectAutoPlay false, picking sends only code 11 and the engine keeps URL + "0".
        vod("1", ",'selectAutoPlay':false");
        events.clear();
        pick(2);
        assertEquals(Arrays.asList(11), codes());
        assertEquals(DataSource.toDataSource(URL + "0"), engine().getDataSource());
    }

    @Test
    public void fullScreenCallsButtonsAndLock() throws Exception {
        WXComponent player = vod("1", "");
        call(player, "enterFullScreen");
        // Code 13 reports the full-screen state as 1 or 0.
        assertEquals(1, last(13).getIntValue("isFull"));
        assertEquals(true, ask(player, "isFull").getBoolean("isFull"));
        // The lock button toggles, with one toast for each state.
        tap(R.id.lock);
        assertEquals(activity.getString(R.string.dkplayer_locked), ShadowToast.getTextOfLatestToast());
        tap(R.id.lock);
        assertEquals(activity.getString(R.string.dkplayer_unlocked), ShadowToast.getTextOfLatestToast());
        call(player, "exitFullScreen");
        assertEquals(0, last(13).getIntValue("isFull"));
        // The fullscreen button enters and the fullscreen1 button leaves.
        tap(R.id.fullscreen);
        assertEquals(1, last(13).getIntValue("isFull"));
        tap(R.id.fullscreen1);
        assertEquals(0, last(13).getIntValue("isFull"));
    }

    /** The texts drawn on the page now. */
    private List<String> drawn() {
        // Draws the whole window into a page-sized bitmap; the shadow canvas records each text
        // drawn, in order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888));
        activity.getWindow().getDecorView().draw(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            texts.add(shadowOf(canvas).getDrawnTextEvent(i).text);
        }
        return texts;
    }

    @Test
    public void danmakuCallsAndInputBox() throws Exception {
        WXComponent player = vod("1", "");
        call(player, "openDanmaku");
        // Code 5 reports whether danmaku is open.
        assertEquals(true, last(5).getBoolean("isOpen"));
        call(player, "addDanmaku", JSON.parseObject("{'text':'one','isSelf':true}"));
        // The array may hold objects with a text field or plain strings.
        call(player, "addDanmakus", JSON.parseArray("[{'text':'two'},'three']"));
        assertTrue(drawn().containsAll(Arrays.asList("one", "two", "three")));
        call(player, "clearDanmakus");
        assertTrue(Collections.disjoint(drawn(), Arrays.asList("one", "two", "three")));
        // The pan button opens a dialog whose send button reports the typed text as code 10.
        tap(R.id.tv_pan);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_box)).setText("hello");
        ShadowDialog.getLatestDialog().findViewById(R.id.input_send).performClick();
        assertEquals("hello", last(10).getString("content"));
        call(player, "closeDanmaku");
        assertEquals(false, last(5).getBoolean("isOpen"));
    }

    @Test
    public void styleButtonsAndComponentsSendTheirCode() throws Exception {
        // A style button becomes a view tagged with its code; a click sends that code with its
        // data and the vid of the item playing.
        String style = ",'styles':[{'code':31,'hidden':false,'type':'small','w':40,'h':40,'data':{'k':'v'}}]";
        WXComponent player = vod("1", style);
        View content = activity.findViewById(android.R.id.content);
        content.findViewWithTag(31).performClick();
        assertEquals("v", last(31).getJSONObject("data").getString("k"));
        assertEquals("a", last(31).getString("vid"));
        // A component without data sends an empty data object.
        call(player, "addComponent", JSON.parseObject("{'code':32,'hidden':false,'texts':[{'text':'Go'}]}"));
        content.findViewWithTag(32).performClick();
        assertEquals(new JSONObject(), last(32).getJSONObject("data"));
        // Updating with only the code removes the view.
        call(player, "updateComponent", JSON.parseObject("{'code':32}"));
        assertNull(content.findViewWithTag(32));

        ((FrameLayout) content).removeAllViews();
        // The style without a type, on a player started at item 1, reports vid b.
        create("data", list(1, style.replace("'type':'small'", "'autoHidden':false")));
        content.findViewWithTag(31).performClick();
        assertEquals("b", last(31).getString("vid"));
        tap(R.id.fullscreen);
        assertEquals(1, last(13).getIntValue("isFull"));
    }

    @Test
    public void gettersWithoutViewAnswerMinusOneAndHideControlLeavesBarsOut() throws Exception {
        // Built with no parent view, so the getters have no player to ask.
        OxePlayer bare = new OxePlayer(instance, null, new BasicComponentData(Map.of("data", list(0, ""))));
        for (String getter : new String[] {"getSpeed", "duration", "isFull", "screenShot"}) {
            // Each of these answers code -1.
            assertEquals(getter, -1, ask(bare, getter).getIntValue("code"));
        }
        // getInfo and position do not call back at all, and next must not throw.
        assertNull(ask(bare, "getInfo"));
        assertNull(ask(bare, "position"));
        call(bare, "next");

        // hideControl leaves out the title and the next button, yet the player still sends code 6.
        vod("1", ",'hideControl':true");
        assertNull(activity.findViewById(R.id.title));
        assertNull(activity.findViewById(R.id.iv_next));
        assertTrue(codes().contains(6));
    }
}

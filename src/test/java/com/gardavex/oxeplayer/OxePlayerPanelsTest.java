package com.gardavex.oxeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import com.gardavex.oxeplayer.dlna.manager.DLNADeviceManager;
import com.gardavex.oxeplayer.oxe.exo.player.TextureRenderView;
import com.gardavex.oxeplayer.oxe.exo.player.VideoView;
import com.gardavex.oxeplayer.oxe.ijk.IjkPlayer;
import com.gardavex.oxeplayer.oxe.view.StandardVideoController;
import com.gardavex.oxeplayer.oxe.view.component.AdControlView;
import com.gardavex.oxeplayer.oxe.view.component.AdImageView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import dlna.renderer.MediaRenderer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class OxePlayerPanelsTest {
    private static final String A = "http://127.0.0.1:9/a.mp4", AD = "http://127.0.0.1:9/ad.mp4";
    private final List<Map<String, Object>> events = new ArrayList<>();
    private Activity activity;
    private WXSDKInstance page;
    private WXComponent<?> player;
    private VideoView view;
    private MediaRenderer renderer;

    @Before
    public void setUp() {
        new OxePlayerAppProxy().onCreate(RuntimeEnvironment.getApplication());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(100000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AD), new ShadowMediaPlayer.MediaInfo(3000, 100));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new WXSDKInstance(activity);
        page.setGlobalEventListener((event, params) -> events.add(params));
    }

    @After
    public void tearDown() {
        if (renderer != null) {
            DLNADeviceManager.getInstance().stopDiscovery();
            renderer.stop();
        }
    }

    /** The page's oxeVideo playing item A, with more keys of data given as JSON text. */
    private void open(String more) throws Exception {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("isLive", "false");
        attrs.put("coreType", "1");
        attrs.put("data", "{\"data\":[{\"title\":\"A\",\"vid\":\"v1\",\"url\":\"" + A + "\"}]" + more + "}");
        player = page.createComponent("oxeVideo", attrs);
        view = (VideoView) player.getHostView();
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(640, 360));
        idle(1000);
    }

    private Object call(String method, Object... args) throws Exception {
        return page.callMethod(player, method, Arrays.asList(args));
    }

    private Map<?, ?> ask(String method) throws Exception {
        List<Object> answers = new ArrayList<>();
        call(method, new JSCallback() {
            @Override
            public void invoke(Object data) {
                answers.add(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                answers.add(data);
            }
        });
        return (Map<?, ?>) answers.get(0);
    }

    private static void idle(int millis) {
        for (int i = 0; i < millis; i += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The codes of the events since the last call, without the progress ticks (code 1). */
    private List<Object> codes() {
        List<Object> codes = new ArrayList<>();
        for (Map<String, Object> event : events) {
            if (!Integer.valueOf(1).equals(event.get("code"))) {
                codes.add(event.get("code"));
            }
        }
        events.clear();
        return codes;
    }

    private View tap(int id) {
        View button = activity.findViewById(id);
        button.performClick();
        idle(100);
        return button;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View adButton(int id) {
        return find(view, AdControlView.class).findViewById(id);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void vipViewPausesAndHoldsThePlayButtons() throws Exception {
        open("");
        assertEquals(List.of(13, 20, 20, 6), codes());
        call("showVipView");
        tap(R.id.start_play);
        tap(R.id.iv_play1);
        assertEquals(List.of(7), codes());
        tap(R.id.vip_login);
        assertEquals("v1", events.get(0).get("vid"));
        assertEquals(List.of(4), codes());
        call("hideVipView");
        assertEquals(List.of(6), codes());
    }

    @Test
    public void userAndTimePanelsShowWhatThePageGives() throws Exception {
        open("");
        call("addUser", JSON.parseObject("{userId:'u1',userName:'Ann',userAvatar:''}"));
        assertEquals("1", text(R.id.iv_number));
        call("updateUsers", JSON.parseObject("{users:[{userId:'u2',userName:'Bo'},{userId:'u3',userName:'Cy'}]}"));
        call("updateUsers", JSON.parseObject("{users:[]}"));
        call("updateMine", JSON.parseObject("{avatar:'',name:'Me'}"));
        assertEquals("2", text(R.id.iv_number));
        assertEquals("Me", text(R.id.iv_name));
        call("showUserLabel");
        idle(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.user_layout).getVisibility());
        GridView users = activity.findViewById(R.id.user_gridView);
        assertEquals(2, users.getChildCount());
        codes();
        users.getChildAt(1).performClick();
        assertEquals("u3", events.get(0).get("userId"));
        assertEquals("Cy", events.get(0).get("name"));
        assertEquals(List.of(21), codes());
        call("hideUserLabel");
        assertEquals(View.GONE, activity.findViewById(R.id.user_layout).getVisibility());

        call("showTime");
        call("updateTime", JSON.parseObject("{time:'12:30',kll:'8k'}"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_time).getVisibility());
        call("enterFullScreen");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_time).getVisibility());
        assertEquals("12:30 8k", text(R.id.tv_time) + " " + text(R.id.tv_kll));
    }

    @Test
    public void screenShotAnswersAPngAndTheShotButtonSavesAJpeg() throws Exception {
        open("");
        Map<?, ?> shot = ask("screenShot");
        assertEquals(0, shot.get("code"));
        ByteBuffer png = ByteBuffer.wrap(Base64.decode((String) shot.get("base64"), Base64.DEFAULT));
        assertEquals(0x89504e47, png.getInt(0));
        assertEquals(640 + "x" + 360, png.getInt(16) + "x" + png.getInt(20));

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // What is written to the first gallery entry inserted is kept
        shadowOf(activity.getContentResolver()).registerOutputStream(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), saved);
        View preview = activity.findViewById(R.id.snapshot_image);
        tap(R.id.iv_shot);
        assertEquals(View.VISIBLE, preview.getVisibility());
        idle(2000);
        await(() -> preview.getVisibility() == View.GONE);
        byte[] jpeg = saved.toByteArray();
        assertEquals(0xff, jpeg[0] & 0xff);
        assertEquals(0xd8, jpeg[1] & 0xff);
    }

    @Test
    public void videoPreRollReportsItsButtonsAndItsSkipLabelStartsTheItem() throws Exception {
        open(",vad:{isShow:true,type:'video',url:'" + AD + "'}");
        assertEquals(List.of(), codes());
        assertTrue(((TextView) adButton(R.id.ad_time)).getText().toString().matches("\\d \\| 跳过"));
        adButton(R.id.ad_detail).performClick();
        adButton(R.id.back).performClick();
        adButton(R.id.ad_time).performClick();
        idle(1000);
        assertEquals(List.of(12, 0, 14, 13, 20, 20, 6), codes());
    }

    @Test
    public void imagePreRollCountsDownToTheItem() throws Exception {
        open(",vad:{isShow:true,isShowSkip:false,type:'image',duration:2,url:'ad.png'}");
        assertEquals("1", ((TextView) adButton(R.id.ad_time)).getText().toString());
        adButton(R.id.ad_time).performClick();
        assertEquals(List.of(15), codes());
        idle(2500);
        assertEquals(List.of(13, 20, 20, 6), codes());
    }

    @Test
    public void adSkipEndsTheVideoPreRollForGoodAndThePauseAdShowsInFullScreen() throws Exception {
        open(",vad:{isShow:true,type:'video',url:'" + AD + "'},ad:{isShow:true,url:''}");
        call("adSkip");
        idle(4000);
        // the item started once and plays on past the ad's end
        assertEquals(List.of(13, 20, 20, 6), codes());
        assertTrue((long) ask("position").get("position") > 3500);

        View pauseAd = find(view, AdImageView.class);
        call("enterFullScreen");
        call("pause");
        assertEquals(View.VISIBLE, pauseAd.getVisibility());
        pauseAd.findViewById(R.id.ad_image).performClick();
        assertEquals(List.of(13, 7, 3), codes());
        call("exitFullScreen");
        assertEquals(View.INVISIBLE, pauseAd.getVisibility());
    }
}

package com.gardavex.oxeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.gardavex.oxeplayer.dlna.manager.DLNADeviceManager;
import com.gardavex.oxeplayer.upnp.upnp.Device;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import dlna.renderer.MediaRenderer;

@RunWith(RobolectricTestRunner.class)
public class DlnaCastingTest {
    private final List<String> discovery = new ArrayList<>();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final List<Device> found = new ArrayList<>();
    private MediaRenderer renderer;

    @Before
    public void setUp() {
        System.setProperty("dlna.ssdp.address", "127.0.0.1");
        System.setProperty("dlna.search.ms", "300");
        System.setProperty("dlna.poll.ms", "200");
        WXSDKInstance page = new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        page.setGlobalEventListener((event, params) -> {
            assertEquals("dlnaCallback", event);
            events.add(params);
        });
        OxDlnaDv.getInstance().setmWXSDKInstance(page);
        OxDlnaDv.getInstance().setmMultiData(new ArrayList<>());
        OxDlnaDv.getInstance().setmCurDevice(null);
    }

    @After
    public void tearDown() {
        DLNADeviceManager.getInstance().stopDiscovery();
        if (renderer != null) {
            renderer.stop();
        }
    }

    private void startRenderer(int durationSeconds) throws Exception {
        renderer = new MediaRenderer("Living Room TV", 0, durationSeconds);
        renderer.start();
        System.setProperty("dlna.ssdp.port", String.valueOf(renderer.getSsdpPort()));
    }

    private void startDiscovery() {
        DLNADeviceManager.getInstance().startDiscovery(new DLNADeviceManager.MediaRenderDeviceChangeListener() {
            @Override
            public void onStarted() {
                discovery.add("started");
            }

            @Override
            public void onFinished() {
                discovery.add("finished");
            }

            @Override
            public void onDeviceListChanged(List<Device> devices) {
                discovery.add("devices " + devices.size());
                found.clear();
                found.addAll(devices);
            }
        });
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<Object> codes() {
        List<Object> codes = new ArrayList<>();
        for (Map<String, Object> event : events) {
            codes.add(event.get("code"));
        }
        return codes;
    }

    private void awaitCode(int code) throws InterruptedException {
        int from = events.size();
        await(() -> codes().subList(from, events.size()).contains(code));
    }

    /** Finds the renderer and pushes a url to it as the page would (startSearch, then startPush). */
    private void push(String url) throws Exception {
        startDiscovery();
        await(() -> discovery.contains("finished"));
        DLNADeviceManager.getInstance().stopDiscovery();
        OxDlnaDv.getInstance().setmMultiData(new ArrayList<>(found));
        JSONObject device = new JSONObject();
        device.put("uuid", found.get(0).getUUID());
        JSONObject param = new JSONObject();
        param.put("device", device);
        param.put("url", url);
        OxDlnaDv.getInstance().startPush(param);
    }

    @Test
    public void discoveryFindsTheRendererAndStopsCalling() throws Exception {
        startRenderer(60);
        startDiscovery();
        await(() -> discovery.contains("finished"));
        assertEquals(List.of("started", "devices 1", "finished"), discovery);
        assertEquals("Living Room TV", found.get(0).getFriendlyName());
        assertEquals(renderer.getUDN(), found.get(0).getUUID());

        // windows follow one another, the renderer found once; nothing after stopDiscovery
        await(() -> discovery.size() == 4);
        assertEquals("finished", discovery.get(3));
        DLNADeviceManager.getInstance().stopDiscovery();
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, discovery.size());
    }

    @Test
    public void searchWithoutRendererEndsWithOnFinished() throws Exception {
        try (DatagramSocket nobody = new DatagramSocket()) {
            System.setProperty("dlna.ssdp.port", String.valueOf(nobody.getLocalPort()));
        }
        startDiscovery();
        await(() -> discovery.contains("finished"));
        assertEquals(List.of("started", "finished"), discovery);
    }

    @Test
    public void pushPlaysOnTheRendererAndTheControlsReachIt() throws Exception {
        startRenderer(60);
        push("http://127.0.0.1/movie.mp4?a=1&b=2");
        awaitCode(2);
        assertEquals("http://127.0.0.1/movie.mp4?a=1&b=2", renderer.getURI());
        assertEquals("PLAYING", renderer.getTransportState());
        await(() -> events.stream().anyMatch(e -> Integer.valueOf(0).equals(e.get("code"))
                && (int) e.get("position") > 0 && (int) e.get("duration") == 60));
        assertEquals(2, codes().get(0));

        OxDlnaDv.getInstance().pause();
        awaitCode(3);
        assertEquals("PAUSED_PLAYBACK", renderer.getTransportState());

        JSONObject seek = new JSONObject();
        seek.put("position", 30);
        OxDlnaDv.getInstance().seek(seek);
        awaitCode(5);
        assertEquals(30, renderer.getPosition());

        OxDlnaDv.getInstance().resume();
        awaitCode(2);
        assertEquals("PLAYING", renderer.getTransportState());

        JSONObject volume = new JSONObject();
        volume.put("volume", 30);
        OxDlnaDv.getInstance().setVolume(volume);
        List<Object> answers = new ArrayList<>();
        OxDlnaDv.getInstance().getVolume(new JSCallback() {
            @Override
            public void invoke(Object data) {
                answers.add(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                answers.add(data);
            }
        });
        await(() -> !answers.isEmpty());
        assertEquals(30, ((Map<?, ?>) answers.get(0)).get("volume"));
        assertEquals(30, renderer.getVolume());

        // a uuid not in the list reports no device rather than reusing the renderer
        JSONObject stale = new JSONObject();
        stale.put("device", new JSONObject().fluentPut("uuid", "uuid:gone"));
        stale.put("url", "http://127.0.0.1/other.mp4");
        OxDlnaDv.getInstance().startPush(stale);
        assertEquals("没有投屏设备", events.get(events.size() - 1).get("text"));
        assertEquals("http://127.0.0.1/movie.mp4?a=1&b=2", renderer.getURI());

        OxDlnaDv.getInstance().stop();
        awaitCode(4);
        assertEquals("STOPPED", renderer.getTransportState());

        // an action the renderer refuses (pause while stopped) reaches the page as an error
        OxDlnaDv.getInstance().pause();
        awaitCode(-1);
        assertEquals("投屏错误", events.get(events.size() - 1).get("text"));
    }

    @Test
    public void theEndOfTheMediaReportsCompletionAtFullPosition() throws Exception {
        startRenderer(2);
        push("http://127.0.0.1/short.mp4");
        awaitCode(1);
        List<Object> codes = codes();
        assertEquals(List.of(1, 0), codes.subList(codes.size() - 2, codes.size()));
        Map<String, Object> last = events.get(events.size() - 1);
        assertEquals(2, last.get("position"));
        assertEquals(2, last.get("duration"));
        assertEquals("STOPPED", renderer.getTransportState());
    }

    @Test
    public void startPushWithoutDeviceOrUrlAnswersMinusOne() {
        JSONObject noUrl = new JSONObject();
        noUrl.put("device", new JSONObject());
        OxDlnaDv.getInstance().startPush(noUrl);
        JSONObject noDevice = new JSONObject();
        noDevice.put("url", "http://127.0.0.1/movie.mp4");
        OxDlnaDv.getInstance().startPush(noDevice);
        assertEquals(2, events.size());
        for (Map<String, Object> event : events) {
            assertEquals(-1, event.get("code"));
            assertEquals("设备或视频地址为空", event.get("text"));
        }

        JSONObject unknown = new JSONObject();
        unknown.put("uuid", "uuid:none");
        noDevice.put("device", unknown);
        OxDlnaDv.getInstance().startPush(noDevice);
        assertEquals("没有投屏设备", events.get(2).get("text"));
    }
}

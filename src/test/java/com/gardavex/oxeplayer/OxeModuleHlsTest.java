package com.gardavex.oxeplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.gardavex.hlsc.m3u8.M3U8Downloader;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import fi.iki.elonen.NanoHTTPD;

@RunWith(RobolectricTestRunner.class)
public class OxeModuleHlsTest {
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final CountDownLatch gate = new CountDownLatch(1);
    private volatile String gatedPath;
    private HttpServer source;
    private WXSDKInstance page;
    private WXModule module;
    private String master;

    @Before
    public void setUp() throws Exception {
        // A master playlist whose first variant has a key and four segments; the second variant is missing.
        Random random = new Random(7);
        files.put("/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nv/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=1600000\nhi/index.m3u8\n".getBytes());
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\"\n");
        files.put("/v/k.key", new byte[16]);
        random.nextBytes(files.get("/v/k.key"));
        for (int i = 0; i < 4; i++) {
            files.put("/v/s" + i + ".ts", new byte[30000]);
            random.nextBytes(files.get("/v/s" + i + ".ts"));
            playlist.append("#EXTINF:2.0,\ns").append(i).append(".ts\n");
        }
        files.put("/v/index.m3u8", playlist.append("#EXT-X-ENDLIST\n").toString().getBytes());
        source = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        source.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            if (path.equals(gatedPath)) {
                try {
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = files.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        source.start();
        master = "http://127.0.0.1:" + source.getAddress().getPort() + "/master.m3u8";

        WXSDKEngine.registerModule("Jiang-OxePlayer", OxeModule.class);
        page = new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        page.setGlobalEventListener((event, params) -> events.add(new JSONObject(params)));
        module = page.createModule("Jiang-OxePlayer");
        page.callMethod(module, "initConfig", Collections.emptyList());
    }

    @After
    public void tearDown() throws Exception {
        M3U8Downloader.getInstance().cancelAll();
        gate.countDown();
        source.stop(0);
        Field server = OxeModule.class.getDeclaredField("m3u8Server");
        server.setAccessible(true);
        ((NanoHTTPD) server.get(module)).stop();
    }

    @Test
    public void hlsStartSavesEverySegmentAndTheLocalServerServesThem() throws Exception {
        assertEquals(-1, call("isFinish", url(master)).getIntValue("code"));
        assertEquals(0, call("hlsStart", url(master)).getIntValue("code"));
        waitFor(() -> lastCode() == 1);

        JSONObject done = events.get(events.size() - 1);
        assertEquals(master, done.getString("url"));
        assertEquals("下载完成", done.getString("text"));
        assertEquals(Arrays.asList("25.00", "50.00", "75.00", "100.00"), progress());
        assertEquals(0, call("isFinish", url(master)).getIntValue("code"));
        String cacheUrl = done.getString("cacheUrl");
        assertEquals(cacheUrl, call("getCacheUrl", url(master)).getString("cacheUrl"));
        List<String> saved = savedUrls(cacheUrl);
        assertArrayEquals(sourceBytes(), get(saved));

        // pauseServer serves other bytes at the same URLs; startServer serves the saved ones again.
        byte[] playlist = get(Collections.singletonList(cacheUrl));
        call("pauseServer");
        byte[] encrypted = get(saved);
        assertEquals(sourceBytes().length, encrypted.length);
        assertFalse(Arrays.equals(sourceBytes(), encrypted));
        assertFalse(Arrays.equals(playlist, get(Collections.singletonList(cacheUrl))));
        call("startServer");
        assertArrayEquals(sourceBytes(), get(saved));

        assertEquals(0, call("delCacheUrl", url(master)).getIntValue("code"));
        assertEquals(-1, call("isFinish", url(master)).getIntValue("code"));
        assertFalse(new File(Uri.parse(cacheUrl).getPath()).getParentFile().exists());
    }

    @Test
    public void hlsStartAfterHlsPauseFetchesOnlyTheSegmentsNotSaved() throws Exception {
        gatedPath = "/v/s2.ts";
        call("hlsStart", url(master));
        waitFor(() -> hits("/v/s2.ts") == 1);
        assertEquals(0, call("hlsPause", url(master)).getIntValue("code"));
        gate.countDown();
        call("hlsStart", url(master));
        waitFor(() -> lastCode() == 1);

        assertEquals(Arrays.asList(1, 1, 1, 2, 1), Arrays.asList(hits("/v/k.key"), hits("/v/s0.ts"),
                hits("/v/s1.ts"), hits("/v/s2.ts"), hits("/v/s3.ts")));
        assertEquals(Arrays.asList("25.00", "50.00", "75.00", "100.00"), progress());
        String cacheUrl = events.get(events.size() - 1).getString("cacheUrl");
        assertArrayEquals(sourceBytes(), get(savedUrls(cacheUrl)));

        // its own name beside the player's clearCache
        assertEquals(0, call("hlsClearCache").getIntValue("code"));
        waitFor(() -> !new File(Uri.parse(cacheUrl).getPath()).getParentFile().exists());
    }

    @Test
    public void anEmptyUrlOrAMissingSourceAnswersMinusOne() throws Exception {
        JSONObject empty = call("hlsStart", url(""));
        assertEquals(-1, empty.getIntValue("code"));
        assertEquals("失败", empty.getString("text"));

        String missing = master.replace("master", "missing");
        call("hlsStart", url(missing));
        waitFor(() -> lastCode() == -1);
        JSONObject error = events.get(events.size() - 1);
        assertEquals(missing, error.getString("url"));
        assertEquals("java.io.IOException: HTTP 404 Not Found: " + missing, error.getString("text"));
    }

    private JSONObject call(String method, Object... args) throws Exception {
        JSONObject[] answer = new JSONObject[1];
        List<Object> list = new ArrayList<>(Arrays.asList(args));
        list.add(new JSCallback() {
            @Override
            public void invoke(Object data) {
                answer[0] = (JSONObject) data;
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        });
        page.callMethod(module, method, list);
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    private static JSONObject url(String url) {
        return new JSONObject(Collections.singletonMap("url", url));
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private int lastCode() {
        return events.isEmpty() ? 0 : events.get(events.size() - 1).getIntValue("code");
    }

    private int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    private List<String> progress() {
        return events.stream().filter(e -> e.getIntValue("code") == 0).map(e -> e.getString("progress"))
                .collect(Collectors.toList());
    }

    private byte[] sourceBytes() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String path : new String[] {"/v/k.key", "/v/s0.ts", "/v/s1.ts", "/v/s2.ts", "/v/s3.ts"}) {
            out.write(files.get(path));
        }
        return out.toByteArray();
    }

    /** The key and segment URLs of the playlist served at cacheUrl, in order. */
    private List<String> savedUrls(String cacheUrl) throws Exception {
        List<String> urls = new ArrayList<>();
        for (String line : new String(get(Collections.singletonList(cacheUrl))).split("\n")) {
            String uri = line.startsWith("#EXT-X-KEY") ? line.replaceAll(".*URI=\"([^\"]+)\".*", "$1")
                    : line.startsWith("#") || line.isEmpty() ? null : line;
            if (uri != null) {
                urls.add(new URL(new URL(cacheUrl), uri).toString());
            }
        }
        return urls;
    }

    private static byte[] get(List<String> urls) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String url : urls) {
            try (InputStream in = new URL(url).openStream()) {
                out.write(in.readAllBytes());
            }
        }
        return out.toByteArray();
    }
}

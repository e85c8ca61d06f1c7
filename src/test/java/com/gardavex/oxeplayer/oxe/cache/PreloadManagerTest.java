/*
 * Checks the preload-and-proxy cache against a local JDK HttpServer that serves a fixed random 600
 * KB body. Each test asks the PreloadManager singleton to preload a URL and waits by polling the
 * proxy_cache folder for a file of the preload size. It then reads through the play URL the
 * manager returns and uses the asked log to check which requests reached the source. tearDown
 * clears both singletons by reflection and stops the proxy server, so the next test builds fresh
 * ones.
 */
package com.gardavex.oxeplayer.oxe.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import fi.iki.elonen.NanoHTTPD;

@RunWith(RobolectricTestRunner.class)
public class PreloadManagerTest {
    /**
     * 614400 bytes, which is more than the 524288-byte preload, so a full read needs a second
     * request to the source.
     */
    private static final int SIZE = 600 * 1024;
    private static final int PRELOAD = 512 * 1024;
    private final byte[] video = new byte[SIZE];
    // Range and X-Token of each request to /video
    private final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * Written by the /slow handler threads and read by the test thread, hence volatile.
     */
    private volatile boolean slowStarted;
    private volatile boolean slowAborted;
    private HttpServer source;
    private String url;
    private Application app;
    private PreloadManager preload;

    @Before
    public void setUp() throws IOException {
        // A fixed seed gives the same body on every run.
        new Random(5).nextBytes(video);
        // Port 0 lets the system pick a free port, which is read back below when the URL is built.
        source = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        source.createContext("/video", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            asked.add(range + " " + ex.getRequestHeaders().getFirst("X-Token"));
            // For an open-ended header such as bytes=524288-, dropping every non-digit leaves the
            // start offset 524288.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (range != null) {
                // For that offset this sends bytes 524288-614399/614400.
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (SIZE - 1) + "/" + SIZE);
            }
            // A ranged request gets 206 and the 90112 remaining bytes as its length; a request
            // without a range gets 200 and the whole body.
            ex.sendResponseHeaders(range == null ? 200 : 206, SIZE - from);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(video, from, SIZE - from);
            } catch (IOException e) {
                // the preload stops reading at its size
            }
        });
        // Trickles 1 KB every 20 ms for 4 s
        source.createContext("/slow", ex -> {
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(video, 0, 1024);
                    out.flush();
                    // Set only after the first kilobyte is flushed, so the test knows a preload
                    // connection is open and reading.
                    slowStarted = true;
                    Thread.sleep(20);
                }
            } catch (IOException e) {
                // A write fails once the reading side closes the connection, which is how the
                // cancel test sees the preload stop.
                slowAborted = true;
            } catch (InterruptedException e) {
            }
        });
        // With its default executor the server runs handlers on its single dispatcher thread, so a
        // /slow response would hold up every other request.
        source.setExecutor(Executors.newCachedThreadPool());
        source.start();
        url = "http://127.0.0.1:" + source.getAddress().getPort() + "/video";
        app = RuntimeEnvironment.getApplication();
        preload = PreloadManager.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        source.stop(0);
        // The singletons keep this test's application; the next test gets its own
        reset(PreloadManager.class);
        ((NanoHTTPD) reset(ProxyVideoCacheManager.class)).stop();
    }

    /**
     * Reads the static instance field, sets it to null and returns the old object so the caller
     * can shut it down.
     */
    private static Object reset(Class<?> singleton) throws Exception {
        Field field = singleton.getDeclaredField("instance");
        field.setAccessible(true);
        Object instance = field.get(null);
        field.set(null, null);
        return instance;
    }

    @Test
    public void preloadedStartPlaysFromTheCacheAndTheRestIsFetchedWithTheHeaders() throws Exception {
        preload.addPreloadTask(url, 0);
        waitFor(() -> cached(PRELOAD));
        // The preload made exactly one request, with neither Range nor X-Token.
        assertEquals(Arrays.asList("null null"), asked);

        String playUrl = preload.getPlayUrl(url);
        // The proxy serves the cached start and fetches the rest, so all 614400 bytes come back in
        // order.
        assertArrayEquals(video, fetch(playUrl, null, "t1"));
        // Only the bytes after the preloaded ones came from the source, with the player's header
        assertEquals(Arrays.asList("null null", "bytes=" + PRELOAD + "- t1"), asked);

        // What the proxy passed on was saved too
        assertArrayEquals(Arrays.copyOfRange(video, 600000, SIZE), fetch(playUrl, "bytes=600000-", null));
        // Offset 600000 lies inside what the previous read passed on, so no third request reaches
        // the source.
        assertEquals(2, asked.size());
    }

    @Test
    public void clearAllCacheEmptiesTheCache() throws Exception {
        preload.addPreloadTask(url, 0);
        waitFor(() -> cached(PRELOAD));
        ProxyVideoCacheManager.clearAllCache(app);
        assertEquals(0, cacheDir().listFiles().length);

        // With the files gone, the proxy has to go back to the source, and that is the second
        // entry in asked.
        assertArrayEquals(Arrays.copyOfRange(video, 0, 100), fetch(preload.getPlayUrl(url), "bytes=0-99", null));
        assertEquals(2, asked.size());
    }

    @Test
    public void cancelStopsARunningPreload() throws Exception {
        preload.addPreloadTask(url.replace("video", "slow"), 0);
        waitFor(() -> slowStarted);
        preload.cancelAllPreloadTask();
        // The source's write fails only once the preload's connection has been closed.
        waitFor(() -> slowAborted);
    }

    private File cacheDir() {
        return new File(app.getCacheDir(), "proxy_cache");
    }

    /**
     * True when any cached file has exactly this length; listFiles gives null before the folder
     * exists.
     */
    private boolean cached(long length) {
        File[] files = cacheDir().listFiles();
        return files != null && Arrays.stream(files).anyMatch(f -> f.length() == length);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times at 10 ms, about 3 s, then asserts once more, so a timeout fails
        // the test instead of hanging it.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Both headers are optional; passing null leaves a header out, so the source logs "null" for
     * it.
     */
    private static byte[] fetch(String url, String range, String token) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            conn.setRequestProperty("Range", range);
        }
        if (token != null) {
            conn.setRequestProperty("X-Token", token);
        }
        try (InputStream in = conn.getInputStream()) {
            return in.readAllBytes();
        }
    }
}

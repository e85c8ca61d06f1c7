/*
 * Drives the VideoCropPlug Weex module through a WXSDKInstance, with the host's ffmpeg and ffprobe
 * programs doing the real encoding. setUp registers the module, renders a 2 s 320×240 test video
 * with ffmpeg and gives Robolectric's metadata retriever its width, height and duration. Each test
 * calls a module method with the recording callback, then polls answers and idles the main looper
 * between checks so posted callbacks arrive. Output files are checked again with ffprobe. The
 * crop-screen tests hand the started activity's result back through onActivityResult.
 */
package com.quanovex.videocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.SeekBar;

import com.alibaba.fastjson.JSONObject;
import com.gardavex.oxeplayer.R;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoCropPlugTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Answers can arrive from worker threads while the test thread reads them, hence a
     * copy-on-write list.
     */
    private final List<JSONObject> answers = new CopyOnWriteArrayList<>();
    /**
     * Both invoke forms just record the data, so answers sent with keep-alive land in the same
     * list as final ones.
     */
    private final JSCallback callback = new JSCallback() {
        public void invoke(Object data) {
            answers.add((JSONObject) data);
        }

        public void invokeAndKeepAlive(Object data) {
            answers.add((JSONObject) data);
        }
    };
    private Activity activity;
    private WXSDKInstance instance;
    private WXModule module;
    private String video;

    @Before
    public void setUp() throws Exception {
        WXSDKEngine.registerModule("VideoCropPlug", VideoCropPlug.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        instance = new WXSDKInstance(activity);
        module = instance.createModule("VideoCropPlug");
        video = file("in.mp4");
        // lavfi's testsrc generates a 2 s, 320×240, 25 fps clip without any input file.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=25",
                "-pix_fmt", "yuv420p", "-y", video);
        register(video, null);
    }

    private String file(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private static String run(String... command) throws Exception {
        // Merges stderr into stdout and reads it all before waitFor, so a chatty process cannot
        // block on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        process.waitFor();
        return out;
    }

    /** "width,height\nseconds" as ffprobe reports them. */
    private static String probe(String path) throws Exception {
        return run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:format=duration", "-of", "csv=p=0", path);
    }

    /** Gives Robolectric's retriever what ffprobe reports of the test video, for this path. */
    private void register(String path, String rotation) throws Exception {
        // Output such as "320,240\n2.000000" splits into width, height and seconds; the test
        // video's values are used whatever path is being registered.
        String[] info = probe(video).split("[,\n]");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, info[0]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, info[1]);
        // 2.000000 s becomes 2000 ms.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(Math.round(Double.parseDouble(info[2]) * 1000)));
        // Callers pass null for videos without rotation and "90" for the rotated one.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, rotation);
    }

    private void call(String method, Object... args) throws Exception {
        // Invokes the named module method through the instance, with the arguments in order.
        instance.callMethod(module, method, Arrays.asList(args));
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Up to 3000 checks at 10 ms, about 30 s, to leave room for ffmpeg runs; each pass idles
        // the main looper before sleeping.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private JSONObject answer(Object code) throws Exception {
        // Codes are compared as strings, so an answer whose code is the number 0 and one whose
        // code is the text "0" both match.
        await(() -> answers.stream().anyMatch(a -> String.valueOf(code).equals(a.getString("code"))));
        return answers.stream().filter(a -> String.valueOf(code).equals(a.getString("code"))).findFirst().get();
    }

    @Test
    public void getVideoInfoAnswersTheSizeInDisplayOrientationAndTheDuration() throws Exception {
        call("getVideoInfo", new JSONObject().fluentPut("url", "file://" + video), callback);
        assertEquals(JSONObject.parseObject("{\"height\":240,\"width\":320,\"duration\":2000}"), answers.get(0));
        String rotated = file("rotated.mp4");
        new File(rotated).createNewFile();
        // An empty file registered with rotation 90 answers with width and height swapped.
        register(rotated, "90");
        call("getVideoInfo", new JSONObject().fluentPut("url", rotated), callback);
        assertEquals(320, answers.get(1).getIntValue("height"));
        assertEquals(240, answers.get(1).getIntValue("width"));
    }

    @Test
    public void videoToZipSendsProgressThenAnMp4AndThumbnailOfTheAskedSize() throws Exception {
        call("videoToZip", new JSONObject().fluentPut("url", video).fluentPut("resolution", "480P")
                .fluentPut("ratio", "4/3").fluentPut("fps", 25).fluentPut("gop", 25), callback);
        // Waits for the final code 0 answer among the progress answers.
        JSONObject done = answer(0);
        // progress from ffmpeg's log, then 100, then the result
        assertEquals(1, answers.get(0).getIntValue("code"));
        assertTrue(answers.size() > 2);
        assertEquals(2, done.getIntValue("duration"));
        // 480P with ratio 4/3 gives 480×360 (480×3/4), and the full 2 s is kept.
        assertEquals("480,360\n2.000000", probe(done.getString("mp4")));
        assertTrue(probe(done.getString("image")).startsWith("480,360"));
        // The reported size matches the length of the written file.
        assertEquals(new File(done.getString("mp4")).length(), done.getLongValue("size"));
    }

    @Test
    public void aTrimKeepsItsTimesWhereTheLocaleWritesDecimalCommas() throws Exception {
        Locale locale = Locale.getDefault();
        // The German locale writes decimal seconds with a comma; the result must still be the 1 s
        // from 500 to 1500 ms.
        Locale.setDefault(Locale.GERMANY);
        try {
            call("videoToZip", new JSONObject().fluentPut("url", video).fluentPut("fps", 25)
                    .fluentPut("startTime", 500).fluentPut("endTime", 1500), callback);
            JSONObject done = answer(0);
            assertEquals(1, done.getIntValue("duration"));
            // No resolution or ratio was given, and the output keeps 320×240.
            assertEquals("320,240\n1.000000", probe(done.getString("mp4")));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aSecondJobIsRefusedWhileOneRunsAndCancelStopsIt() throws Exception {
        // ffmpeg waits on a pipe nobody writes to, so the job runs until it is cancelled.
        String pipe = file("pipe.mp4");
        // mkfifo creates a named pipe; opening it for reading blocks until a writer appears.
        run("mkfifo", pipe);
        register(pipe, null);
        call("videoToZip", new JSONObject().fluentPut("url", pipe).fluentPut("fps", 25), callback);
        call("videoToZip", new JSONObject().fluentPut("url", video).fluentPut("fps", 25), callback);
        // The first answer is the second job's refusal, because the blocked job has not answered
        // yet.
        assertEquals("-4", answers.get(0).getString("code"));
        // Waits until a child process naming the pipe exists, so cancel arrives while ffmpeg is
        // running.
        await(() -> ProcessHandle.current().descendants()
                .anyMatch(p -> p.info().commandLine().orElse("").contains(pipe)));
        call("cancel");
        // The cancelled job answers with code 2.
        answer(2);
    }

    @Test
    public void errorPaths() throws Exception {
        // An empty options object and a path with no file behind it give the two codes checked
        // below.
        call("videoToZip", new JSONObject(), callback);
        call("videoToZip", new JSONObject().fluentPut("url", file("none.mp4")), callback);
        assertEquals("-1", answers.get(0).getString("code"));
        assertEquals("-2", answers.get(1).getString("code"));
        String bad = file("bad.mp4");
        java.nio.file.Files.writeString(new File(bad).toPath(), "not a video");
        register(bad, null);
        // Runs ffmpeg directly on the same bad input; its exit status is what the -3 answer must
        // carry as errorCode.
        Process direct = new ProcessBuilder("ffmpeg", "-nostdin", "-i", bad, "-y", file("out.mp4")).start();
        call("videoToZip", new JSONObject().fluentPut("url", bad).fluentPut("fps", 25), callback);
        assertEquals(direct.waitFor(), answer(-3).getIntValue("errorCode"));
    }

    @Test
    public void deleteCacheEmptiesTheCropFolder() throws Exception {
        File dir = new File(activity.getExternalCacheDir(), "cropVideo");
        dir.mkdirs();
        new File(dir, "1.mp4").createNewFile();
        new File(dir, "1.jpg").createNewFile();
        call("deleteCache");
        // Deletion may finish later, so this polls until the folder has no entries.
        await(() -> dir.list().length == 0);
    }

    private VideoCropActivity openCrop() throws Exception {
        call("openCrop", new JSONObject().fluentPut("url", video).fluentPut("resolution", "360p")
                .fluentPut("ratio", "1/1").fluentPut("mode", "scale").fluentPut("maxtime", 1)
                .fluentPut("maxTimeTip", "Too long").fluentPut("fps", 25), callback);
        // The module must have started the crop screen for a result with request code 10012, which
        // is also passed to onActivityResult below.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10012, started.requestCode);
        // Builds the crop activity from the intent the module sent, so it receives the same
        // options.
        return Robolectric.buildActivity(VideoCropActivity.class, started.intent).setup().get();
    }

    private void returnResult(VideoCropActivity crop) throws Exception {
        await(crop::isFinishing);
        // The finished screen's result code and intent are passed to the instance, which routes
        // them back to the module.
        assertEquals(10023, shadowOf(crop).getResultCode());
        instance.onActivityResult(10012, 10023, shadowOf(crop).getResultIntent());
    }

    @Test
    public void openCropKeepsTheChosenPartAndAnswersWithItsThumbnail() throws Exception {
        VideoCropActivity crop = openCrop();
        ((SeekBar) crop.findViewById(R.id.crop_end)).setProgress(2000);
        // The end was set to 2000 ms while maxtime is 1, so the screen shows the maxTimeTip text.
        assertEquals("Too long", ShadowToast.getTextOfLatestToast());
        crop.findViewById(R.id.crop_confirm).performClick();
        returnResult(crop);
        JSONObject done = answer(0);
        assertEquals(1, done.getIntValue("duration"));
        // 360p with ratio 1/1 gives 360×360, and the kept part lasts 1 s.
        assertEquals("360,360\n1.000000", probe(done.getString("mp4")));
        assertTrue(new File(done.getString("image")).length() > 0);
    }

    @Test
    public void openCropAnswersCode1WhenTheScreenIsCancelled() throws Exception {
        VideoCropActivity crop = openCrop();
        crop.findViewById(R.id.crop_cancel).performClick();
        returnResult(crop);
        // A cancelled screen answers code 1 with this fixed message.
        assertEquals("用户取消操作", answer(1).getString("msg"));
    }
}

/*
 * Plays the host app's part in a Robolectric test: it reads a JSON script, prepares the outside
 * world, then drives one PageActivity through the script's "calls" steps in order. The outside
 * world is system properties, local DLNA renderers, an optional file server, and media durations
 * and video metadata in Robolectric's shadows. Plug-in hooks and modules are loaded by class name
 * from the two arrays, so a plug-in absent from the classpath is only reported. The modules and
 * components maps carry objects from one step to the next. Every step ends with idle(), which runs
 * due main-thread tasks and gives background threads real time, so callbacks print in the step
 * that caused them.
 */
package com.gardavex.example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.component.WXComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dlna.renderer.MediaRenderer;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;
import io.dcloud.weex.AppHookProxy;
import uts.sdk.modules.CMYPushChannel.IndexKt;
import uts.sdk.modules.CMYPushChannel.InnerOptions;
import uts.sdk.modules.CMYPushChannel.PushChannelRegisterOptsJSONObject;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the plug-ins: runs the app hooks, registers the modules the plug-in
 * configuration names, opens a page and carries out a page script, printing every answer and event.
 * The script is the JSON file named by -Dscript, else example-script.json.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /** What the host's plug-in configuration lists: app hooks, and modules by name. */
    private static final String[] HOOKS = {"com.gardavex.oxeplayer.OxePlayerAppProxy"};
    /**
     * Each entry is {registered name, class name}; a step's "module" value must equal the first
     * element, because createModule looks the module up by that name.
     */
    private static final String[][] MODULES = {{"VideoCropPlug", "com.quanovex.videocrop.VideoCropPlug"}};

    /** The page: an Activity that hosts one Weex instance and hands its results and lifecycle on. */
    public static class PageActivity extends Activity {
        /**
         * Set in onCreate, so it is only non-null after the controller's setup(); run() reads it
         * from then on.
         */
        WXSDKInstance instance;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The Weex instance takes this Activity as its context, so modules it creates can
            // start screens for a result from this page.
            instance = new WXSDKInstance(this);
            // A step that creates a component adds the component's host view to the
            // android.R.id.content frame that holds this view.
            setContentView(new FrameLayout(this));
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Forwarding lets a module that started a screen for a result receive it;
            // tapOnStartedScreen calls this method directly with the screen's result.
            instance.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        protected void onResume() {
            super.onResume();
            instance.onActivityResume();
        }

        @Override
        protected void onPause() {
            // On pause and destroy the instance is told before super runs, the reverse of
            // onResume, where super goes first.
            instance.onActivityPause();
            super.onPause();
        }

        @Override
        protected void onDestroy() {
            // Reached through controller.destroy() at the end of run(), after every script step.
            instance.onActivityDestroy();
            super.onDestroy();
        }
    }

    /**
     * Modules are created on their first call and reused by name, so state a module keeps between
     * calls survives across steps.
     */
    private final Map<String, WXModule> modules = new HashMap<>();
    /**
     * Holds the last component created under each type name; a later create step with the same
     * name replaces it as the target of method calls.
     */
    private final Map<String, WXComponent> components = new HashMap<>();

    /**
     * Setup happens before the page opens, so hooks, modules, media shadows and generated videos
     * are all in place when the first step runs.
     */
    @Test
    public void run() throws Exception {
        JSONObject script = readScript();
        JSONObject settings = script.getJSONObject("settings");
        // Settings become system properties before any plug-in code runs; getString gives numbers
        // and booleans as their text, e.g. 3 becomes "3".
        for (String key : settings == null ? new ArrayList<String>() : settings.keySet()) {
            System.setProperty(key, settings.getString(key));
        }
        // The devices on this machine's network: DLNA renderers (stand-ins) on 127.0.0.1.
        List<MediaRenderer> renderers = new ArrayList<>();
        JSONArray devices = script.getJSONArray("renderers");
        for (int i = 0; devices != null && i < devices.size(); i++) {
            JSONObject device = devices.getJSONObject(i);
            // Each renderer is built from the script's name, port and duration and started before
            // the page exists, so pages can find it from their first step.
            MediaRenderer renderer = new MediaRenderer(device.getString("name"), device.getIntValue("port"),
                    device.getIntValue("duration"));
            renderer.start();
            renderers.add(renderer);
        }
        // A web server on 127.0.0.1 for the media that pages fetch.
        JSONObject serve = script.getJSONObject("serve");
        // With no "serve" object the server stays null, and the cleanup at the end skips stopping
        // it.
        HttpServer server = serve == null ? null : serve(serve.getString("dir"), serve.getIntValue("port"));
        Application app = RuntimeEnvironment.getApplication();
        // The UTS context is set before the hooks run, so hook and module code that asks
        // UTSAndroid for the app context gets this Application.
        UTSAndroid.setAppContext(app);
        // As the host does, a plug-in whose classes are missing is reported and left out.
        for (String hook : HOOKS) {
            // Only ClassNotFoundException is caught; any other reflection error, or a class that
            // does not implement AppHookProxy, ends the test.
            try {
                ((AppHookProxy) Class.forName(hook).getDeclaredConstructor().newInstance()).onCreate(app);
            } catch (ClassNotFoundException e) {
                System.out.println("missing plug-in class " + hook);
            }
        }
        for (String[] module : MODULES) {
            try {
                // asSubclass throws ClassCastException for a class that is not a WXModule, and
                // that exception is not caught here.
                WXSDKEngine.registerModule(module[0], Class.forName(module[1]).asSubclass(WXModule.class));
            } catch (ClassNotFoundException e) {
                System.out.println("missing plug-in class " + module[1]);
            }
        }
        JSONArray media = script.getJSONArray("media");
        for (int i = 0; media != null && i < media.size(); i++) {
            JSONObject item = media.getJSONObject(i);
            // A MediaPlayer given this url reports the script's duration in ms; the 100 is the ms
            // the shadow player takes to prepare.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.getString("url")),
                    new ShadowMediaPlayer.MediaInfo(item.getIntValue("duration"), 100));
        }
        JSONArray videos = script.getJSONArray("videos");
        for (int i = 0; videos != null && i < videos.size(); i++) {
            // Videos are generated and their metadata registered before the page opens, so a
            // module reading a video's size or length already finds it.
            makeVideo(videos.getJSONObject(i));
        }
        // setup() runs create, start, resume and makes the page visible, so the instance exists
        // and has already had onActivityResume.
        ActivityController<PageActivity> controller = Robolectric.buildActivity(PageActivity.class).setup();
        PageActivity page = controller.get();
        // Global events the page's instance fires are printed with their params, in the same form
        // as returns and callbacks.
        page.instance.setGlobalEventListener((event, params) -> print("event " + event, params));
        // The script must have a "calls" array; its steps run strictly one after another.
        for (Object step : script.getJSONArray("calls")) {
            run(page, (JSONObject) step);
        }
        // Pause, stop and destroy reach the instance through PageActivity's overrides; the 200 ms
        // idle lets work posted during teardown finish before the renderers and the server stop.
        controller.pause().stop().destroy();
        idle(200);
        for (MediaRenderer renderer : renderers) {
            renderer.stop();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Carries out one step: "wait" only idles and "screen" taps on a started screen. Any other
     * step targets a module, UTS function or component, chosen in that order of keys, and a step
     * with no "method" creates a component.
     */
    private void run(PageActivity page, JSONObject step) throws Exception {
        WXSDKInstance instance = page.instance;
        if (step.containsKey("wait")) {
            idle(step.getIntValue("wait"));
            return;
        }
        if (step.containsKey("screen")) {
            tapOnStartedScreen(page, step.getString("screen"));
            return;
        }
        String method = step.getString("method");
        // When a step names more than one target, "module" wins over "uts", and "uts" wins over
        // "component".
        String label = step.containsKey("module") ? step.getString("module")
                : step.containsKey("uts") ? step.getString("uts") : step.getString("component");
        // Arguments are built before dispatch so each "$callback" becomes a JSCallback labelled
        // target.method; a create step has no "args" and gets an empty list.
        List<Object> args = args(label + "." + method, step.getJSONArray("args"));
        // Prints what the step does before doing it, so callbacks and returns printed afterwards
        // follow their own call in the output.
        System.out.println((method == null ? "create " + label + " " + JSON.toJSONString(step.getJSONObject("attrs"))
                : "call " + label + "." + method + " " + JSON.toJSONString(step.getJSONArray("args"))));
        try {
            if (step.containsKey("uts")) {
                // Only the first argument's object is read; the method name serves just as the
                // label of the three callbacks.
                pushChannelRegisterByJs(label + "." + method, step.getJSONArray("args").getJSONObject(0));
            } else if (step.containsKey("module")) {
                WXModule module = modules.get(label);
                if (module == null) {
                    module = instance.createModule(label);
                    modules.put(label, module);
                }
                // The module is created through the page's instance, so it is bound to this page
                // and its activity results.
                printReturn(instance.callMethod(module, method, args));
            } else if (method == null) {
                Map<String, Object> attrs = new HashMap<>();
                JSONObject given = step.getJSONObject("attrs");
                // Attributes reach a component as strings, objects as their JSON text.
                for (String key : given.keySet()) {
                    Object value = given.get(key);
                    attrs.put(key, value instanceof String ? value : JSON.toJSONString(value));
                }
                // The host view is added at full width and 600 px high, so the component has a
                // size when its code measures or lays out its views.
                WXComponent component = instance.createComponent(label, attrs);
                components.put(label, component);
                ((FrameLayout) page.findViewById(android.R.id.content)).addView(component.getHostView(),
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 600));
                // The page already resumed in setup(), so the instance is resumed again for the
                // new component to receive that event too.
                instance.onActivityResume();
            } else {
                printReturn(instance.callMethod(components.get(label), method, args));
            }
        } catch (Exception e) {
            // A failing step is printed and the script goes on with the next step; the idle below
            // still runs.
            System.out.println("error " + label + "." + method + ": " + e);
        }
        // Without "then" a step settles for 50 ms, which idle() runs as six 10 ms ticks.
        idle(step.containsKey("then") ? step.getIntValue("then") : 50);
    }

    /**
     * The system's part for a screen a module started for a result: opens it, taps the button with
     * this id name, and hands its result back to the page.
     */
    private static void tapOnStartedScreen(PageActivity page, String buttonId) throws Exception {
        // Takes the next intent a module started for a result; a "screen" step is only valid after
        // a step that started one.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        // The screen's Activity class is loaded from the intent's component name and set up with
        // that intent, as the system would launch it.
        Activity screen = Robolectric.buildActivity(
                Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class),
                started.intent).setup().get();
        System.out.println("screen " + screen.getClass().getSimpleName() + " tap " + buttonId);
        // The button is looked up by its id name among the screen's package resources, so the
        // script names it as the layout does.
        screen.findViewById(screen.getResources().getIdentifier(buttonId, "id", screen.getPackageName())).performClick();
        // Each idle(10) runs two 10 ms ticks, so the screen gets up to about 20 s of looper time
        // and real time to finish after the tap.
        for (int i = 0; i < 1000 && !screen.isFinishing(); i++) {
            idle(10);
        }
        // The screen's result code and intent go to the page, which forwards them to its Weex
        // instance.
        page.onActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * The device's part for a video file: makes it with ffmpeg's test source and gives the media
     * retriever what ffprobe reports of it.
     */
    private static void makeVideo(JSONObject video) throws Exception {
        // Parent folders are created first because ffmpeg does not create them.
        String path = video.getString("path");
        new File(path).getParentFile().mkdirs();
        // Example: seconds 5 and size "640x360" give a 5 s, 640x360, 25 fps test pattern; -y
        // overwrites a file left by an earlier run.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=" + video.getIntValue("seconds")
                + ":size=" + video.getString("size") + ":rate=25", "-pix_fmt", "yuv420p", "-y", path);
        if (video.containsKey("hls")) {
            // The same video cut into an HLS playlist with one-second segments.
            new File(video.getString("hls")).getParentFile().mkdirs();
            // -g 25 puts a keyframe every 25 frames, i.e. every second at 25 fps, so ffmpeg can
            // cut the 1 s segments on keyframes; -hls_list_size 0 keeps every segment in the
            // playlist.
            run("ffmpeg", "-v", "error", "-i", path, "-g", "25", "-f", "hls", "-hls_time", "1",
                    "-hls_list_size", "0", "-y", video.getString("hls"));
        }
        // ffprobe prints "width,height" for the stream and then the duration on its own line;
        // splitting on commas and newlines gives e.g. ["640","360","5.000000"].
        String[] info = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:format=duration", "-of", "csv=p=0", path).split("[,\\n]");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, info[0]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, info[1]);
        // The duration is reported in ms, rounded: 5.000000 s becomes "5000".
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(Math.round(Double.parseDouble(info[2]) * 1000)));
    }

    private static HttpServer serve(final String dir, int port) throws Exception {
        // A backlog of 0 lets the system choose its default queue length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // The request path is taken as a path under dir, e.g. /v/a.m3u8 serves dir/v/a.m3u8.
            File file = new File(dir, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 tells HttpExchange there is no body, used for a 404 and for an empty
            // file alike.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * stderr is merged into stdout, so the returned text includes ffmpeg's error lines; the exit
     * status is not checked.
     */
    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so the process never blocks on a full pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        process.waitFor();
        return out;
    }

    /** The UTS bridge's part: builds the options object from the JS object and wraps the JS callbacks. */
    private static void pushChannelRegisterByJs(String label, JSONObject js) {
        // The JS object must hold "options" with the channel fields; channelImportance is read as
        // an int.
        JSONObject given = js.getJSONObject("options");
        PushChannelRegisterOptsJSONObject options = new PushChannelRegisterOptsJSONObject();
        options.options = new InnerOptions(given.getString("channelId"), given.getString("channelName"),
                given.getString("channelDesc"), given.getIntValue("channelImportance"));
        // Each of the three outcomes prints under its own label, e.g. "callback
        // CMYPushChannel.register success".
        options.setSuccess(utsCallback(label + " success"));
        options.setFail(utsCallback(label + " fail"));
        options.setComplete(utsCallback(label + " complete"));
        IndexKt.pushChannelRegisterByJs(options);
    }

    /**
     * Every call of the callback prints, so a callback fired more than once shows every result.
     */
    private static UTSCallback utsCallback(final String label) {
        return new UTSCallback() {
            @Override
            public void invoke(Object result) {
                print("callback " + label, result);
            }
        };
    }

    /** Arguments as the page wrote them; the text "$callback" stands for a JS function. */
    private static List<Object> args(final String label, JSONArray given) {
        List<Object> args = new ArrayList<>();
        for (int i = 0; given != null && i < given.size(); i++) {
            Object arg = given.get(i);
            // Each "$callback" becomes a new JSCallback; keep-alive calls print the same way as
            // one-shot calls, so repeated events all appear.
            args.add("$callback".equals(arg) ? new JSCallback() {
                @Override
                public void invoke(Object data) {
                    print("callback " + label, data);
                }

                @Override
                public void invokeAndKeepAlive(Object data) {
                    print("callback " + label, data);
                }
            } : arg);
        }
        return args;
    }

    /**
     * Methods that return nothing give null here and print no line.
     */
    private static void printReturn(Object data) {
        if (data != null) {
            print("return", data);
        }
    }

    private static void print(String what, Object data) {
        String text = JSON.toJSONString(data);
        // Long values such as base64 pictures are cut short.
        System.out.println(what + " " + text.replaceAll("([^\\\\\"]{120})[^\\\\\"]{40,}", "$1..."));
    }

    /** Lets background work and the page's main thread run for this long, keeping the clock in step. */
    private static void idle(int millis) throws InterruptedException {
        for (int waited = 0; waited <= millis; waited += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * A non-empty -Dscript path wins; otherwise example-script.json must be on the classpath.
     */
    private static JSONObject readScript() throws Exception {
        String path = System.getProperty("script");
        if (path != null && !path.isEmpty()) {
            return JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        }
        try (InputStream in = HostExample.class.getResourceAsStream("/example-script.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}

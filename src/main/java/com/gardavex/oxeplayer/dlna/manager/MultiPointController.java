/*
 * Drives playback on a renderer by sending SOAP requests over HTTP and turning the answers into
 * PlayerMonitor calls. Each public method queues its work through run on the single executor
 * thread, which also runs the poll that startPoll schedules, so requests and polls never overlap
 * and the push fields need no locking. poll reads the transport state through onTransportState,
 * which maps state changes to monitor calls and ends the poll on a stop, and then reads the
 * position; report hands every result to the main thread. call and soap build and send the
 * envelope; seconds and seekTarget convert between seconds and H:MM:SS.
 */
package com.gardavex.oxeplayer.dlna.manager;

import android.os.Handler;
import android.os.Looper;

import com.gardavex.oxeplayer.upnp.upnp.Device;

import org.w3c.dom.Element;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Controls a push with the UPnP SOAP actions of the renderer's AVTransport and RenderingControl
 * services. Actions run in order on one background thread. From play (or a resume after the push
 * ended) that thread also polls the renderer every dlna.poll.ms milliseconds (a system property,
 * 1000 unless set): each poll reports the position, and a change of transport state becomes
 * onPreparing, onPlay, onPause, onStop or onComplete; the push ends with the last two. A failed
 * action gives onError. Monitor calls come on the main thread.
 */
public class MultiPointController implements IController {
    /**
     * These go into the envelope's namespace and the SOAPACTION header, and soap uses them to
     * choose between the device's two control URLs.
     */
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    /**
     * One daemon thread runs every action and poll in submission order, so the push fields are
     * read and written from it only.
     */
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "dlna-control");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile because setPlayMonitor writes it on the caller's thread while report reads it on
     * the main thread.
     */
    private volatile PlayerMonitor mMonitor;
    // The push's state, used on the executor's thread only.
    private Device mDevice;
    /**
     * Non-null from startPoll until endPoll; onTransportState and poll use it to tell whether the
     * push still runs.
     */
    private ScheduledFuture<?> mPoll;
    /**
     * Last transport state seen in this push, null until the first answer.
     */
    private String mState;
    private String mTrackUri;
    /**
     * Position and track length in seconds from the latest GetPositionInfo; onTransportState
     * compares them to tell completion from a stop.
     */
    private int mPosition;
    private int mTrackDuration;
    /**
     * Set when a stop is asked for the pushed device, so the STOPPED that follows is reported as
     * onStop, never as onComplete.
     */
    private boolean mStopAsked;

    /**
     * Work for run; an IOException it throws is turned into onError.
     */
    private interface Action {
        void run() throws IOException;
    }

    private interface Report {
        void to(PlayerMonitor monitor);
    }

    @Override
    public void setPlayMonitor(PlayerMonitor monitor) {
        mMonitor = monitor;
    }

    @Override
    public void getTransportState(final Device device) {
        // Goes through onTransportState, so the answer reaches the monitor only for the pushed
        // device during a push, and only when the state changed.
        run(() -> onTransportState(device, call(device, AV_TRANSPORT, "GetTransportInfo", "", "CurrentTransportState")));
    }

    @Override
    public void play(final Device device, final String url) {
        run(() -> {
            // Ending the old poll first keeps it from reporting the old media's state while the
            // new URI is being set.
            endPoll();
            // The URL becomes XML element text, so &, < and > are escaped, e.g. a query a=1&b=2 is
            // sent as a=1&amp;b=2; & is replaced first so the entities added after it are not
            // escaped again.
            String uri = url.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            call(device, AV_TRANSPORT, "SetAVTransportURI", "<CurrentURI>" + uri + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>", null);
            call(device, AV_TRANSPORT, "Play", "<Speed>1</Speed>", null);
            // Reached only when both requests succeeded; otherwise run reports onError and no poll
            // runs.
            startPoll(device);
        });
    }

    @Override
    public void getMediaDuration(final Device device) {
        run(() -> {
            // seconds gives 0 when the renderer returns no usable duration, e.g. NOT_IMPLEMENTED.
            final int duration = seconds(call(device, AV_TRANSPORT, "GetMediaInfo", "", "MediaDuration"));
            report(monitor -> monitor.onGetMediaDuration(duration));
        });
    }

    @Override
    public void stop(final Device device) {
        run(() -> {
            // Only a stop of the pushed device marks the coming STOPPED as asked for; stopping
            // another device leaves the push's flag alone.
            if (device == mDevice) {
                mStopAsked = true;
            }
            call(device, AV_TRANSPORT, "Stop", "", null);
        });
    }

    @Override
    public void stop() {
        run(() -> {
            // Does nothing before any push; mDevice stays set after a push ends, so Stop then
            // still goes to the last pushed device.
            if (mDevice != null) {
                mStopAsked = true;
                call(mDevice, AV_TRANSPORT, "Stop", "", null);
            }
        });
    }

    @Override
    public void seek(final Device device, final int position) {
        run(() -> {
            call(device, AV_TRANSPORT, "Seek", seekTarget(position), null);
            // Reported only after the renderer answered Seek without error.
            report(PlayerMonitor::onSeekComplete);
        });
    }

    @Override
    public void pause(final Device device) {
        run(() -> call(device, AV_TRANSPORT, "Pause", "", null));
    }

    @Override
    public void resume(final Device device, final int position) {
        run(() -> {
            // A position of 0 or less plays on from wherever the renderer stands.
            if (position > 0) {
                call(device, AV_TRANSPORT, "Seek", seekTarget(position), null);
            }
            call(device, AV_TRANSPORT, "Play", "<Speed>1</Speed>", null);
            // A new poll, with reset state, starts when none runs (the push ended with a stop or
            // completion) or the device changed; otherwise the running poll sees the new state.
            if (mPoll == null || device != mDevice) {
                startPoll(device);
            }
        });
    }

    @Override
    public void setVolume(final Device device, final int volume) {
        // The volume is sent as given; the 0..100 range is not checked here.
        run(() -> call(device, RENDERING_CONTROL, "SetVolume", "<Channel>Master</Channel><DesiredVolume>" + volume + "</DesiredVolume>", null));
    }

    @Override
    public void getVolume(final Device device) {
        run(() -> {
            // A CurrentVolume that is not an integer throws NumberFormatException, which run
            // reports as onError.
            final int volume = Integer.parseInt(call(device, RENDERING_CONTROL, "GetVolume", "<Channel>Master</Channel>", "CurrentVolume"));
            report(monitor -> monitor.onVolumeChanged(volume));
        });
    }

    /**
     * Must run on the executor thread: the first poll has no delay but cannot start until the
     * current task returns, so mPoll is already set when poll checks it.
     */
    private void startPoll(Device device) {
        endPoll();
        mDevice = device;
        // Reset so the first state seen counts as a change and the previous push's position cannot
        // mark this one complete.
        mState = null;
        mTrackUri = null;
        mPosition = 0;
        mTrackDuration = 0;
        mStopAsked = false;
        long interval = Long.getLong("dlna.poll.ms", 1000);
        mPoll = mExecutor.scheduleWithFixedDelay(() -> {
            try {
                poll();
            } catch (IOException | RuntimeException e) {
                endPoll();
                report(PlayerMonitor::onError);
            }
        }, 0, interval, TimeUnit.MILLISECONDS);
    }

    private void endPoll() {
        if (mPoll != null) {
            // false lets a poll in progress finish; poll then checks mPoll, so a poll that ended
            // the push reports no progress.
            mPoll.cancel(false);
            mPoll = null;
        }
    }

    private void poll() throws IOException {
        // The state goes first: a stop at the end of the media is told from the position before it.
        onTransportState(mDevice, call(mDevice, AV_TRANSPORT, "GetTransportInfo", "", "CurrentTransportState"));
        // onTransportState ended the push with a stop or completion, so no position is reported
        // after it.
        if (mPoll == null) {
            return;
        }
        Element info = soap(mDevice, AV_TRANSPORT, "GetPositionInfo", "");
        // e.g. a RelTime of 0:10:05 gives 605; a missing or unreadable value gives 0.
        mPosition = seconds(DLNADeviceManager.text(info, "RelTime"));
        mTrackDuration = seconds(DLNADeviceManager.text(info, "TrackDuration"));
        String uri = DLNADeviceManager.text(info, "TrackURI");
        if (uri != null && !uri.isEmpty()) {
            // The first URI seen is only recorded; a later different one means the renderer moved
            // to another item. A missing or empty URI keeps the last one known.
            if (mTrackUri != null && !uri.equals(mTrackUri)) {
                report(PlayerMonitor::onPlayItemChanged);
            }
            mTrackUri = uri;
        }
        // Copied to a final local because the report runs later on the main thread while mPosition
        // keeps changing here.
        final int position = mPosition;
        report(monitor -> monitor.onProgressUpdated(position));
    }

    /** Reports a state change of the pushed device while its push runs; other answers are dropped. */
    private void onTransportState(Device device, String state) {
        // Answers for another device, with no poll running, or with an unchanged state are
        // dropped.
        if (device != mDevice || mPoll == null || state.equals(mState)) {
            return;
        }
        String previous = mState;
        // Stored before the switch, so a state outside the cases is recorded without a report and
        // the next answer is compared to it.
        mState = state;
        switch (state) {
            case "TRANSITIONING":
                report(PlayerMonitor::onPreparing);
                break;
            case "PLAYING":
                report(PlayerMonitor::onPlay);
                break;
            case "PAUSED_PLAYBACK":
                report(PlayerMonitor::onPause);
                break;
            case "STOPPED":
            case "NO_MEDIA_PRESENT":
                // A renderer may still show STOPPED right after Play: only a stop after it started counts.
                if (previous == null) {
                    return;
                }
                // Completion needs no stop asked, a previous state of PLAYING, a known length and
                // a last position within 3 seconds of the end; e.g. length 600 and position 598
                // gives 598 >= 597 and onComplete, while position 500 gives onStop.
                boolean complete = !mStopAsked && "PLAYING".equals(previous) && mTrackDuration > 0
                        && mPosition >= mTrackDuration - 3;
                report(complete ? PlayerMonitor::onComplete : PlayerMonitor::onStop);
                // The push ends after either report; a later resume on this device starts a new
                // poll.
                endPoll();
                break;
        }
    }

    private void run(final Action action) {
        // Any action's exception ends as onError, and the executor thread stays alive for the next
        // action.
        mExecutor.execute(() -> {
            try {
                action.run();
            } catch (IOException | RuntimeException e) {
                report(PlayerMonitor::onError);
            }
        });
    }

    private void report(final Report report) {
        // The monitor is read when the post runs, so a report queued before setPlayMonitor(null)
        // is dropped.
        new Handler(Looper.getMainLooper()).post(() -> {
            PlayerMonitor monitor = mMonitor;
            if (monitor != null) {
                report.to(monitor);
            }
        });
    }

    /** Sends the action and gives the text of its out argument (null when out is null). */
    private static String call(Device device, String service, String action, String args, String out) throws IOException {
        Element answer = soap(device, service, action, args);
        // Actions without an out argument need no answer content, but the request itself must
        // still succeed.
        if (out == null) {
            return null;
        }
        String value = DLNADeviceManager.text(answer, out);
        // A missing out element fails the whole action, so callers never get null for a value they
        // asked for.
        if (value == null) {
            throw new IOException(action + " answered without " + out);
        }
        return value;
    }

    private static Element soap(Device device, String service, String action, String args) throws IOException {
        // Any service other than AV_TRANSPORT uses the RenderingControl URL.
        String url = service.equals(AV_TRANSPORT) ? device.getAVTransportURL() : device.getRenderingControlURL();
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + service + "\"><InstanceID>0</InstanceID>" + args
                + "</u:" + action + "></s:Body></s:Envelope>";
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        // The header holds the service type and action joined by #, in quotes.
        connection.setRequestProperty("SOAPACTION", "\"" + service + "#" + action + "\"");
        try {
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // An HTTP error status, as a SOAP fault has, makes getInputStream throw IOException,
            // which ends in onError.
            return DLNADeviceManager.parse(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String seekTarget(int position) {
        // e.g. 3725 seconds: 3725 / 3600 = 1, 3725 / 60 % 60 = 2, 3725 % 60 = 5, giving 1:02:05;
        // hours may take more than one digit.
        return "<Unit>REL_TIME</Unit><Target>" + String.format("%d:%02d:%02d", position / 3600, position / 60 % 60, position % 60) + "</Target>";
    }

    /** "H:MM:SS" (with optional fraction) in whole seconds; 0 for anything else, e.g. NOT_IMPLEMENTED. */
    private static int seconds(String time) {
        // The fraction is cut before splitting, e.g. 0:01:30.500 gives 0, 01 and 30, then 90; null
        // gives no parts and so 0.
        String[] parts = time == null ? new String[0] : time.split("\\.")[0].split(":");
        if (parts.length != 3) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

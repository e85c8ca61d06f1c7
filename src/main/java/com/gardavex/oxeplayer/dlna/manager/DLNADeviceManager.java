/*
 * Discovers UPnP media renderers on the local network and turns each one into a Device. The
 * manager holds at most one Search thread in mSearch, and startDiscovery cancels the old one
 * before starting a new one. Every callback goes through post, which drops it once mSearch no
 * longer points to that search. On its own thread a Search multicasts a search request, takes the
 * LOCATION header of each answer with header, and fetches and parses the description with
 * describe, parse and text; MultiPointController also uses parse and text to read its SOAP
 * answers.
 */
package com.gardavex.oxeplayer.dlna.manager;

import android.os.Handler;
import android.os.Looper;

import com.gardavex.oxeplayer.upnp.upnp.Device;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Finds media renderers with SSDP. Each search window starts with an M-SEARCH; every renderer that
 * answers has its description read into a Device, the list found so far goes to
 * onDeviceListChanged, and the window ends with onFinished. Windows follow one another until
 * stopDiscovery, after which no callback comes. Callbacks come on the main thread.
 * Settings (system properties): dlna.ssdp.address and dlna.ssdp.port (239.255.255.250:1900 unless
 * set), dlna.search.ms the window length (3000 unless set).
 */
public class DLNADeviceManager {
    /**
     * Search target sent in the ST header, so only renderers of this device type are asked to
     * answer.
     */
    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static DLNADeviceManager instance;
    /**
     * The running search, or null; volatile because it is written on the caller's thread and read
     * by post's identity check on the main thread.
     */
    private volatile Search mSearch;

    /**
     * Every method is called on the main thread: onStarted once, then any number of
     * onDeviceListChanged, then onFinished at the end of each window.
     */
    public interface MediaRenderDeviceChangeListener {
        void onStarted();

        void onFinished();

        void onDeviceListChanged(List<Device> devices);
    }

    public static DLNADeviceManager getInstance() {
        if (instance == null) {
            instance = new DLNADeviceManager();
        }
        return instance;
    }

    /** Replaces any search already running. */
    public void startDiscovery(MediaRenderDeviceChangeListener listener) {
        // Stopping first closes the old search's socket, so its thread leaves its receive and ends
        // instead of running alongside the new one.
        stopDiscovery();
        mSearch = new Search(listener);
        mSearch.start();
    }

    public void stopDiscovery() {
        // Clearing mSearch before cancelling makes post drop any callback of this search still
        // queued, including the onFinished that closing its socket triggers.
        Search search = mSearch;
        mSearch = null;
        if (search != null) {
            search.cancel();
        }
    }

    /**
     * One discovery run on a daemon thread, so it does not keep the process alive; devices and
     * locations are touched only on this thread.
     */
    private class Search extends Thread {
        private final MediaRenderDeviceChangeListener listener;
        private final List<Device> devices = new ArrayList<>();
        private final Set<String> locations = new HashSet<>();
        /**
         * Written by cancel on another thread, hence volatile; closing the socket is what wakes a
         * blocked receive.
         */
        private volatile boolean cancelled;
        private volatile DatagramSocket socket;

        Search(MediaRenderDeviceChangeListener listener) {
            super("dlna-discovery");
            setDaemon(true);
            this.listener = listener;
        }

        /**
         * The flag stops the loops between receives, and closing the socket makes a receive in
         * progress throw, which leaves run through its IOException branch. If the socket is not
         * yet set, the flag alone stops the loop before the first send.
         */
        void cancel() {
            cancelled = true;
            DatagramSocket s = socket;
            if (s != null) {
                s.close();
            }
        }

        /** Runs on the main thread unless this search was stopped or replaced by then. */
        private void post(final Runnable callback) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // Checked when the callback runs, not when it is posted, so a search stopped in
                // between never reaches the listener.
                if (mSearch == this) {
                    callback.run();
                }
            });
        }

        @Override
        public void run() {
            post(listener::onStarted);
            String host = System.getProperty("dlna.ssdp.address", "239.255.255.250");
            int port = Integer.getInteger("dlna.ssdp.port", 1900);
            long window = Long.getLong("dlna.search.ms", 3000);
            // MX tells renderers how many seconds they may wait before answering; it is the window
            // in whole seconds but at least 1, e.g. 3000 ms gives 3 and 500 ms gives 1.
            byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + host + ":" + port + "\r\nMAN: \"ssdp:discover\"\r\nMX: "
                    + Math.max(1, window / 1000) + "\r\nST: " + MEDIA_RENDERER + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            // A longer answer is cut to this size by receive; the buffer is shared by all packets.
            byte[] buffer = new byte[2048];
            try (DatagramSocket s = new DatagramSocket()) {
                // Published so cancel can close it from another thread.
                socket = s;
                InetAddress address = InetAddress.getByName(host);
                // Each pass is one window: a fresh M-SEARCH, then answers until the window's
                // deadline.
                while (!cancelled) {
                    s.send(new DatagramPacket(request, request.length, address, port));
                    long end = System.currentTimeMillis() + window;
                    // left is recomputed from the deadline after each packet, so answers do not
                    // stretch the window; e.g. with 3000 ms and a packet at 1200 ms the next wait
                    // is about 1800 ms. The left > 0 test also keeps setSoTimeout from getting 0,
                    // which would wait without limit.
                    for (long left = window; left > 0 && !cancelled; left = end - System.currentTimeMillis()) {
                        s.setSoTimeout((int) left);
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        try {
                            s.receive(packet);
                        } catch (SocketTimeoutException e) {
                            // No more answers in this window: report onFinished and send a new
                            // M-SEARCH.
                            break;
                        }
                        // The answer becomes a String here, before the next receive overwrites the
                        // shared buffer.
                        String location = header(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), "LOCATION");
                        // locations lives as long as the search, across windows, so a renderer
                        // that answers every M-SEARCH is described and reported only once.
                        if (location != null && !locations.contains(location)) {
                            try {
                                devices.add(describe(location));
                                // Recorded only after describe succeeded, so a failed fetch leaves
                                // the location open for a later answer.
                                locations.add(location);
                                // A copy is posted because devices keeps growing on this thread
                                // while the main thread reads the list.
                                final List<Device> found = new ArrayList<>(devices);
                                post(() -> listener.onDeviceListChanged(found));
                            } catch (IOException e) {
                                // an unreadable description is tried again on the next answer
                            }
                        }
                    }
                    // Sent at the end of every window, so a listener gets onFinished once per
                    // window, not once per search.
                    post(listener::onFinished);
                }
            } catch (IOException e) {
                // the socket was closed by stopDiscovery, or the address cannot be reached
                post(listener::onFinished);
            }
        }
    }

    /**
     * Returns the text after the first colon of the first line whose name matches, ignoring case,
     * trimmed; later colons stay, e.g. a LOCATION URL with a port. The status line has no colon,
     * colon > 0 skips a line that starts with one, and null means no line matched.
     */
    private static String header(String response, String name) {
        for (String line : response.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /** Reads a renderer's description: friendly name, UDN and the two control URLs made absolute. */
    private static Device describe(String location) throws IOException {
        // Each of the two 3-second timeouts keeps a silent renderer from holding the search
        // thread.
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        Element root;
        try {
            // The connection is dropped even when reading fails; an HTTP error status makes
            // getInputStream throw IOException, so that renderer is skipped.
            root = parse(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
        String urlBase = text(root, "URLBase");
        // Without a URLBase, or with an empty one, relative control URLs are resolved against the
        // description's own location and take its scheme, host and port.
        URL base = new URL(urlBase == null || urlBase.isEmpty() ? location : urlBase);
        String avTransport = null;
        String renderingControl = null;
        // getElementsByTagName searches all descendants, so services of embedded devices are
        // included; when several have the same type, the last one wins.
        NodeList services = root.getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            String type = text(service, "serviceType");
            String control = text(service, "controlURL");
            if (type == null || control == null) {
                continue;
            }
            // Matching the colon-delimited name accepts any version of the service type.
            if (type.contains(":AVTransport:")) {
                avTransport = new URL(base, control).toString();
            } else if (type.contains(":RenderingControl:")) {
                renderingControl = new URL(base, control).toString();
            }
        }
        // The first UDN in document order is taken; a description without one throws, so the
        // location stays unrecorded and is retried on a later answer.
        String udn = text(root, "UDN");
        if (udn == null) {
            throw new IOException("no UDN in " + location);
        }
        // The friendly name and either control URL may be null when the description lacks them.
        return new Device(text(root, "friendlyName"), udn, avTransport, renderingControl);
    }

    /**
     * Parses the stream as XML and closes it; an IOException passes through unchanged while parser
     * setup and SAX errors are wrapped, so callers handle only IOException.
     */
    static Element parse(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Text of the first element with this tag name under the element, or null. */
    static String text(Element element, String tag) {
        // Searches every descendant, not only direct children; an element without text gives an
        // empty string, not null.
        NodeList nodes = element.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }
}

// Stand-in for a DLNA media renderer (a TV or networked speaker: a device, which no registry serves).
// It answers SSDP M-SEARCH sent to it on 127.0.0.1 (UDP, answered unicast to the sender), serves its
// UPnP device description over HTTP on 127.0.0.1 and carries out the AVTransport and RenderingControl
// SOAP actions a controller sends, with its own transport state, current URI and volume (0..100).
// It has no real media: while playing, the position advances with the clock up to the duration it is
// given, where it stops. Run it on its own with
//   java -cp target/classes dlna.renderer.MediaRenderer [ssdpPort=1900] [durationSeconds=120] [name]
package dlna.renderer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays a UPnP MediaRenderer on loopback. answerSearches replies to M-SEARCH with the HTTP
 * location of description.xml, and serve either returns that description or hands a SOAP action to
 * act. act and the synchronized getters share the transport state, URI, position and volume under
 * the object's lock. act, getTransportState and getPosition first call update, so a playing
 * position follows the clock. start must run before anything is answered, and stop closes both
 * sockets, which ends the search thread.
 */
public class MediaRenderer {
    private static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    private final String name;
    private final String udn;
    private final long durationMs;
    private final DatagramSocket ssdp;
    private final HttpServer http;
    private String state = "NO_MEDIA_PRESENT";
    private String uri = "";
    private long positionMs;
    private long playingSince;
    private int volume = 50;

    /** Binds 127.0.0.1: UDP on ssdpPort (0 picks a free one) and HTTP on a free port. */
    public MediaRenderer(String name, int ssdpPort, int durationSeconds) throws IOException {
        this.name = name;
        this.udn = "uuid:" + UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        this.durationMs = durationSeconds * 1000L;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ssdp = new DatagramSocket(new InetSocketAddress(loopback, ssdpPort));
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::serve);
    }

    public static void main(String[] args) throws Exception {
        MediaRenderer renderer = new MediaRenderer(args.length > 2 ? args[2] : "Stand-in Renderer",
                args.length > 0 ? Integer.parseInt(args[0]) : 1900, args.length > 1 ? Integer.parseInt(args[1]) : 120);
        renderer.start();
        System.out.println(renderer.name + " (" + renderer.udn + ") answers M-SEARCH on 127.0.0.1:"
                + renderer.getSsdpPort() + ", description at " + renderer.location());
        Thread.currentThread().join();
    }

    public void start() {
        http.start();
        new Thread(this::answerSearches, "renderer-ssdp").start();
    }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    public int getSsdpPort() {
        return ssdp.getLocalPort();
    }

    public String getUDN() {
        return udn;
    }

    public synchronized String getTransportState() {
        update();
        return state;
    }

    public synchronized String getURI() {
        return uri;
    }

    public synchronized int getPosition() {
        update();
        return (int) (positionMs / 1000);
    }

    public synchronized int getVolume() {
        return volume;
    }

    private String location() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml";
    }

    /**
     * It only answers searches: it sends no NOTIFY announcements, and it replies at once instead
     * of after a random delay up to the MX header, as UPnP devices do.
     */
    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                ssdp.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(request);
                if (!request.startsWith("M-SEARCH") || !st.find()) {
                    continue;
                }
                String target = st.group(1);
                if (!target.equals(DEVICE_TYPE) && !target.equals("ssdp:all") && !target.equals("upnp:rootdevice")) {
                    continue;
                }
                byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location()
                        + "\r\nSERVER: Linux/1.0 UPnP/1.0 StandIn/1.0\r\nST: " + target + "\r\nUSN: " + udn + "::" + target
                        + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop(), or one answer could not be sent
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        if (path.equals("/description.xml")) {
            body = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                    + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                    + "<deviceType>" + DEVICE_TYPE + "</deviceType><friendlyName>" + name + "</friendlyName>"
                    + "<UDN>" + udn + "</UDN><serviceList>"
                    + service(AV_TRANSPORT, "AVTransport") + service(RENDERING_CONTROL, "RenderingControl")
                    + "</serviceList></device></root>";
        } else {
            String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
            String action = soapAction.substring(soapAction.indexOf('#') + 1);
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Every path other than description.xml is taken as a control request, and any path
            // outside /AVTransport/ goes to RenderingControl. So the SCPD and event URLs that the
            // description lists get a SOAP fault, not a service description or an event
            // subscription.
            String serviceType = path.startsWith("/AVTransport/") ? AV_TRANSPORT : RENDERING_CONTROL;
            String answer;
            try {
                answer = "<u:" + action + "Response xmlns:u=\"" + serviceType + "\">" + act(serviceType, action, request)
                        + "</u:" + action + "Response>";
            } catch (UpnpError e) {
                status = 500;
                answer = "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                        + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + e.code
                        + "</errorCode><errorDescription>" + e.getMessage() + "</errorDescription></UPnPError></detail></s:Fault>";
            }
            body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                    + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + answer + "</s:Body></s:Envelope>";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String service(String type, String id) {
        return "<service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" + id + "</serviceId>"
                + "<SCPDURL>/" + id + "/scpd.xml</SCPDURL><controlURL>/" + id + "/control</controlURL>"
                + "<eventSubURL>/" + id + "/event</eventSubURL></service>";
    }

    /**
     * InstanceID, Channel, Unit and Speed arguments are never read. Every call acts on the one
     * transport, Seek reads Target as a time whatever its unit, and GetTransportInfo always
     * reports speed 1.
     */
    private synchronized String act(String serviceType, String action, String request) throws UpnpError {
        update();
        if (serviceType.equals(RENDERING_CONTROL)) {
            switch (action) {
                case "SetVolume":
                    int desired = Integer.parseInt(arg(request, "DesiredVolume"));
                    if (desired < 0 || desired > 100) {
                        throw new UpnpError(402, "Invalid Args");
                    }
                    volume = desired;
                    return "";
                case "GetVolume":
                    return "<CurrentVolume>" + volume + "</CurrentVolume>";
                default:
                    throw new UpnpError(401, "Invalid Action");
            }
        }
        switch (action) {
            case "SetAVTransportURI":
                uri = arg(request, "CurrentURI").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
                state = "STOPPED";
                positionMs = 0;
                return "";
            case "Play":
                if (uri.isEmpty()) {
                    throw new UpnpError(701, "Transition not available");
                }
                if (!state.equals("PLAYING")) {
                    playingSince = System.currentTimeMillis();
                    state = "PLAYING";
                }
                return "";
            case "Pause":
                if (!state.equals("PLAYING") && !state.equals("PAUSED_PLAYBACK")) {
                    throw new UpnpError(701, "Transition not available");
                }
                state = "PAUSED_PLAYBACK";
                return "";
            case "Stop":
                if (!uri.isEmpty()) {
                    state = "STOPPED";
                }
                positionMs = 0;
                return "";
            case "Seek":
                long target = millis(arg(request, "Target"));
                if (uri.isEmpty()) {
                    throw new UpnpError(701, "Transition not available");
                }
                if (target < 0 || target > durationMs) {
                    throw new UpnpError(711, "Illegal seek target");
                }
                positionMs = target;
                playingSince = System.currentTimeMillis();
                return "";
            case "GetTransportInfo":
                return "<CurrentTransportState>" + state + "</CurrentTransportState>"
                        + "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
            case "GetPositionInfo":
                // Track and media metadata always come back empty.
                String track = uri.isEmpty() ? "0:00:00" : time(durationMs);
                return "<Track>" + (uri.isEmpty() ? 0 : 1) + "</Track><TrackDuration>" + track + "</TrackDuration>"
                        + "<TrackMetaData></TrackMetaData><TrackURI>" + escape(uri) + "</TrackURI><RelTime>"
                        + time(positionMs) + "</RelTime><AbsTime>" + time(positionMs) + "</AbsTime>";
            case "GetMediaInfo":
                return "<NrTracks>" + (uri.isEmpty() ? 0 : 1) + "</NrTracks><MediaDuration>"
                        + (uri.isEmpty() ? "0:00:00" : time(durationMs)) + "</MediaDuration><CurrentURI>" + escape(uri)
                        + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>";
            default:
                throw new UpnpError(401, "Invalid Action");
        }
    }

    /** Moves the position on by the time spent playing; at the end of the media it stops. */
    private void update() {
        if (state.equals("PLAYING")) {
            long now = System.currentTimeMillis();
            positionMs += now - playingSince;
            playingSince = now;
            if (positionMs >= durationMs) {
                state = "STOPPED";
                positionMs = 0;
            }
        }
    }

    private static String arg(String request, String name) throws UpnpError {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(request);
        if (!m.find()) {
            throw new UpnpError(402, "Invalid Args");
        }
        return m.group(1).trim();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String time(long ms) {
        long s = ms / 1000;
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static long millis(String time) throws UpnpError {
        String[] parts = time.split("\\.")[0].split(":");
        try {
            return (Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Long.parseLong(parts[2])) * 1000;
        } catch (RuntimeException e) {
            throw new UpnpError(711, "Illegal seek target");
        }
    }

    private static class UpnpError extends Exception {
        final int code;

        UpnpError(int code, String description) {
            super(description);
            this.code = code;
        }
    }
}

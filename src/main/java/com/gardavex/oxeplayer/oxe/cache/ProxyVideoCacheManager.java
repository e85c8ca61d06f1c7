/*
 * Runs a local HTTP server that plays a video url through a disk cache. getProxyUrl puts the
 * source url into a loopback address, and serve parses the request's byte range and answers with a
 * CacheStream. That stream reads cached bytes from the file first, then opens the source at the
 * current offset with the forwarded headers, writing what arrives back into the file when it
 * continues the cached prefix. The ".info" file is written on the first connection of a video, and
 * later streams read it instead of asking the source. getProxy must run first, since it creates
 * and starts the one server the instance methods belong to.
 */
package com.gardavex.oxeplayer.oxe.cache;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * The local caching proxy on 127.0.0.1. A proxied url is served from the disk cache as far as its
 * bytes are there; the rest is fetched from the source with the request's headers, passed on and
 * saved. A video's cache is one file holding its first bytes, beside a ".info" file with its
 * total length and content type.
 */
public class ProxyVideoCacheManager extends NanoHTTPD {
    private static ProxyVideoCacheManager instance;
    // Request headers that belong to the hop to the proxy and are not handed to the source
    private static final List<String> OWN_HEADERS = Arrays.asList("host", "range", "connection",
            "accept-encoding", "remote-addr", "http-client-ip");
    /**
     * Folder holding each cached video file and its .info file, both named by the url's hash (see
     * key).
     */
    private final File dir;

    private ProxyVideoCacheManager(File dir) {
        // Port 0 lets the system pick a free port, which getProxyUrl reads back with
        // getListeningPort.
        super("127.0.0.1", 0);
        this.dir = dir;
    }

    /**
     * Synchronized so concurrent first calls start a single server; if start fails, instance stays
     * null and the next call tries again.
     */
    static synchronized ProxyVideoCacheManager getProxy(Context context) {
        if (instance == null) {
            ProxyVideoCacheManager proxy = new ProxyVideoCacheManager(cacheDir(context));
            try {
                proxy.start();
            } catch (IOException e) {
                throw new IllegalStateException("cache proxy did not start", e);
            }
            instance = proxy;
        }
        return instance;
    }

    public static void clearAllCache(Context context) {
        // listFiles gives null when the folder is missing or unreadable, and then nothing is
        // deleted.
        File[] files = cacheDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static File cacheDir(Context context) {
        return new File(context.getCacheDir(), "proxy_cache");
    }

    String getProxyUrl(String url) {
        try {
            // The whole source url is encoded as one path segment, so serve finds it after the
            // leading '/'.
            return "http://127.0.0.1:" + getListeningPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The video's bytes from the given offset: the cached ones first, then the source's. */
    InputStream open(String url, Map<String, String> headers, long from) throws IOException {
        return new CacheStream(url, headers, from);
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Copied so the session's own map is left as it is; removeAll then drops the proxy-hop
        // headers by their lowercase names, the form range is looked up in.
        Map<String, String> headers = new HashMap<>(session.getHeaders());
        String range = headers.get("range");
        headers.keySet().removeAll(OWN_HEADERS);
        long from = 0;
        long to = -1;
        if (range != null) {
            // Only "bytes=from-" and "bytes=from-to", what media players ask
            String[] r = range.substring(range.indexOf('=') + 1).split("-", -1);
            // For "bytes=100-199" the parts are "100" and "199", so from is 100 and to is 199; for
            // "bytes=100-" the limit -1 keeps the empty last part, so to stays -1 for an open end.
            from = Long.parseLong(r[0].trim());
            to = r[1].trim().isEmpty() ? -1 : Long.parseLong(r[1].trim());
        }
        CacheStream in;
        try {
            in = new CacheStream(session.getUri().substring(1), headers, from);
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
        Response res;
        // An unknown total (-1) leaves the length open, so the body is sent chunked and without
        // Content-Range.
        if (in.total < 0) {
            res = newChunkedResponse(Response.Status.OK, in.type, in);
        } else if (from >= in.total) {
            // A start at or past the end, say offset 1000 of a 1000-byte video, gets 416 with an
            // empty body.
            return newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, in, 0);
        } else {
            // Example: total 1000 and "bytes=100-" give end 999, a 900-byte body and Content-Range
            // "bytes 100-999/1000"; a to past the end is cut to total - 1.
            long end = to < 0 || to >= in.total ? in.total - 1 : to;
            res = newFixedLengthResponse(range == null ? Response.Status.OK : Response.Status.PARTIAL_CONTENT,
                    in.type, in, end - from + 1);
            if (range != null) {
                res.addHeader("Content-Range", "bytes " + from + "-" + end + "/" + in.total);
            }
        }
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    /**
     * Read state of one request: pos is the next byte offset of the video, the cache file holds
     * bytes from offset 0 on, and source is set once the stream has switched to the network.
     */
    private class CacheStream extends InputStream {
        private final String url;
        private final Map<String, String> headers;
        private final RandomAccessFile file;
        private final File info;
        private long pos;
        /**
         * -1 while the length is unknown; read then never stops early, and serve sends chunked.
         */
        private long total = -1;
        private String type;
        private HttpURLConnection conn;
        private InputStream source;
        private boolean save;

        CacheStream(String url, Map<String, String> headers, long from) throws IOException {
            this.url = url;
            this.headers = headers;
            pos = from;
            String key = key(url);
            dir.mkdirs();
            // Mode "rw" creates the file if it is missing and lets the same handle both read and
            // extend it.
            file = new RandomAccessFile(new File(dir, key), "rw");
            info = new File(dir, key + ".info");
            // A known video takes its length and type from the .info file and connects later in
            // read only if the cache runs out.
            if (info.exists()) {
                try (DataInputStream in = new DataInputStream(new FileInputStream(info))) {
                    total = in.readLong();
                    type = in.readUTF();
                }
            } else {
                // The source tells the length and type
                connect();
            }
        }

        private void connect() throws IOException {
            conn = (HttpURLConnection) new URL(url).openConnection();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (pos > 0) {
                conn.setRequestProperty("Range", "bytes=" + pos + "-");
            }
            int code = conn.getResponseCode();
            // Redirect and error codes end with an IOException, which serve turns into a 500
            // answer.
            if (code >= 300) {
                conn.disconnect();
                throw new IOException("source answered " + code);
            }
            source = conn.getInputStream();
            // A source that ignores ranges sends the whole file
            for (long skipped = code == 200 ? 0 : pos; skipped < pos; ) {
                long n = source.skip(pos - skipped);
                // skip may return fewer bytes than asked; zero or less means the body ended before
                // pos.
                if (n <= 0) {
                    throw new EOFException();
                }
                skipped += n;
            }
            if (total < 0) {
                String range = conn.getHeaderField("Content-Range");
                // With 206 the total follows the '/' in Content-Range, so "bytes 500-999/1000"
                // gives 1000; otherwise Content-Length is used. length turns a missing or
                // non-numeric value into -1.
                total = length(code == 206 && range != null ? range.substring(range.indexOf('/') + 1)
                        : conn.getHeaderField("Content-Length"));
                type = conn.getContentType() != null ? conn.getContentType() : "application/octet-stream";
                try (DataOutputStream out = new DataOutputStream(new FileOutputStream(info))) {
                    out.writeLong(total);
                    out.writeUTF(type);
                }
            }
            // Bytes are saved only where they continue the cached ones
            save = pos <= file.length();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (total >= 0 && pos >= total) {
                return -1;
            }
            int n;
            // Cached bytes are used only until the stream has switched to the network, and a read
            // stops at the file's end: 300 cached bytes and len 8192 give 300, and the next call
            // connects at offset 300.
            if (source == null && pos < file.length()) {
                file.seek(pos);
                n = file.read(b, off, (int) Math.min(len, file.length() - pos));
            } else {
                if (source == null) {
                    connect();
                }
                n = source.read(b, off, len);
                if (n < 0) {
                    return -1;
                }
                if (save) {
                    // The handle's position may differ from pos, so it is moved before writing.
                    file.seek(pos);
                    file.write(b, off, n);
                }
            }
            pos += n;
            return n;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            // Masking with 0xff gives 0 to 255, so a byte of value 0xFF is not taken for the end
            // of the stream.
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        @Override
        public void close() throws IOException {
            // conn is null when every byte came from the cache.
            if (conn != null) {
                conn.disconnect();
            }
            file.close();
        }
    }

    private static long length(String value) {
        try {
            // A null value raises NullPointerException and a text such as "*"
            // NumberFormatException; both are caught as RuntimeException and give -1.
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String key(String url) {
        try {
            // The file name is the url's MD5 in hex; BigInteger drops leading zeros, so a name can
            // be shorter than 32 characters, but the same url always gives the same name.
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return new BigInteger(1, digest).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

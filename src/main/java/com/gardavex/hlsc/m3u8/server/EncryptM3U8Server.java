package com.gardavex.hlsc.m3u8.server;

import android.net.Uri;

import com.gardavex.hlsc.m3u8.M3U8DownloaderConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import fi.iki.elonen.NanoHTTPD;

/**
 * Local HTTP server on 127.0.0.1 for the downloaded playlists and segments: a request's path is the
 * saved file's path under the save dir. Files are served as saved, or, after encrypt(), encrypted (AES-CTR with the
 * project's own key) so that players can no longer use them until decrypt().
 */
public class EncryptM3U8Server extends NanoHTTPD {
    private static final byte[] KEY = "gardavex.hlsc.k1".getBytes();
    private static final byte[] IV = "m3u8.server.iv.0".getBytes();

    private volatile boolean encrypted;

    public EncryptM3U8Server() {
        super("127.0.0.1", 0);
    }

    /** Starts listening on a free port; the server runs on its own threads. */
    public void execute() {
        if (wasStarted()) {
            return;
        }
        try {
            start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            throw new IllegalStateException("local m3u8 server did not start", e);
        }
    }

    public String createLocalHttpUrl(String m3u8Path) {
        return "http://127.0.0.1:" + getListeningPort() + Uri.encode(m3u8Path, "/");
    }

    public void encrypt() {
        encrypted = true;
    }

    public void decrypt() {
        encrypted = false;
    }

    @Override
    public Response serve(IHTTPSession session) {
        File file = new File(session.getUri());
        try {
            // Only the downloader's saved files are served.
            String saveDir = new File(M3U8DownloaderConfig.getSaveDir()).getCanonicalPath() + File.separator;
            if (!file.isFile() || !file.getCanonicalPath().startsWith(saveDir)) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
            }
            InputStream in = new FileInputStream(file);
            if (encrypted) {
                Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
                in = new CipherInputStream(in, cipher);
            }
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()), in, file.length());
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }
}

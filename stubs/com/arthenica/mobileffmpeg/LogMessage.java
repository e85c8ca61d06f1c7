// Replaces mobile-ffmpeg (served by no registry here): one line FFmpeg logged.
package com.arthenica.mobileffmpeg;

public class LogMessage {
    private final String text;

    LogMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

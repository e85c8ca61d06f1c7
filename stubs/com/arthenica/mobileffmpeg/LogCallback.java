// Replaces mobile-ffmpeg (served by no registry here): receives each line FFmpeg logs.
package com.arthenica.mobileffmpeg;

public interface LogCallback {
    void apply(LogMessage message);
}

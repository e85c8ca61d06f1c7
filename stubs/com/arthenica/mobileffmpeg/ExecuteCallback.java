// Replaces mobile-ffmpeg (served by no registry here): what an FFmpeg run reports when it ends.
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}

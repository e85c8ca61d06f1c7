// Replaces mobile-ffmpeg (served by no registry here): runs Debian's ffmpeg program with the given
// arguments in a process on a thread of its own, hands each line it logs to Config's log callback and
// reports its exit code, or Config.RETURN_CODE_CANCEL when cancel() killed it.
package com.arthenica.mobileffmpeg;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final AtomicLong lastId = new AtomicLong();
    // Runs not yet ended; the process is null until it has started.
    private static final Map<Long, Process> running = new HashMap<>();
    private static final Set<Long> cancelled = new HashSet<>();

    public static long executeAsync(final String[] args, final ExecuteCallback callback) {
        final long id = lastId.incrementAndGet();
        synchronized (FFmpeg.class) {
            running.put(id, null);
        }
        new Thread(new Runnable() {
            public void run() {
                int code = execute(id, args);
                synchronized (FFmpeg.class) {
                    running.remove(id);
                    if (cancelled.remove(id)) {
                        code = Config.RETURN_CODE_CANCEL;
                    }
                }
                callback.apply(id, code);
            }
        }, "ffmpeg-" + id).start();
        return id;
    }

    /** Kills every run that has not ended yet. */
    public static synchronized void cancel() {
        for (Map.Entry<Long, Process> run : running.entrySet()) {
            cancelled.add(run.getKey());
            if (run.getValue() != null) {
                run.getValue().destroyForcibly();
            }
        }
    }

    private static int execute(long id, String[] args) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin"));
        command.addAll(Arrays.asList(args));
        Process process;
        try {
            synchronized (FFmpeg.class) {
                if (cancelled.contains(id)) {
                    return Config.RETURN_CODE_CANCEL;
                }
                process = new ProcessBuilder(command).redirectErrorStream(true).start();
                running.put(id, process);
            }
            // ffmpeg ends its progress lines with \r and the others with \n.
            Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder();
            for (int c = reader.read(); c >= 0; c = reader.read()) {
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                } else if (line.length() > 0) {
                    Config.log(line.toString());
                    line.setLength(0);
                }
            }
            if (line.length() > 0) {
                Config.log(line.toString());
            }
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            Config.log(e.toString());
            return 1;
        }
    }
}

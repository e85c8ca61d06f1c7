package com.quanovex.videocrop;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.gardavex.oxeplayer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Crop screen opened by VideoCropPlug.openCrop: plays the video, lets the user choose the part to keep
 * and the mode, then writes that part at the output size to outVideoPath. It always answers 10023 with
 * outpath (empty on cancel) and the kept part's duration in ms.
 */
public class VideoCropActivity extends Activity {

    static final int RESULT_CROP = 10023;

    private String url, outVideoPath, maxTimeTip, quality, mode;
    private int outWidth, outHeight, framerate, gop, codecs, crf;
    private int videoMs, minMs, maxMs, startMs, endMs;
    private boolean updating, running;
    private VideoView videoView;
    private SeekBar startBar, endBar;
    private TextView rangeText;
    private Button modeButton, confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_crop);
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        outVideoPath = intent.getStringExtra("outVideoPath");
        maxTimeTip = intent.getStringExtra("maxTimeTip");
        quality = intent.getStringExtra("quality");
        mode = intent.getStringExtra("mode");
        outWidth = intent.getIntExtra("outWidth", 0);
        outHeight = intent.getIntExtra("outHeight", 0);
        framerate = intent.getIntExtra("framerate", 0);
        gop = intent.getIntExtra("gop", 0);
        codecs = intent.getIntExtra("codecs", 0);
        crf = intent.getIntExtra("crf", 0);
        // mintime and maxtime are in seconds; 0 leaves that side unbounded.
        minMs = intent.getIntExtra("mintime", 0) * 1000;
        maxMs = intent.getIntExtra("maxtime", 0) * 1000;

        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        retr.setDataSource(url);
        videoMs = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

        videoView = findViewById(R.id.crop_video);
        rangeText = findViewById(R.id.crop_range);
        startBar = findViewById(R.id.crop_start);
        endBar = findViewById(R.id.crop_end);
        modeButton = findViewById(R.id.crop_mode);
        confirmButton = findViewById(R.id.crop_confirm);

        videoView.setOnPreparedListener(mp -> mp.setLooping(true));
        videoView.setVideoPath(url);
        videoView.start();

        startBar.setMax(videoMs);
        endBar.setMax(videoMs);
        startMs = 0;
        endMs = maxMs > 0 ? Math.min(videoMs, maxMs) : videoMs;
        showRange();
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!updating) {
                    select(seekBar == startBar, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startBar.setOnSeekBarChangeListener(listener);
        endBar.setOnSeekBarChangeListener(listener);

        modeButton.setVisibility(intent.getBooleanExtra("showModeButton", false) ? View.VISIBLE : View.GONE);
        showMode();
        modeButton.setOnClickListener(v -> {
            mode = "scale".equals(mode) ? "crop" : "scale";
            showMode();
        });
        findViewById(R.id.crop_cancel).setOnClickListener(v -> onBackPressed());
        confirmButton.setOnClickListener(v -> confirm());
    }

    /** Moves one end of the kept part; the other end follows to keep its length within the bounds. */
    private void select(boolean startMoved, int position) {
        int longest = maxMs > 0 ? maxMs : videoMs;
        if (startMoved) {
            startMs = Math.min(position, Math.max(0, videoMs - minMs));
            endMs = Math.min(videoMs, Math.max(startMs + minMs, endMs));
        } else {
            endMs = Math.max(position, Math.min(videoMs, minMs));
            startMs = Math.max(0, Math.min(endMs - minMs, startMs));
        }
        if (endMs - startMs > longest) {
            Toast.makeText(this, maxTimeTip != null ? maxTimeTip : "The part is too long", Toast.LENGTH_SHORT).show();
            if (startMoved) {
                endMs = startMs + longest;
            } else {
                startMs = endMs - longest;
            }
        }
        showRange();
        videoView.seekTo(startMs);
    }

    private void showRange() {
        updating = true;
        startBar.setProgress(startMs);
        endBar.setProgress(endMs);
        updating = false;
        rangeText.setText(String.format("%.1fs - %.1fs (%.1fs)", startMs / 1000f, endMs / 1000f,
                (endMs - startMs) / 1000f));
    }

    private void showMode() {
        // As in videoToZip: "scale" fills the output and crops the overflow, any other mode fits the
        // whole picture and pads it with black.
        modeButton.setText("scale".equals(mode) ? "Fill" : "Fit");
    }

    private void confirm() {
        if (running) {
            return;
        }
        running = true;
        confirmButton.setEnabled(false);
        videoView.pause();
        String size = outWidth + ":" + outHeight;
        String filter = "scale".equals(mode)
                ? "scale=" + size + ":force_original_aspect_ratio=increase,crop=" + size
                : "scale=" + size + ":force_original_aspect_ratio=decrease,pad=" + size + ":(ow-iw)/2:(oh-ih)/2:black";
        List<String> cmd = new ArrayList<>();
        cmd.add("-ss");
        cmd.add(String.valueOf(startMs / 1000.0));
        cmd.add("-t");
        cmd.add(String.valueOf((endMs - startMs) / 1000.0));
        cmd.add("-i");
        cmd.add(url);
        cmd.add("-vf");
        cmd.add(filter);
        if (framerate > 0) {
            cmd.add("-r");
            cmd.add(String.valueOf(framerate));
        }
        if (gop > 0) {
            cmd.add("-g");
            cmd.add(String.valueOf(gop));
        }
        if (codecs == 1 || codecs == 2) {
            cmd.add("-c:v");
            cmd.add(codecs == 1 ? "libx264" : "libx265");
        }
        cmd.add("-crf");
        cmd.add(String.valueOf(crf > 0 && crf < 100 ? crf : defaultCrf(quality)));
        cmd.add("-y");
        cmd.add(outVideoPath);
        FFmpeg.executeAsync(cmd.toArray(new String[0]), (executionId, returnCode) -> runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }
            running = false;
            if (returnCode == Config.RETURN_CODE_SUCCESS) {
                answer(outVideoPath);
            } else {
                confirmButton.setEnabled(true);
                Toast.makeText(this, "Cropping failed (" + returnCode + ")", Toast.LENGTH_SHORT).show();
            }
        }));
    }

    /** The crf videoToZip falls back to for each quality. */
    private static int defaultCrf(String quality) {
        switch (quality == null ? "" : quality) {
            case "hd":
                return 18;
            case "ssd":
                return 15;
            case "ld":
                return 28;
            default:
                return 23;
        }
    }

    private void answer(String outpath) {
        Intent data = new Intent();
        data.putExtra("outpath", outpath);
        data.putExtra("duration", (long) (endMs - startMs));
        setResult(RESULT_CROP, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (running) {
            FFmpeg.cancel();
        }
        answer("");
    }
}

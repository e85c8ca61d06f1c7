/*
 * Gives a Weex JavaScript page three video services: an interactive crop screen, a direct FFmpeg
 * transcode of a file, and clearing of the output cache, plus reading a video's size and length.
 * openCrop and videoToZip both read the video's metadata and swap width and height for rotations
 * of 90 or 270. They then derive an output Size from resolution, resolutionMax and ratio through
 * sizeForResolution. openCrop passes these values to VideoCropActivity and answers in
 * onActivityResult. videoToZip builds an FFmpeg command, turns FFmpeg log lines into progress
 * through reportProgress, and on success grabs a thumbnail in dealwith. The JS callback, the
 * croping flag and saveToAlbum are fields shared between a request and its asynchronous
 * completion, so a newer request replaces what an older one stored.
 */
package com.quanovex.videocrop;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Size;

import com.alibaba.fastjson.JSONObject;
import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extending WXModule makes the JSMethod-annotated methods callable from JavaScript, and
 * mWXSDKInstance supplies the hosting context, which openCrop casts to Activity to launch the crop
 * screen.
 */
public class VideoCropPlug extends WXModule {

    //视频压缩
    private JSCallback _jsCallback;
    /**
     * Matched in onActivityResult so that only results from the crop screen launched by openCrop
     * are handled.
     */
    private final int CROP_REQUEST_CODE = 10012;
    /**
     * Set to true just before the transcode is issued and back to false in its completion
     * callback; while it is true, videoToZip refuses new work and cancel has an effect.
     */
    private boolean croping = false; //视频压缩中
    /**
     * Keeps deleteCache from starting a second delete thread while one is still running; the
     * thread clears it when it ends.
     */
    private boolean isdelete = false; //清除缓存
    /**
     * Overwritten by every openCrop or videoToZip call and read only when a job completes, so the
     * latest request's value decides whether the result is copied to the album.
     */
    private boolean saveToAlbum; // 是否保存到相册

    /**
     * Computes the output size and launches the crop screen for a result. The callback is invoked
     * here only when validation fails; otherwise the answer comes later from onActivityResult.
     */
    @JSMethod(uiThread = true)
    public void openCrop(JSONObject options, JSCallback callback) {
        this._jsCallback = callback;
        String url = options.getString("url"); //输入文件
        JSONObject ret = new JSONObject();
        // A null or empty url answers with code "-1" as a string, while the success paths use
        // numeric codes.
        if (TextUtils.isEmpty(url)) {
            ret.put("code", "-1");
            ret.put("msg", "url视频路径不能为空");
            callback.invoke(ret);
            return;
        }
        url = url.replace("file://", "");
        if (!this.fileIsExists(url)) {
            ret.put("code", "-2");
            ret.put("msg", "视频文件不存在");
            callback.invoke(ret);
            return;
        }
        // These options are lower-cased so "720P" matches the "720p" cases in sizeForResolution;
        // ratio is kept as given and must match a preset such as "16/9" exactly.
        String resolution = options.getString("resolution");
        if (!TextUtils.isEmpty(resolution)) {
            resolution = resolution.toLowerCase();
        }
        String resolutionMax = options.getString("resolutionMax");
        if (!TextUtils.isEmpty(resolutionMax)) {
            resolutionMax = resolutionMax.toLowerCase();
        }
        String mode = options.getString("mode");
        if (!TextUtils.isEmpty(mode)) {
            mode = mode.toLowerCase();
        }
        String quality = options.getString("quality");
        if (!TextUtils.isEmpty(quality)) {
            quality = quality.toLowerCase();
        }
        String ratio = options.getString("ratio");

        // getIntValue yields 0 for keys that are absent, so unset numeric options reach the crop
        // screen as 0.
        int mintime =  options.getIntValue("mintime");
        int maxtime =  options.getIntValue("maxtime");
        int codecs =  options.getIntValue("codecs");
        int gop =  options.getIntValue("gop");
        int framerate =  options.getIntValue("fps");
        int crf =  options.getIntValue("crf");
        String maxTimeTip = options.getString("maxTimeTip");
        String saveDirectory = options.getString("saveDirectory");
        this.saveToAlbum = options.getBooleanValue("saveToAlbum");

        //获取视频宽高
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        retr.setDataSource(url);
        // The metadata strings are parsed directly; parseInt throws NumberFormatException when a
        // key has no value, as for a file without a video track.
        int originalHeight = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int originalWidth = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));

        // 处理旋转的视频宽高相反，获取视频旋转角度
        String rotation = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        try {
            // The retriever is no longer needed once the four values are read; an IOException from
            // release is ignored.
            retr.release();
        } catch (IOException e) {
        }
        // A rotation of 90 or 270 means the stored frames are shown sideways, so the dimensions
        // are swapped to match the picture as seen, e.g. a 1920x1080 stream tagged 90 becomes 1080
        // wide and 1920 high.
        if ("90".equals(rotation) || "270".equals(rotation)) {
            int temp = originalWidth;
            originalWidth = originalHeight;
            originalHeight = temp;
        }

        Size size;
        // With no resolution but a resolutionMax such as "720p", the number 720 is compared with
        // the source width: a 1080-wide source gets the 720 preset, and a 640-wide source keeps
        // its own size. With neither option set, the source size is used as is.
        if(TextUtils.isEmpty(resolution)){
            //未设置指定分辨率
            if(!TextUtils.isEmpty(resolutionMax)){
                //设置了最大分辨率，与最大分辨率进行比较
                if(originalWidth >= Integer.parseInt(resolutionMax.replace("p",""))){
                    //原分辨率大于等于最大限制值
                    size = sizeForResolution(resolutionMax,ratio);
                    // Height 0 means ratio matched no preset for this width, so the height follows
                    // the source aspect, e.g. 1920x1080 at width 720 gives 1080/1920*720 = 405,
                    // raised to 406 because 4:2:0 encoders such as libx264 need even dimensions.
                    if(size.getHeight() == 0){
                        //自动获取高度
                        int _h = (int) ((float)originalHeight / (float)originalWidth * size.getWidth());
                        //判断是否失偶数,失的话+1
                        if(_h%2 != 0){
                            _h += 1;
                        }
                        size = new Size(size.getWidth(),_h);
                    }
                } else{
                    //未超出限定最大分辨率,使用手机原分辨率
                    size = new Size(originalWidth, originalHeight);
                }
            }else{
                //未设置默认原分辨率
                size = new Size(originalWidth, originalHeight);
            }
        }else{
            // An explicit resolution always takes the preset, even when it is larger than the
            // source, with the same even-height fallback.
            size = sizeForResolution(resolution,ratio);
            if(size.getHeight() == 0){
                //自动获取高度
                int _h = (int) ((float)originalHeight / (float)originalWidth * size.getWidth());
                //判断是否失偶数,失的话+1
                if(_h%2 != 0){
                    _h += 1;
                }
                size = new Size(size.getWidth(),_h);
            }
        }

        // Every value travels as an Intent extra keyed by name; width and height are the
        // post-rotation values, and the output path is generated now, which also creates its
        // cropVideo directory.
        Intent intent = new Intent(mWXSDKInstance.getContext(), VideoCropActivity.class);
        intent.putExtra("url", url);//视频路径
        intent.putExtra("originalHeight", originalHeight);//原始高度
        intent.putExtra("originalWidth", originalWidth);//原始宽度
        intent.putExtra("mintime", mintime);//最小裁剪时间
        intent.putExtra("maxtime", maxtime);//最大裁剪时间
        intent.putExtra("maxTimeTip", maxTimeTip);//最大时间称提示
        intent.putExtra("framerate", framerate);//帧率
        intent.putExtra("quality", quality);//输出视频压缩质量
        intent.putExtra("showModeButton", options.getBoolean("showModeButton"));//显示视频调整模式, 显示是按钮
        intent.putExtra("mode", mode);//视频大小调整模式,crop 裁剪比例, scale 拉伸缩放
        intent.putExtra("resolution", resolution);//输出指定分辨率
        intent.putExtra("ratio", ratio);//比例
        intent.putExtra("outHeight", size.getHeight());//输出视频高度
        intent.putExtra("outWidth", size.getWidth());//输出视频宽度
        intent.putExtra("codecs", codecs);
        intent.putExtra("gop", gop);
        intent.putExtra("crf", crf);
        intent.putExtra("saveDirectory", saveDirectory);
        intent.putExtra("resolutionMax", resolutionMax);
        intent.putExtra("outVideoPath", getOutVideoPath(saveDirectory));
        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, CROP_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and result codes are ignored, so the JS callback is not invoked for
        // them.
        if (requestCode == CROP_REQUEST_CODE && resultCode == VideoCropActivity.RESULT_CROP) {
            // An empty outpath is taken as the user cancelling and answers code 1, while
            // videoToZip uses code 1 for progress reports.
            final String outpath = data.getStringExtra("outpath");
            // Taken as milliseconds and reported in whole seconds, e.g. 15750 becomes 15.
            final long duration = data.getLongExtra("duration", 0);
            if (!TextUtils.isEmpty(outpath)) {
                // The thumbnail path is the video path with "mp4" replaced by "jpg", e.g.
                // /x/cropVideo/123.mp4 becomes /x/cropVideo/123.jpg.
                final String img = outpath.replace("mp4", "jpg");
                // 输出一读压缩后的图片
                String[] imgcmd = {"-i", outpath, "-ss", "0.2", "-vframes", "1", "-y", img};
                FFmpeg.executeAsync(imgcmd, new ExecuteCallback() {
                    @Override
                    public void apply(final long executionId, final int returnCode) {
                        // Only a successful thumbnail leads to an answer; any other return code
                        // sends nothing to JavaScript.
                        if (returnCode == Config.RETURN_CODE_SUCCESS) {
                            //裁剪视频成功后的处理
                            File file = new File(outpath);
                            JSONObject ret = new JSONObject();
                            ret.put("code", 0);
                            ret.put("msg", "裁剪视频成功");
                            ret.put("image", img);
                            ret.put("mp4", outpath);
                            // Size in bytes; File.length gives 0 if the file is missing.
                            ret.put("size", file.length());
                            ret.put("duration", duration / 1000);
                            _jsCallback.invoke(ret);
                            // Uses the saveToAlbum value of the most recent request, not
                            // necessarily the one that opened this crop screen.
                            if (saveToAlbum) {
                                String path = outpath.replace("file://", "");
                                SaveUtils.saveVideoToAlbum(mWXSDKInstance.getContext(), path);
                            }
                        }
                    }
                });
            } else {
                // 如果是取消操作
                JSONObject ret = new JSONObject();
                ret.put("code", 1);
                ret.put("msg", "用户取消操作");
                this._jsCallback.invoke(ret);
            }
        }
    }


    /**
     * Asks FFmpeg to stop its running execution; the transcode callback in videoToZip then sees
     * RETURN_CODE_CANCEL and reports code 2.
     */
    @JSMethod(uiThread = false)
    public void cancel(){
        if (croping) {
            // 取消视频处理
            FFmpeg.cancel();
        }
    }

    /**
     * Transcodes in one FFmpeg pass. Replies are sent through invokeAndKeepAlive so one callback
     * can receive several: code 1 with progress, code 2 when cancelled and code -3 on error. The
     * final code 0 is sent by dealwith with a plain invoke.
     */
    @JSMethod(uiThread = false)
    public void videoToZip(JSONObject options, JSCallback callback) {
        if(croping){
            JSONObject ret = new JSONObject();
            ret.put("code", "-4");
            ret.put("msg", "视频正在处理中,请稍等或取消后再操作");
            // The busy reply goes to the new caller's callback without storing it, so the running
            // job still reports to its own callback.
            callback.invokeAndKeepAlive(ret);
            return;
        }
        // Stored only after the busy check so a rejected call cannot take over the running job's
        // replies.
        this._jsCallback = callback;
        String url = options.getString("url"); // 输入文件
        JSONObject ret = new JSONObject();
        if (TextUtils.isEmpty(url)) {
            ret.put("code", "-1");
            ret.put("msg", "url视频路径不能为空");
            callback.invoke(ret);
            return;
        }
        // Stays empty unless codecs is 1 or 2; then no -c:v is added and FFmpeg picks its default
        // encoder.
        String videoCodecs = "";
        url = url.replace("file://", "");
        if (!this.fileIsExists(url)) {
            ret.put("code", "-2");
            ret.put("msg", "视频文件不存在");
            callback.invoke(ret);
            return;
        }
        String resolution = options.getString("resolution");
        if (!TextUtils.isEmpty(resolution)) {
            resolution = resolution.toLowerCase();
        }
        String resolutionMax = options.getString("resolutionMax");
        if (!TextUtils.isEmpty(resolutionMax)) {
            resolutionMax = resolutionMax.toLowerCase();
        }
        String mode = options.getString("mode");
        if (!TextUtils.isEmpty(mode)) {
            mode = mode.toLowerCase();
        }
        String quality = options.getString("quality");
        if (!TextUtils.isEmpty(quality)) {
            quality = quality.toLowerCase();
        }
        String ratio = options.getString("ratio");
        // Both times are in milliseconds, and trimming happens only when both are above 0, so
        // startTime 0 with endTime 5000 processes the whole file.
        int startTime = options.getIntValue("startTime");
        int endTime = options.getIntValue("endTime");
        int codecs = options.getIntValue("codecs");
        int gop =  options.getIntValue("gop");
        int framerate =  options.getIntValue("fps");
        int crf =  options.getIntValue("crf");
        // Optional; it is used only in scale mode, where it supplies the crop size and offsets.
        JSONObject cropRect = options.getJSONObject("cropRect");
        String saveDirectory = options.getString("saveDirectory");
        this.saveToAlbum = options.getBooleanValue("saveToAlbum");

        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        retr.setDataSource(url);
        int originalHeight = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int originalWidth = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        //获取视频时长
        int originalTime = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        // 处理旋转的视频宽高相反，获取视频旋转角度
        String rotation = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        try {
            retr.release();
        } catch (IOException e) {
        }
        if ("90".equals(rotation) || "270".equals(rotation)) {
            int temp = originalWidth;
            originalWidth = originalHeight;
            originalHeight = temp;
        }
        // 原视频宽高比
        float sourceRatio = (float) originalWidth / (float) originalHeight;
        Size size;
        if(TextUtils.isEmpty(resolution)){
            //未设置指定分辨率
            if(!TextUtils.isEmpty(resolutionMax)){
                //设置了最大分辨率，与最大分辨率进行比较
                if(originalWidth >= Integer.parseInt(resolutionMax.replace("p",""))){
                    //原分辨率大于等于最大限制值
                    size = sizeForResolution(resolutionMax,ratio);
                    if(size.getHeight() == 0){
                        //自动获取高度
                        int _h = (int) ((float)originalHeight / (float)originalWidth * size.getWidth());
                        //判断是否失偶数,失的话+1
                        if(_h%2 != 0){
                            _h += 1;
                        }
                        size = new Size(size.getWidth(),_h);
                    }
                } else{
                    //未超出限定最大分辨率,使用手机原分辨率
                    size = new Size(originalWidth, originalHeight);
                }
            }else{
                //未设置默认原分辨率
                size = new Size(originalWidth, originalHeight);
            }
        }else{
            size = sizeForResolution(resolution,ratio);
            if(size.getHeight() == 0){
                //自动获取高度
                int _h = (int) ((float)originalHeight / (float)originalWidth * size.getWidth());
                //判断是否失偶数,失的话+1
                if(_h%2 != 0){
                    _h += 1;
                }
                size = new Size(size.getWidth(),_h);
            }
        }

        if(codecs == 1){
            videoCodecs = "libx264";
        }else if(codecs == 2){
            videoCodecs = "libx265";
        }
        // 按质量得到默认crf,仅在传入的crf无效时使用
        int defaultCrf;
        // A null quality becomes "" because a switch on a null String throws; "" falls through to
        // the default of 23.
        switch (quality == null ? "" : quality) {
            //高品质
            case "hd":
                defaultCrf = 18;
                break;
            //中品质
            case "sd":
                defaultCrf = 23;
                break;
            //超高品质
            case "ssd":
                defaultCrf = 15;
                break;
            //低品质
            case "ld":
                defaultCrf =  28;
                break;
            default:
                defaultCrf = 23;
                break;
        }
        // A crf outside 1 to 99, including the 0 an absent key gives, is replaced by the quality
        // default, e.g. quality "hd" with no crf gives 18.
        if(0 >= crf || crf >= 100) {
            crf = defaultCrf;
        }


        // Only mode "scale" chooses the scale-and-crop path; any other value, or none, pads with
        // black.
        boolean padMode = true; //true补黑边,false缩放裁剪
        if(!TextUtils.isEmpty(mode) && mode.equals("scale")){
            padMode = false;
        }
        final String outpath = getOutVideoPath(saveDirectory);
        int outHeight = size.getHeight();
        int outWidth = size.getWidth();
        String filter;
        int duration;

        if(padMode){
            // 拉伸压缩发生了变形,先按照输出宽高比，然后补黑边形成输出宽高
            int tempWidth = outWidth;
            int tempHeight = outHeight;
            // The side given as -1 is computed by FFmpeg to keep the aspect, so the wider side is
            // fitted first. For example, a 1920x1080 source with output 720x1280 gives
            // scale=720:-1, producing 720x405, and pad centres it vertically. A square source is
            // scaled straight to the output size.
            if (sourceRatio > 1.0f) {
                // 原视频宽大于高
                tempHeight = -1;
            } else if (sourceRatio < 1.0f) {
                tempWidth = -1;
            }
            filter = String.format("scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black", tempWidth, tempHeight, outWidth, outHeight);
            //判断是否需要裁剪,修改时长
            duration = endTime - startTime;
            if(!(startTime > 0 && endTime > 0)){
                duration = originalTime;
            }


        }else{
            // 拉伸压缩不发生变形，先按照原始宽高比放大到一个足以裁剪出输出尺寸的大小，然后计算偏移调用crop一步裁剪完成
            int tempWidth = outWidth;
            int tempHeight = outHeight;
            // This is the reverse of the pad path: the shorter side is fitted so the scaled frame
            // covers the output. For example, 1920x1080 with output 720x720 gives scale=-1:720,
            // producing 1280x720, and crop then takes a 720x720 region starting at the offsets,
            // which default to the top-left corner.
            if (sourceRatio > 1.0f) {
                tempWidth = -1;
            } else if (sourceRatio < 1.0f) {
                tempHeight = -1;
            }
            int offsetX = 0;
            int offsetY = 0;
            // When present, cropRect replaces both the crop size and its offsets, measured in
            // pixels of the scaled frame.
            if (cropRect != null) {
                offsetX = cropRect.getInteger("offsetX");
                offsetY = cropRect.getInteger("offsetY");
                outWidth = cropRect.getInteger("width");
                outHeight = cropRect.getInteger("height");
            }
            filter = String.format("scale=%d:%d,crop=%d:%d:%d:%d", tempWidth, tempHeight, outWidth, outHeight, offsetX, offsetY);
            //判断是否需要裁剪,修改时长
            duration = endTime - startTime;

            if(!(startTime > 0 && endTime > 0)){
                duration = originalTime;
            }
        }
        // -ss and -t are placed after -i, so they act as output options: FFmpeg decodes from the
        // start and drops frames before the seek point.
        List<String> cmd = new ArrayList<>();
        cmd.add("-i");
        cmd.add(url);
        if(startTime > 0 && endTime > 0){
            cmd.add("-ss");
            // Locale.US keeps a dot as the decimal separator, which FFmpeg needs, e.g. 2000 ms
            // becomes "2.000000".
            cmd.add(String.format(Locale.US, "%f", startTime/1000f));
            cmd.add("-t");
            cmd.add(String.format(Locale.US, "%f", duration/1000f));
        }
        cmd.add("-vf");
        cmd.add(filter);
        cmd.add("-r");
        cmd.add(String.valueOf(framerate));
        cmd.add("-g");
        cmd.add(String.valueOf(gop));
        if(!TextUtils.isEmpty(videoCodecs)){
            cmd.add("-c:v");
            cmd.add(videoCodecs);
        }
        cmd.add("-crf");
        cmd.add(String.valueOf(crf));
        // Audio is copied unchanged only when an explicit video codec was chosen; otherwise FFmpeg
        // selects the audio encoder itself.
        if(!TextUtils.isEmpty(videoCodecs)){
            cmd.add("-c:a");
            cmd.add("copy");
        }
        cmd.add("-y");
        cmd.add(outpath);
        final int finalDuration = duration;
        // The log callback is global to FFmpeg and stays registered after this job, so the log
        // lines of later executions, the thumbnail step included, also pass through reportProgress
        // with this duration.
        Config.enableLogCallback(new LogCallback() {
            @Override
            public void apply(LogMessage message) {
                reportProgress(message.getText(), finalDuration);
            }
        });
        final String[] finalCmd = cmd.toArray(new String[0]);
        // Set before the thread starts so that a videoToZip call arriving meanwhile already sees
        // the module as busy.
        this.croping = true;
        // executeAsync already returns at once; the thread only issues that call.
        new Thread(new Runnable() {
            public void run() {
                FFmpeg.executeAsync(finalCmd, new ExecuteCallback() {
                    @Override
                    public void apply(final long executionId, final int returnCode) {
                        // Cleared before the return code is checked so every outcome, including
                        // cancel and error, frees the module.
                        croping = false;  // 处理完毕
                        //ffmpeg执行完毕result = 0,开始发送处理事件
                        if (returnCode == Config.RETURN_CODE_SUCCESS) {
                            JSONObject ret = new JSONObject();
                            ret.put("code", 1);
                            ret.put("progress", 100);
                            ret.put("msg", "视频处理进度百分比");
                            // 视频压缩的进度通过 invokeAndKeepAlive 持续返回给 js
                            _jsCallback.invokeAndKeepAlive(ret);
                            dealwith(outpath, finalDuration);
                            return;
                        }
                        if(returnCode == Config.RETURN_CODE_CANCEL){
                            JSONObject ret = new JSONObject();
                            ret.put("code", 2);
                            ret.put("msg", "取消成功");
                            if(_jsCallback != null){
                                _jsCallback.invokeAndKeepAlive(ret);
                            }
                            return;
                        }

                        // Any other return code is passed to JavaScript as errorCode with code -3.
                        JSONObject ret = new JSONObject();
                        ret.put("code", -3);
                        ret.put("errorCode", returnCode);
                        ret.put("msg", "视频处理错误");
                        if(_jsCallback != null){
                            _jsCallback.invokeAndKeepAlive(ret);
                        }

                    }
                });
            }
        }).start();
    }

    /**
     * Follows the same thumbnail-and-answer steps as onActivityResult, but here duration is the
     * trimmed or full length in milliseconds, reported in whole seconds, e.g. 5000 gives 5.
     */
    private void dealwith(final String outpath, final int duration){
        // 输出一读压缩后的图片
        final String img = outpath.replace("mp4", "jpg");
        String[] imgcmd = {"-i", outpath, "-ss", "0.2", "-vframes", "1", "-y", img};
        FFmpeg.executeAsync(imgcmd, new ExecuteCallback() {
            @Override
            public void apply(final long executionId, final int returnCode) {
                // If the thumbnail fails, no final message follows the progress of 100.
                if (returnCode == Config.RETURN_CODE_SUCCESS) {
                    //裁剪视频成功后的处理
                    File file = new File(outpath);
                    JSONObject ret = new JSONObject();
                    ret.put("code", 0);
                    ret.put("msg", "视频处理完成");
                    ret.put("image", img);
                    ret.put("mp4", outpath);
                    ret.put("size", file.length());
                    ret.put("duration", duration / 1000);
                    _jsCallback.invoke(ret);
                    if (saveToAlbum) {
                        String path = outpath.replace("file://", "");
                        SaveUtils.saveVideoToAlbum(mWXSDKInstance.getContext(), path);
                    }
                }
            }
        });
    }

    /**
     * Keeps only FFmpeg statistics lines that contain frame= and a time= value other than N/A. It
     * converts the time to seconds and divides by the duration in milliseconds, e.g.
     * time=00:00:02.50 with duration 5000 gives 2.5*1000/5000*100 = 50. With a duration of 0 the
     * double division gives Infinity, the cast gives Integer.MAX_VALUE, and the cap turns that
     * into 100.
     */
    private void reportProgress(String logMessage , long duration) {
        if ((logMessage.indexOf("frame=") >= 0) && (logMessage.indexOf("time=") > 0) && (logMessage.indexOf("N/A") < 0)) {
            String time = extractTime(logMessage);
            double seconds = convertTimeToSeconds(time);
            int progress = (int) ((seconds * 1000 / duration) * 100);
            // Elapsed time can run past the expected duration, so the value is capped at 100.
            if (progress > 100) {
                progress = 100;
            }
            JSONObject ret = new JSONObject();
            ret.put("code", 1);
            ret.put("progress", progress);
            ret.put("msg", "视频处理进度百分比");
            if(_jsCallback != null){
                // 视频压缩的进度通过 invokeAndKeepAlive 持续返回给 js
                _jsCallback.invokeAndKeepAlive(ret);
            }
        }
    }

    /**
     * Returns the digits, colons and dots after the first "time=", e.g. "time=00:01:05.20
     * bitrate=..." gives "00:01:05.20", or null when nothing matches.
     */
    private static String extractTime(String logMessage) {
        // 定义正则表达式模式
        String regex = "time=([0-9:.]+)";
        // 编译正则表达式
        Pattern pattern = Pattern.compile(regex);
        // 创建 Matcher 对象
        Matcher matcher = pattern.matcher(logMessage);
        // 查找匹配的时间字符串
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Expects exactly three colon-separated fields, hours:minutes:seconds, e.g. "00:01:05.20"
     * gives 0*3600 + 1*60 + 5.2 = 65.2.
     */
    private static double convertTimeToSeconds(String time) {
        String[] parts = time.split(":");
        double hours = Integer.parseInt(parts[0]);
        double minutes = Integer.parseInt(parts[1]);
        double seconds = Double.parseDouble(parts[2]);
        return hours * 3600 + minutes * 60 + seconds;
    }

    /**
     * Output files go to the external cache's cropVideo folder, or to a cropVideo folder under
     * saveDirectory, and are named after the current time in milliseconds, e.g. 1234567890123.mp4.
     * The folders are created as a side effect.
     */
    private String getOutVideoPath(String saveDirectory) {
        String saveurl;
        if(TextUtils.isEmpty(saveDirectory)){
            //缓存目录/cropVideo/
            saveurl = mWXSDKInstance.getContext().getExternalCacheDir().getAbsolutePath() + "/cropVideo/";
        }else{
            //指定目录/cropVideo/
            if(saveDirectory.lastIndexOf("/") == saveDirectory.length() - 1){
                // Removes one trailing slash so "/a/b/" and "/a/b" both lead to "/a/b/cropVideo/".
                saveDirectory = saveDirectory.substring(0, saveDirectory.lastIndexOf("/"));
            }
            //判断目录是否存在
            File f = new File(saveDirectory);
            if(!f.exists()){
                // mkdir creates only this last folder, so its parent must already exist.
                f.mkdir();
            }
            saveurl = saveDirectory + "/cropVideo/";
        }

        File f = new File(saveurl);
        if(!f.exists()){
            // Made before the path is returned so FFmpeg or the crop screen can write into it.
            f.mkdir();
        }
        String filename = System.currentTimeMillis() + ".mp4";
        return saveurl + filename;
    }


    /**
     * Returns false when the path does not exist or when building the File throws, as with a null
     * path; an existing directory also counts as present.
     */
    public  boolean fileIsExists(String url){
        try{
            File f=new File(url);
            if(!f.exists()){
                return false;
            }

        }catch (Exception e) {
            return false;
        }
        return true;
    }


    /**
     * 设置分辨率
     * @param res
     * @param ratio
     * @return
     */
    private Size sizeForResolution(String res, String ratio){
        // The width comes from the preset name, and the height is close to the width divided by
        // ratio, rounded to an even value, e.g. 720p with 16/9 gives 720*9/16 = 405, stored as
        // 406. An unknown or empty res gives 0x0. A known res with an unmatched ratio keeps height
        // 0, which callers fill from the source aspect.
        int height = 0;
        int width = 0;
        if (!TextUtils.isEmpty(res)) {
            switch (res) {
                case "360p":
                    width = 360;
                    switch (ratio){
                        case "16/9":
                            height = 204;
                            break;
                        case "4/3":
                            height = 270;
                            break;
                        case "3/4":
                            height = 480;
                            break;
                        case "9/16":
                            height = 640;
                            break;
                        case "1/1":
                            height = 360;
                            break;
                    }
                    break;
                case "480p":
                    width = 480;
                    switch (ratio){
                        case "16/9":
                            height = 270;
                            break;
                        case "4/3":
                            height = 360;
                            break;
                        case "3/4":
                            height = 640;
                            break;
                        case "9/16":
                            height = 848;
                            break;
                        case "1/1":
                            height = 480;
                            break;
                    }
                    break;
                case "540p":
                    width = 540;
                    switch (ratio){
                        case "16/9":
                            height = 304;
                            break;
                        case "4/3":
                            height = 406;
                            break;
                        case "3/4":
                            height = 720;
                            break;
                        case "9/16":
                            height = 960;
                            break;
                        case "1/1":
                            height = 540;
                            break;
                    }
                    break;
                case "720p":
                    width = 720;
                    switch (ratio){
                        case "16/9":
                            height = 406;
                            break;
                        case "4/3":
                            height = 540;
                            break;
                        case "3/4":
                            height = 960;
                            break;
                        case "9/16":
                            height = 1280;
                            break;
                        case "1/1":
                            height = 720;
                            break;
                    }
                    break;
                case "1080p":
                    width = 1080;
                    switch (ratio){
                        case "4/3":
                            height = 810;
                            break;
                        case "3/4":
                            height = 1440;
                            break;
                        case "16/9":
                            height = 608;
                            break;
                        case "9/16":
                            height = 1920;
                            break;
                        case "1/1":
                            height = 1080;
                            break;
                    }
                    break;
            }
        }
        return new Size(width,height);
    }


    /**
     * 清除缓存
     */
    @JSMethod(uiThread = false)
    public void deleteCache(){
        // Ignored while an earlier delete thread is still running; no callback reports completion.
        if(isdelete){
            return;
        }
        this.isdelete = true;
        new Thread(new Runnable() {
            public void run() {
                // Same folder as the default in getOutVideoPath. Only files directly inside it are
                // deleted, so subfolders and output written under a custom saveDirectory remain.
                String path = mWXSDKInstance.getContext().getExternalCacheDir().getAbsolutePath() + "/cropVideo/";
                File file = new File(path);
                if (file.isDirectory()) {
                    File[] listFiles = file.listFiles();
                    for (int i = 0; i < listFiles.length; i++) {
                        if (listFiles[i].isFile()) {
                            listFiles[i].delete();
                        }
                    }
                }
                isdelete = false;
            }
        }).start();
    }

    /**
     * 获取视频信息
     * @param options
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void getVideoInfo(JSONObject options, JSCallback callback){
        // Answers with only width, height and duration, with no code field on success, and uses
        // code "-2" when the file is missing.
        String url = options.getString("url");
        url = url.replace("file://", "");
        if (!this.fileIsExists(url)) {
            JSONObject ret = new JSONObject();
            ret.put("code", "-2");
            ret.put("msg", "视频文件不存在");
            callback.invoke(ret);
            return;
        }
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(url);
        int height = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int width = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        // 视频总时长
        int totalMillis = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        // 处理旋转的视频宽高相反
        // 获取视频旋转角度
        String rotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        try {
            mmr.release();
        } catch (IOException e) {
        }
        // Swapped like the other methods so the reported width and height match the picture as
        // displayed.
        if ("90".equals(rotation) || "270".equals(rotation)) {
            int temp = width;
            width = height;
            height = temp;
        }
        JSONObject ret = new JSONObject();
        ret.put("height", height);
        ret.put("width", width);
        // Reported in milliseconds, unlike the whole seconds that openCrop and videoToZip return.
        ret.put("duration", totalMillis);
        callback.invoke(ret);
    }

}

/*
 * Keeps one shared DLNA casting session for a Weex page. It holds the discovered renderer list and
 * picks one by uuid when a push starts. It forwards seek, pause, resume, stop and volume commands
 * to the controller, and turns controller callbacks into "dlnaCallback" global events with numeric
 * codes. Position, duration, drag and pause state are shared between the command methods and the
 * monitor callbacks, so progress and seek results stay consistent. setmWXSDKInstance must be
 * called before startPush, and setContext before registerReceiver. A volume receiver reports the
 * direction of the phone's volume keys to the page.
 */
package com.gardavex.oxeplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.gardavex.oxeplayer.dlna.manager.IController;
import com.gardavex.oxeplayer.dlna.manager.MultiPointController;
import com.gardavex.oxeplayer.upnp.upnp.Device;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.List;

public class OxDlnaDv {
    /**
     * Created by the first getInstance call.
     */
    private static OxDlnaDv instance;
    /**
     * The monitor set in startPush is attached to this controller, so replace it with
     * setmController before a push, not during one.
     */
    private IController mController = new MultiPointController();
    /**
     * Replaced as a whole by setmMultiData during discovery; startPush searches it by uuid.
     */
    private List<Device> mMultiData = new ArrayList<Device>();
    /**
     * Set only by a startPush that finds its uuid, or by setmCurDevice. Every command method does
     * nothing while this is null.
     */
    private Device mCurDevice;
    private Context context;
    private WXSDKInstance mWXSDKInstance;
    /**
     * Set by getVolume and answered by onVolumeChanged, so only the most recent getVolume caller
     * receives volume results.
     */
    private JSCallback jsCallback;
    /**
     * Holds the last positive progress reported while no seek is pending. onStop resets it to 0.
     * resume restarts from it, and onComplete reports only when it is above zero.
     */
    private int currentPosition = 0;
    /**
     * Filled by onGetMediaDuration after each play event. Until then, progress events carry the
     * previous value, which is 0 at first.
     */
    private int totalDuration = 0;
    /**
     * Set by seek and cleared by onSeekComplete. While it is true, progress updates are dropped,
     * so a stale position is not sent during a seek.
     */
    private boolean isDraging = false;
    /**
     * The previous STREAM_MUSIC index seen by the receiver, starting at 0. The receiver compares
     * the new index against it to derive the key direction.
     */
    private int lastVolume = 0;
    /**
     * Set by pause and cleared by resume, so a seek made while paused pauses the renderer again in
     * onSeekComplete.
     */
    private boolean isPause = false;
    private VolumeReceiver mVolumeReceiver;
    private boolean reportVolumeChange = true;

    /**
     * Does nothing when no receiver is held. Clearing the field lets a later registerReceiver
     * start fresh. It must use the same context that registered the receiver.
     */
    public void unregisterReceiver() {
        if(mVolumeReceiver != null) {
            getContext().unregisterReceiver(mVolumeReceiver);
            mVolumeReceiver = null;
        }
    }

    /**
     * Needs setContext first, because getContext() supplies the registering context. Each call
     * builds a new receiver and stores it in mVolumeReceiver.
     */
    public void registerReceiver() {
        mVolumeReceiver = new VolumeReceiver();
        IntentFilter filter=new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        getContext().registerReceiver(mVolumeReceiver,filter);
    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static OxDlnaDv getInstance() {
        if(instance == null) {
            instance = new OxDlnaDv();
        }
        return instance;
    }

    public OxDlnaDv() {}

    public List<Device> getmMultiData() {
        return mMultiData;
    }

    /**
     * Stores the given list reference as is; startPush reads it later.
     */
    public void setmMultiData(List<Device> mMultiData) {
        this.mMultiData = mMultiData;
    }

    /**
     * Converts the fastjson map into org.json so the opt* defaults can be used. It then checks, in
     * order, for a device object with a non-empty url, a non-empty device list and a uuid match.
     * Each failed check fires code -1 and returns. For example,
     * {"device":{"uuid":"u1"},"url":<non-empty>} with u1 in the list makes u1 current, plays it
     * and installs a fresh monitor.
     */
    public void startPush(JSONObject param) {
        org.json.JSONObject  paramObject = new org.json.JSONObject(param);
        org.json.JSONObject deviceValue = paramObject.optJSONObject("device");
        String url = paramObject.optString("url", "");
        // A missing url reads as the optString default of "", so it fails this length check the
        // same way an empty url does.
        if(deviceValue == null || url.length() <= 0) {
            JSONObject res = new JSONObject();
            res.put("text", "设备或视频地址为空");
            res.put("code", -1);
            mWXSDKInstance.fireGlobalEventCallback("dlnaCallback", res);
            return;
        }
        String uuid = deviceValue.optString("uuid", "");

        // A null or empty list reports code -1 and leaves mCurDevice unchanged.
        List<Device> list = OxDlnaDv.getInstance().getmMultiData();
        if(list == null || list.size() <= 0) {
            JSONObject res = new JSONObject();
            res.put("text", "没有投屏设备");
            res.put("code", -1);
            mWXSDKInstance.fireGlobalEventCallback("dlnaCallback", res);
            return;
        }
        // A uuid that matches no listed device reports "no device"; the controls keep the renderer
        // of the last push that found one.
        Device found = null;
        // The linear scan stops at the first equal UUID, so duplicate uuids resolve to the
        // earliest device in the list.
        for(Device d: list) {
            if(d.getUUID().equals(uuid)) {
                found = d;
                break;
            }
        }
        if(found != null) {
            mCurDevice = found;
            // The transport state is queried before play is sent. The monitor is attached only
            // after both requests, replacing any monitor from an earlier push.
            mController.getTransportState(mCurDevice);
            mController.play(mCurDevice, url);
            // The callbacks map to event codes: 2 play, 3 pause, 4 stop, 1 complete, 0 progress, 5
            // seek done, 7 next item and -1 error. Volume results go to jsCallback instead.
            mController.setPlayMonitor(new IController.PlayerMonitor() {
                @Override
                public void onPreparing() {
                }

                @Override
                public void onPause() {
                    JSONObject res = new JSONObject();
                    res.put("text", "暂停播放");
                    res.put("code", 3);
                    mWXSDKInstance.fireGlobalEventCallback("dlnaCallback", res);
                }

                @Override
                public void onStop() {
                    // The reset means a later onComplete stays silent and resume starts again from
                    // 0.
                    currentPosition = 0;
                    JSONObject res = new JSONObject();
                    res.put("text", "停止推屏");
                    res.put("code", 4);
                    mWXSDKInstance.fireGlobalEventCallback("dlnaCallback", res);

                }

                @Override
                public void onError() {
                    JSONObject res = new JSONObject();
                    res.put("text", "投屏错误");
                    res.put("code", -1);
                    mWXSDKInstance.fireGlobalEventCallback("dlnaCallback", res);
                }

                @Override
                public void onProgressUpdated(int curPosition) {
                    // Zero or negative positions, and any update while a seek is pending, are
                    // dropped, so currentPosition keeps its last good value.
                    if(curPosition > 0 && !isDraging) {
                        currentPosition = curPosition;
                        JSONObject res = new JSONObject();
                        res.put("duration", totalDuration);
                        res.put("position", currentPosition);
                        res.put("code", 0);
                        mWXSDKInstance.fireGlobalEventCallback("dlnaCallback", res);
                    }
                }

                @Override
                public void onComplete() {
                    // A completion before any positive progress sends no event at all.
                    if(currentPosition > 0) {
                        JSONObject res = new JSONObject();
                        res.put("text", "播放完成");
                        res.put("code", 1);
                        mWXSDKInstance.fireGlobalEventCallback("dlnaCallback", res);
                        // 播放完成
                        if((totalDuration - currentPosition) < 3) {
                            JSONObject endProgress = new JSONObject();
                            endProgress.put("duration", totalDuration);
                            endProgress.put("position", totalDuration);
                            endProgress.put("code", 0);
                            mWXSDKInstance.fireGlobalEventCallback("dlnaCallback", endProgress);
                        }
                    }
                }

                @Override
                public void onGetMediaDuration(final int second) {
                    // Progress events sent after this carry the new total.
                    totalDuration = second;
                }

                @Override
                public void onPlay() {
                    // The duration is requested again on every play event; the answer arrives
                    // through onGetMediaDuration.
                    mController.getMediaDuration(mCurDevice);
                    JSONObject res = new JSONObject();
                    res.put("text", "开始播放");
                    res.put("code", 2);
                    mWXSDKInstance.fireGlobalEventCallback("dlnaCallback", res);
                }

                @Override
                public void onSeekComplete() {
                    isDraging = false;
                    // Calls the outer pause(), which sets isPause again and pauses the renderer.
                    if(isPause) {
                        pause();
                    }
                    JSONObject res = new JSONObject();
                    res.put("text", "推屏seek进度");
                    res.put("code", 5);
                    mWXSDKInstance.fireGlobalEventCallback("dlnaCallback", res);
                }

                @Override
                public void onGetMaxVolume(int maxVolume) {}

                @Override
                public void onVolumeChanged(int value) {
                    // Without a prior getVolume call, the volume result is dropped. invoke, unlike
                    // invokeAndKeepAlive, lets Weex release the callback after one answer.
                    if(jsCallback != null) {
                        JSONObject msg = new JSONObject();
                        msg.put("text", "音量");
                        msg.put("volume", value);
                        jsCallback.invoke(msg);
                    }

                }

                @Override
                public void onMuteStatusChanged(boolean mute) {}

                @Override
                public void onPlayItemChanged() {
                    // Code 7 tells the page that the renderer moved to another item.
                    JSONObject res = new JSONObject();
                    res.put("text", "下一集");
                    res.put("code", 7);
                    mWXSDKInstance.fireGlobalEventCallback("dlnaCallback", res);
                }
            });
        } else {
            JSONObject res = new JSONObject();
            res.put("text", "没有投屏设备");
            res.put("code", -1);
            mWXSDKInstance.fireGlobalEventCallback("dlnaCallback", res);
        }
    }

    /**
     * mCurDevice is kept, so later commands still target the same renderer.
     */
    public void stopPush() {
        if(mCurDevice != null) {
            mController.stop(mCurDevice);
        }
    }

    public void seek(JSONObject param) {
        if(mCurDevice != null) {
            // Progress stays suppressed from here until onSeekComplete clears the flag.
            isDraging = true;
            org.json.JSONObject  paramObject = new org.json.JSONObject(param);
            // A missing position defaults to 0, which seeks to the start.
            int position = paramObject.optInt("position", 0);
            mController.seek(mCurDevice, position);
        }
    }

    public void pause() {
        if(mCurDevice != null) {
            // Recorded so that onSeekComplete can restore the paused state.
            isPause = true;
            mController.pause(mCurDevice);
        }
    }

    public void resume() {
        if(mCurDevice != null) {
            isPause = false;
            // Resumes from the last reported progress, which is 0 after a stop.
            mController.resume(mCurDevice, currentPosition);
        }
    }

    public void stop() {
        if(mCurDevice != null) {
            // Calls the controller's no-argument stop; mCurDevice serves only as the guard here.
            mController.stop();
        }
    }

    public void setVolume(JSONObject param) {
        if(mCurDevice != null) {
            org.json.JSONObject  paramObject = new org.json.JSONObject(param);
            // A missing volume defaults to 0.
            int volume = paramObject.optInt("volume", 0);
            mController.setVolume(mCurDevice, volume);
        }
    }

    public void getVolume(JSCallback callback) {
        if(mCurDevice != null) {
            // The callback is stored before the request is sent, so onVolumeChanged can answer it.
            jsCallback = callback;
            mController.getVolume(mCurDevice);
        }
    }

    public WXSDKInstance getmWXSDKInstance() {
        return mWXSDKInstance;
    }

    public void setmWXSDKInstance(WXSDKInstance mWXSDKInstance) {
        this.mWXSDKInstance = mWXSDKInstance;
    }

    public Device getmCurDevice() {
        return mCurDevice;
    }

    public void setmCurDevice(Device mCurDevice) {
        this.mCurDevice = mCurDevice;
    }

    public IController getmController() {
        return mController;
    }

    public void setmController(IController mController) {
        this.mController = mController;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Turns phone volume-key presses on the media stream into code 10 events carrying a "+" or "-"
     * direction and a 0–100 level.
     */
    private class VolumeReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) { // 媒体音量变化时通知前端音量键方向
            if(intent.getAction()=="android.media.VOLUME_CHANGED_ACTION"){
                // Broadcasts for other streams are ignored. When the extra is missing, the default
                // of -1 never equals STREAM_MUSIC.
                int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                if(streamType != AudioManager.STREAM_MUSIC) {
                    return;
                }
                AudioManager audioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                int currentVolume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);// 当前的媒体音量
                if(currentVolume < 0) {
                    return;
                }

                String volAction;
                // Scales the index to 0–100. For example, 14 × 6.7 = 93.8 becomes 93, and 15 × 6.7
                // = 100.5 is clamped to 100.
                int newVolume = (int) (currentVolume * 6.7);
                if(newVolume > 100) newVolume = 100;
                // Returning here skips the lastVolume update, so the next event's direction is
                // judged against an older index.
                if(mWXSDKInstance == null) {
                    return;
                }

                // 音量被重置到边界内(0->1, 15->14)时按原按键方向上报
                if(currentVolume > lastVolume) {
                    volAction = (lastVolume == 0) ? "-" : "+";
                } else {
                    volAction = (lastVolume == 15) ? "+": "-";
                }
                lastVolume = currentVolume;
                // The phone volume is kept inside 1..14 so the hardware keys always produce a
                // change event in both directions; pushing it back here fires another broadcast,
                // which reportVolumeChange suppresses.
                if(currentVolume == 15) {
                    reportVolumeChange = false;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,14, AudioManager.FLAG_SHOW_UI);
                }
                if(currentVolume == 0) {
                    reportVolumeChange = false;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,1, AudioManager.FLAG_SHOW_UI);
                }

                // reportVolumeChange is false only for the pass that reset the volume; it is restored to
                // true right after, so the following broadcast caused by setStreamVolume is
                // reported normally.
                if(reportVolumeChange) {
                    System.out.println("------------------------:::::" + volAction);
                    JSONObject res = new JSONObject();
                    res.put("text", "声音变化监听");
                    res.put("volume", newVolume);
                    res.put("action", volAction);
                    res.put("code", 10);
                    // Code 10 carries the scaled level and the key direction.
                    mWXSDKInstance.fireGlobalEventCallback("dlnaCallback", res);
                }
                reportVolumeChange = true;
            }
        }
    }
}

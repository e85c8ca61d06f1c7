/*
 * Exposes three groups of JS methods to Weex pages: control of the video cache preloader, DLNA
 * casting passed on to the OxDlnaDv singleton, and HLS downloading served back through a local
 * EncryptM3U8Server. Casting results arrive as "dlnaCallback" global events, and download
 * progress, completion and errors as "m3u8Callback" events. The HLS request methods answer their
 * own JSCallback with code 0 or -1. initDlna must run before startPush so that OxDlnaDv has a page
 * to report to. initConfig must run before downloads, because it sets the save directory, starts
 * the server and attaches the listener.
 */
package com.gardavex.oxeplayer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.gardavex.hlsc.m3u8.M3U8Downloader;
import com.gardavex.hlsc.m3u8.M3U8DownloaderConfig;
import com.gardavex.hlsc.m3u8.OnDeleteTaskListener;
import com.gardavex.hlsc.m3u8.OnM3U8DownloadListener;
import com.gardavex.hlsc.m3u8.StorageUtils;
import com.gardavex.hlsc.m3u8.bean.M3U8Task;
import com.gardavex.hlsc.m3u8.server.EncryptM3U8Server;
import com.gardavex.oxeplayer.dlna.manager.DLNADeviceManager;
import com.gardavex.oxeplayer.oxe.cache.PreloadManager;
import com.gardavex.oxeplayer.oxe.cache.ProxyVideoCacheManager;
import com.gardavex.oxeplayer.oxe.exo.ExoMediaSourceHelper;
import com.gardavex.oxeplayer.upnp.upnp.Device;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.text.DecimalFormat;
import java.util.List;

public class OxeModule extends WXSDKEngine.DestroyableModule {
    /**
     * One server per module instance. initConfig starts it, destroy stops it, and in between it
     * maps downloaded playlists to local URLs.
     */
    private EncryptM3U8Server m3u8Server = new EncryptM3U8Server();

    @Override
    public void destroy() {
        m3u8Server.stop();
    }

    @JSMethod
    public void startCacheServer() {
        // Only obtains the PreloadManager for this context; no task is added.
        PreloadManager.getInstance(mWXSDKInstance.getContext());
    }

    @JSMethod
    public void stopCacheServer() {
        // Cancels running preload tasks first, then removes every queued task.
        PreloadManager.getInstance(mWXSDKInstance.getContext()).cancelAllPreloadTask();
        PreloadManager.getInstance(mWXSDKInstance.getContext()).removeAllPreloadTask();
    }

    @JSMethod
    public void clearCache() {
        // Clears the ExoPlayer and proxy caches. Downloaded HLS items are left alone;
        // hlsClearCache removes those.
        ExoMediaSourceHelper.getInstance(mWXSDKInstance.getContext()).clearCache();
        ProxyVideoCacheManager.clearAllCache(mWXSDKInstance.getContext());
    }

    @JSMethod
    public void addCacheDatas(JSONArray param) {
        // Each entry's array index is passed to addPreloadTask along with its url. Entries whose
        // url is missing or does not start with "http" are skipped. A JSONException on one entry
        // is swallowed and the loop continues. For example, [{url:"ftp…"},{url:"http…"}] adds only
        // the second entry, with index 1.
        if(param != null) {
            int length = param.size();
            for(int i=0; i<length; i++) {
                try {
                    JSONObject itemObj = param.getJSONObject(i);
                    String url = itemObj.getString("url");
                    if(url != null && url.startsWith("http")) {
                        PreloadManager.getInstance(mWXSDKInstance.getContext()).addPreloadTask(url, i);
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    @JSMethod(uiThread = true)
    public void initDlna() {
        // Stores this page in the singleton; a later initDlna from another page redirects every
        // dlnaCallback event to that page.
        OxDlnaDv.getInstance().setmWXSDKInstance(mWXSDKInstance);
    }

    @JSMethod
    public void startSearch(final JSCallback jsCallback) {
        DLNADeviceManager manager = DLNADeviceManager.getInstance();
        // onDeviceListChanged replaces the stored list only when the update is non-empty, so an
        // empty update keeps the old devices. onFinished sends the stored list through
        // invokeAndKeepAlive, which keeps the callback usable for later answers.
        manager.startDiscovery(new DLNADeviceManager.MediaRenderDeviceChangeListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onFinished() {
                JSONArray devices = new JSONArray();
                for(Device d: OxDlnaDv.getInstance().getmMultiData()) {
                    JSONObject item = new JSONObject();
                    item.put("name", d.getFriendlyName());
                    // This uuid is the value startPush expects under device.uuid.
                    item.put("uuid", d.getUUID());
                    devices.add(item);
                }
                JSONObject res = new JSONObject();
                res.put("devices", devices);
                res.put("text", "设备列表");
                res.put("code", 0);
                jsCallback.invokeAndKeepAlive(res);
            }

            @Override
            public void onDeviceListChanged(List<Device> devices) {
                if(devices != null && devices.size() > 0) {
                    OxDlnaDv.getInstance().setmMultiData(devices);
                }
            }
        });
    }

    @JSMethod
    public void stopSearch() {
        DLNADeviceManager manager = DLNADeviceManager.getInstance();
        manager.stopDiscovery();
    }

    @JSMethod
    public void startPush(JSONObject param) {
        // The receiver is registered even when startPush has reported an error event.
        OxDlnaDv.getInstance().startPush(param);
        OxDlnaDv.getInstance().registerReceiver();
    }

    @JSMethod
    public void stopPush() {
        // Stops the renderer and detaches the volume receiver.
        OxDlnaDv.getInstance().stopPush();
        OxDlnaDv.getInstance().unregisterReceiver();
    }

    @JSMethod
    public void seek(JSONObject param) {
        OxDlnaDv.getInstance().seek(param);
    }

    @JSMethod
    public void pause() {
        OxDlnaDv.getInstance().pause();
    }

    @JSMethod
    public void resume() {
        OxDlnaDv.getInstance().resume();
    }

    @JSMethod
    public void stop() {
        // Unlike stopPush, this leaves the volume receiver registered.
        OxDlnaDv.getInstance().stop();
    }

    @JSMethod
    public void setVolume(JSONObject param) {
        OxDlnaDv.getInstance().setVolume(param);
    }

    @JSMethod
    public void getVolume(JSCallback callback) {
        OxDlnaDv.getInstance().getVolume(callback);
    }

    /**
     * Only success, progress and error send "m3u8Callback" events; the other overrides just call
     * super.
     */
    private OnM3U8DownloadListener onM3U8DownloadListener = new OnM3U8DownloadListener() {
        @Override
        public void onDownloadItem(M3U8Task task, long itemFileSize, int totalTs, int curTs) {
            super.onDownloadItem(task, itemFileSize, totalTs, curTs);
        }

        @Override
        public void onDownloadSuccess(M3U8Task task) {
            super.onDownloadSuccess(task);

            // Code 1 carries both the source url and a local URL served by m3u8Server for the
            // saved playlist.
            String m3u8Path = M3U8Downloader.getInstance().getM3U8Path(task.getUrl());
            String cacheUrl = m3u8Server.createLocalHttpUrl(m3u8Path);

            JSONObject res = new JSONObject();
            res.put("code", 1);
            res.put("url", task.getUrl());
            res.put("text", "下载完成");
            res.put("cacheUrl", cacheUrl);
            mWXSDKInstance.fireGlobalEventCallback("m3u8Callback", res);

        }

        @Override
        public void onDownloadPending(M3U8Task task) {
            super.onDownloadPending(task);
        }

        @Override
        public void onDownloadPause(M3U8Task task) {
            super.onDownloadPause(task);
        }

        @Override
        public void onDownloadProgress(M3U8Task task) {
            super.onDownloadProgress(task);

            // The progress is multiplied by 100 and given two decimals, so 0.4567 becomes "45.67"
            // and 1 becomes "100.00".
            float progress = task.getProgress();
            DecimalFormat decimalFormat = new DecimalFormat("##0.00");//格式化设置
            String progressText = decimalFormat.format(progress * 100);//format 返回的是字符串
            JSONObject res = new JSONObject();
            res.put("code", 0);
            res.put("url", task.getUrl());
            res.put("progress", progressText);
            mWXSDKInstance.fireGlobalEventCallback("m3u8Callback", res);
        }

        @Override
        public void onDownloadPrepare(M3U8Task task) {
            super.onDownloadPrepare(task);
        }

        @Override
        public void onDownloadError(M3U8Task task, Throwable error) {
            super.onDownloadError(task, error);
            JSONObject res = new JSONObject();
            res.put("code", -1);
            res.put("url", task.getUrl());
            // Code -1 carries the throwable's toString as its text.
            res.put("text", error.toString());
            mWXSDKInstance.fireGlobalEventCallback("m3u8Callback", res);
        }
    };

    @JSMethod(uiThread = true)
    public void initConfig() {
        // Downloads are saved under the app cache directory in the ox_cache subfolder.
        String cacheDir = StorageUtils.getCacheDirectory(mWXSDKInstance.getContext()).getPath() + "/ox_cache";
        // 设置M3U8的下载配置
        M3U8DownloaderConfig.build(mWXSDKInstance.getContext())
                .setSaveDir(cacheDir)
                .setDebugMode(true);//是否开启调试模式

        // The local server must be running before getCacheUrl or onDownloadSuccess can hand out
        // usable URLs.
        m3u8Server.execute();

        // 设置M3U8下载监听
        M3U8Downloader.getInstance().setOnM3U8DownloadListener(onM3U8DownloadListener);
    }

    @JSMethod(uiThread = true)
    public void hlsStart(JSONObject param, JSCallback callback) {
        String videoUrl = param.getString("url");
        if(videoUrl != null && videoUrl.length() > 0) {
            // Code 0 means only that the download was requested; completion arrives later as an
            // m3u8Callback event with code 1.
            M3U8Downloader.getInstance().download(videoUrl);

            JSONObject res = new JSONObject();
            res.put("code", 0);
            res.put("text", "成功");
            callback.invoke(res);
        } else {
            JSONObject res = new JSONObject();
            res.put("code", -1);
            res.put("text", "失败");
            callback.invoke(res);
        }
    }

    @JSMethod(uiThread = true)
    public void hlsPause(JSONObject param, JSCallback callback) {
        String videoUrl = param.getString("url");
        if(videoUrl != null && videoUrl.length() > 0) {
            // Pausing is done by cancelling the task for this url.
            M3U8Downloader.getInstance().cancel(videoUrl);
            JSONObject res = new JSONObject();
            res.put("code", 0);
            res.put("text", "成功");
            callback.invoke(res);
        } else {
            JSONObject res = new JSONObject();
            res.put("code", -1);
            res.put("text", "失败");
            callback.invoke(res);
        }
    }

    @JSMethod(uiThread = true)
    public void delCacheUrl(JSONObject param, JSCallback jsCallback) {
        String videoUrl = param.getString("url");
        if(videoUrl != null && videoUrl.length() > 0) {
            // The callback is answered asynchronously by the delete listener; onError and onFail
            // both report -1.
            M3U8Downloader.getInstance().cancelAndDelete(videoUrl, new OnDeleteTaskListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess() {
                    JSONObject res = new JSONObject();
                    res.put("code", 0);
                    res.put("text", "成功");
                    jsCallback.invoke(res);
                }

                @Override
                public void onError(Throwable error) {
                    JSONObject res = new JSONObject();
                    res.put("code", -1);
                    res.put("text", "失败");
                    jsCallback.invoke(res);
                }

                @Override
                public void onFail() {
                    JSONObject res = new JSONObject();
                    res.put("code", -1);
                    res.put("text", "失败");
                    jsCallback.invoke(res);
                }
            });
        } else {
            JSONObject res = new JSONObject();
            res.put("code", -1);
            res.put("text", "失败");
            jsCallback.invoke(res);
        }
    }

    @JSMethod(uiThread = true)
    public void isFinish(JSONObject param, JSCallback callback) {
        String videoUrl = param.getString("url");
        if(videoUrl != null && videoUrl.length() > 0) {
            // Code 0 is returned only when checkM3U8IsExist finds the playlist for this url.
            boolean isFinish = M3U8Downloader.getInstance().checkM3U8IsExist(videoUrl);
            if(isFinish) {
                JSONObject res = new JSONObject();
                res.put("code", 0);
                res.put("text", "下载完成");
                callback.invoke(res);
            } else {
                JSONObject res = new JSONObject();
                res.put("code", -1);
                res.put("text", "下载未完成");
                callback.invoke(res);
            }
        } else {
            JSONObject res = new JSONObject();
            res.put("code", -1);
            res.put("text", "失败");
            callback.invoke(res);
        }
    }

    @JSMethod(uiThread = true)
    public void getCacheUrl(JSONObject param, JSCallback callback) {
        String videoUrl = param.getString("url");
        if(videoUrl != null && videoUrl.length() > 0) {
            // The URL is built without checking that the download finished; isFinish reports that
            // separately.
            String m3u8Path = M3U8Downloader.getInstance().getM3U8Path(videoUrl);
            String cacheUrl = m3u8Server.createLocalHttpUrl(m3u8Path);
            JSONObject res = new JSONObject();
            res.put("code", 0);
            res.put("cacheUrl", cacheUrl);
            callback.invoke(res);
        } else {
            JSONObject res = new JSONObject();
            res.put("code", -1);
            res.put("text", "失败");
            callback.invoke(res);
        }
    }

    @JSMethod(uiThread = true)
    public void stopAllTasks(JSCallback callback) {
        // The callback is invoked as soon as cancelAll returns.
        M3U8Downloader.getInstance().cancelAll();
        JSONObject res = new JSONObject();
        res.put("code", 0);
        res.put("text", "成功");
        callback.invoke(res);
    }

    /**
     * Deletes every downloaded HLS item; clearCache clears the player and proxy caches.
     */
    @JSMethod(uiThread = true)
    public void hlsClearCache(JSCallback callback) {
        // Success is reported as soon as deleteAll returns.
        M3U8Downloader.getInstance().deleteAll();
        JSONObject res = new JSONObject();
        res.put("code", 0);
        res.put("text", "成功");
        callback.invoke(res);
    }

    @JSMethod(uiThread = true)
    public void startServer(JSCallback callback) {
        // Only calls m3u8Server.decrypt(); the server itself is started by execute in initConfig.
        m3u8Server.decrypt();
        JSONObject res = new JSONObject();
        res.put("code", 0);
        res.put("text", "成功");
        callback.invoke(res);
    }

    @JSMethod(uiThread = true)
    public void pauseServer(JSCallback callback) {
        // Only calls m3u8Server.encrypt(); the server keeps running until destroy calls stop.
        m3u8Server.encrypt();
        JSONObject res = new JSONObject();
        res.put("code", 0);
        res.put("text", "成功");
        callback.invoke(res);
    }
}

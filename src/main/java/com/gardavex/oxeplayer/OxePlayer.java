/*
 * Hosts a video player as a Weex component and lets script drive it. The constructor reads the
 * isLive, coreType, callback and data attributes and gives AssetUtil a base URL.
 * initComponentHostView then builds either FixzPlayView or FixdPlayView, routes its click actions
 * to a global event and applies the initial data. Each @JSMethod forwards to fView only once that
 * view exists. Most callback methods answer code 0 with values, or code -1 when there is no view;
 * getInfo and position send nothing in that case. Activity pause and destroy also pause the view,
 * and destroy additionally stops DLNA and cleans the view.
 */
package com.gardavex.oxeplayer;

import android.Manifest;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.gardavex.oxeplayer.dlna.manager.DLNADeviceManager;
import com.gardavex.oxeplayer.oxe.bean.User;
import com.gardavex.oxeplayer.oxe.bean.VideoInfoModel;
import com.gardavex.oxeplayer.oxe.cache.PreloadManager;
import com.gardavex.oxeplayer.oxe.cache.ProxyVideoCacheManager;
import com.gardavex.oxeplayer.oxe.exo.ExoMediaSourceHelper;
import com.gardavex.oxeplayer.oxe.exo.player.VideoView;
import com.gardavex.oxeplayer.oxe.util.AssetUtil;
import com.gardavex.oxeplayer.oxe.util.ModuleUtil;
import com.gardavex.oxeplayer.oxe.util.PermissionUtils;
import com.gardavex.oxeplayer.oxe.util.UZUtility;
import com.gardavex.oxeplayer.oxe.view.FixdPlayView;
import com.gardavex.oxeplayer.oxe.view.FixzPlayView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class OxePlayer extends WXComponent {

	/**
	 * Request code that permissionRequest passes to PermissionUtils.checkPermissionFirst together
	 * with the two storage permissions.
	 */
	public static final int PERMISSION_CODE_SECOND = 19;

	/**
	 * Set only by initComponentHostView and null before it runs, which is why every script method
	 * checks it first.
	 */
	private VideoView fView;

	/**
	 * Defaults to true, so when the isLive attribute is absent, coreType is ignored and the view
	 * is always a FixzPlayView.
	 */
	private boolean isLive = true;
	/**
	 * Read only when isLive is false: 0, which is also the default, selects FixdPlayView, and any
	 * other number selects FixzPlayView.
	 */
	private int coreType;
	/**
	 * Parsed from the data attribute and applied once, in initComponentHostView; later data
	 * arrives through initVideoData instead.
	 */
	private JSONObject data = null;

	/**
	 * Name of the global event fired for view click actions; the callback attribute replaces the
	 * default.
	 */
	private String actionCallBack = "actionCallback";

	public OxePlayer(final WXSDKInstance instance, WXVContainer parent, final BasicComponentData basicComponentData) {
		super(instance, parent, basicComponentData);
		if (basicComponentData.getAttrs().containsKey("isLive")) {
			// Boolean.valueOf is true only for "true" in any letter case; any other text selects
			// the non-live branch.
			this.isLive = Boolean.valueOf((String) basicComponentData.getAttrs().get("isLive"));
		}
		if (basicComponentData.getAttrs().containsKey("coreType")) {
			// A value that is not an integer makes parseInt throw NumberFormatException out of the
			// constructor.
			this.coreType = Integer.parseInt((String) basicComponentData.getAttrs().get("coreType"));
		}
		if (basicComponentData.getAttrs().containsKey("callback")) {
			this.actionCallBack = (String) basicComponentData.getAttrs().get("callback");
		}
		if (basicComponentData.getAttrs().containsKey("data")) {
			this.data = JSONObject.parseObject((String) basicComponentData.getAttrs().get("data"));
		}

		// The first entry listed under the assets folder apps names the bundled app; if the
		// listing is empty or fails, app stays null.
		String app = null;
		AssetManager am = this.getContext().getAssets();
		try {
			String[] libFiles = am.list("apps");
			if (libFiles.length > 0) {
				app = libFiles[0];
			}
		} catch (IOException e) {
		}
		String baseUrl;
		if (app == null || app.length() == 0) {
			baseUrl = instance.getBundleUrl().split("www")[0] + "www";
		} else {
			baseUrl = "apps/" + app + "/www";
		}

		// Context and base URL are set on every construction, before any view exists.
		AssetUtil.getInstance().setContext(this.getContext());
		AssetUtil.getInstance().setBaseUrl(baseUrl);
	}

	@Override
	public void onActivityResume() {
		super.onActivityResume();
	}

	@Override
	public void onActivityPause() {
		super.onActivityPause();
		// Resume does not call start again, so playback stays paused until script calls start or
		// showPlay.
		if (fView != null) {
			fView.pause();
		}
	}

	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
		// The teardown order is the same as in remove(): stop device discovery, stop DLNA
		// playback, pause, then clean; here the child views are also removed.
		if (fView != null) {
			DLNADeviceManager.getInstance().stopDiscovery();
			fView.dlnaStop();
			fView.pause();
			fView.clean();
			fView.removeAllViews();
		}
	}

	@Override
	protected VideoView initComponentHostView(Context context) {
		// Live always uses FixzPlayView; non-live uses FixdPlayView for coreType 0 and
		// FixzPlayView otherwise.
		if (isLive) {
			fView = new FixzPlayView(context);
		} else {
			if (coreType == 0) {
				fView = new FixdPlayView(context);
			} else {
				fView = new FixzPlayView(context);
			}
		}
		fView.setOnActionListener(new VideoView.OnActionListener() {
			@Override
			public void onClick(org.json.JSONObject obj) {
				// Converts the org.json payload to fastjson by round-tripping it through its text;
				// if parsing fails, the event is dropped without notice.
				if (obj != null) {
					try {
						JSONObject result = JSONObject.parseObject(obj.toString());
						// The instance can be null once the component is detached, so no event is
						// fired then.
						if (getInstance() != null) {
							getInstance().fireGlobalEventCallback(actionCallBack, result);
						}
					} catch (JSONException e) {
					}
				}
			}
		});
		if (data != null) {
			// fastjson's JSONObject is a Map, so this uses org.json's Map constructor; openCache
			// and radius are read the same way as in initVideoData, with radius converted from dp
			// to pixels.
			org.json.JSONObject vdata = new org.json.JSONObject(data);
			boolean openCache = vdata.optBoolean("openCache", false);
			int radius = vdata.optInt("radius", 0);
			int radiusPx = UZUtility.dipToPix(getContext(), radius);
			fView.setData(vdata, isLive, openCache, radiusPx);
		}
		return fView;
	}

	@JSMethod
	public void permissionRequest() {
		PermissionUtils.checkPermissionFirst(getInstance().getUIContext(), PERMISSION_CODE_SECOND, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE });
	}

	@JSMethod
	public void addCacheDatas(JSONArray arr) {
		// A null array does nothing. Each entry whose url starts with "http" is queued with its
		// position in this array, so skipped entries leave gaps in the numbering, and a failing
		// entry is skipped alone.
		if (arr != null) {
			for (int i = 0; i < arr.size(); i++) {
				try {
					JSONObject obj = arr.getJSONObject(i);
					String url = obj.getString("url");
					if (url != null && url.startsWith("http")) {
						PreloadManager.getInstance(getContext()).addPreloadTask(url, i);
					}
				} catch (JSONException e) {
				}
			}
		}
	}

	@JSMethod
	public void initVideoData(JSONObject obj) {
		// Defaults are openCache false and radius 0; the view's isLive flag cannot change after
		// construction.
		if (fView != null) {
			org.json.JSONObject msg = new org.json.JSONObject(obj);
			boolean openCache = msg.optBoolean("openCache", false);
			int radius = msg.optInt("radius", 0);
			int radiusPx = UZUtility.dipToPix(getContext(), radius);
			fView.setData(msg, isLive, openCache, radiusPx);
		}
	}

	@JSMethod
	public void addComponent(JSONObject obj) {
		if (fView != null) {
			org.json.JSONObject msg = new org.json.JSONObject(obj);
			fView.addComponent(msg);
		}
	}

	@JSMethod
	public void updateComponent(JSONObject obj) {
		// Behaves exactly like addComponent: both pass the object to fView.addComponent.
		if (fView != null) {
			org.json.JSONObject msg = new org.json.JSONObject(obj);
			fView.addComponent(msg);
		}
	}

	@JSMethod
	public void updateDataAtIndex(JSONObject obj) {
		if (fView != null) {
			org.json.JSONObject msg = new org.json.JSONObject(obj);
			// A missing index defaults to 0, so the first item is replaced.
			int index = msg.optInt("index", 0);
			org.json.JSONObject item = msg.optJSONObject("data");
			// A missing or non-object data field leaves the list unchanged.
			if (item == null) {
				return;
			}
			String vid = item.optString("vid", "");
			String uid = item.optString("uid", "");
			String title = item.optString("title", "");
			String thumb = item.optString("thumb", "");
			String url = item.optString("url", "");
			int screenScale = item.optInt("screenScale", 0);
			// The model's type comes from the item's own "index" key, not from the outer index
			// above, and is empty when that key is missing.
			String type = item.optString("index", "");
			VideoInfoModel model = new VideoInfoModel(title, thumb, url, false, screenScale, type, vid, uid);
			fView.updateData(index, model);
		}
	}

	@JSMethod
	public void updateAll(JSONObject obj) {
		if (fView != null) {
			org.json.JSONObject msg = new org.json.JSONObject(obj);
			org.json.JSONArray arr = msg.optJSONArray("data");
			// The whole list is rebuilt from the data array by ModuleUtil.getfixdList and handed
			// to the view in one call.
			List<VideoInfoModel> videos = ModuleUtil.getfixdList(arr, false);
			fView.updateAll(videos);
		}
	}

	@JSMethod
	public void showVipView() {
		if (fView != null) {
			fView.addVipView();
		}
	}

	@JSMethod
	public void hideVipView() {
		if (fView != null) {
			try {
				// A JSONException raised while removing the VIP view is swallowed.
				fView.removeVipView();
			} catch (JSONException e) {
			}
		}
	}

	@JSMethod
	public void clearCache() {
		// Both the Exo media source cache and the proxy cache are cleared, whichever core the view
		// uses.
		ExoMediaSourceHelper.getInstance(getContext()).clearCache();
		ProxyVideoCacheManager.clearAllCache(getContext());
	}

	@JSMethod
	public void next() {
		if (fView != null) {
			fView.next();
		}
	}

	@JSMethod
	public void prev() {
		if (fView != null) {
			fView.prev();
		}
	}

	@JSMethod
	public void playIndex(int index) {
		if (fView != null) {
			fView.playIndex(index);
		}
	}

	@JSMethod
	public void seekTo(long time) {
		if (fView != null) {
			fView.seekTo(time);
		}
	}

	@JSMethod
	public void setMuted(boolean bMute) {
		if (fView != null) {
			fView.setMute(bMute);
		}
	}

	@JSMethod
	public void setSpeed(long speed) {
		if (fView != null) {
			fView.setSpeed(speed);
		}
	}

	@JSMethod
	public void exitFullScreen() {
		if (fView != null) {
			fView.exitFullScreen();
		}
	}

	@JSMethod
	public void openDanmaku() {
		if (fView != null) {
			fView.openDanmaku();
		}
	}

	@JSMethod
	public void closeDanmaku() {
		if (fView != null) {
			fView.closeDanmaku();
		}
	}

	@JSMethod
	public void addDanmaku(JSONObject obj) {
		if (fView != null) {
			// Expects the fields isSelf and text on the object.
			boolean isSelf = obj.getBoolean("isSelf");
			String content = obj.getString("text");
			fView.addDanmaku(content, isSelf);
		}
	}

	@JSMethod
	public void addDanmakus(JSONArray danmakus) {
		if (fView != null) {
			org.json.JSONArray arr = new org.json.JSONArray(danmakus);
			fView.addDanmakus(arr);
		}
	}

	@JSMethod
	public void enterFullScreen() {
		if (fView != null) {
			fView.enterFullScreen();
		}
	}

	@JSMethod
	public void setVolume(long volume) {
		if (fView != null) {
			// The long is widened to float and used for both the left and right channels, e.g. 1
			// becomes 1.0f.
			float value = volume;
			fView.setVolume(value, value);
		}
	}

	@JSMethod
	public void getSpeed(JSCallback callback) {
		if (fView != null) {
			float speed = fView.getSpeed();
			JSONObject obj = new JSONObject();
			obj.put("code", 0);
			obj.put("speed", speed);
			callback.invoke(obj);
		} else {
			JSONObject obj = new JSONObject();
			obj.put("code", -1);
			callback.invoke(obj);
		}
	}

	@JSMethod
	public void screenShot(JSCallback callback) {
		if (fView != null) {
			try {
				// The screenshot bitmap is base64-encoded by ModuleUtil; an IOException during
				// encoding answers code -1.
				Bitmap bitmap = fView.doScreenShot();
				String base64 = ModuleUtil.base64String(bitmap);
				JSONObject obj = new JSONObject();
				obj.put("code", 0);
				obj.put("base64", base64);
				callback.invoke(obj);
			} catch (IOException e) {
				JSONObject obj = new JSONObject();
				obj.put("code", -1);
				callback.invoke(obj);
			}
		} else {
			JSONObject obj = new JSONObject();
			obj.put("code", -1);
			callback.invoke(obj);
		}
	}

	@JSMethod
	public void isFull(JSCallback callback) {
		if (fView != null) {
			JSONObject obj = new JSONObject();
			obj.put("code", 0);
			obj.put("isFull", fView.isFullScreen());
			callback.invoke(obj);
		} else {
			JSONObject obj = new JSONObject();
			obj.put("code", -1);
			callback.invoke(obj);
		}
	}

	@JSMethod
	public void start() {
		if (fView != null) {
			fView.start();
		}
	}

	@JSMethod
	public void pause() {
		if (fView != null) {
			fView.pause();
		}
	}

	@JSMethod
	public void replay() {
		if (fView != null) {
			fView.replay(true);
		}
	}

	@JSMethod
	public void showPlay() {
		if (fView != null) {
			// Playback starts before the view becomes visible; hidePlay reverses this, pausing
			// first and then using GONE so the view takes no layout space.
			fView.start();
			fView.setVisibility(View.VISIBLE);
		}
	}

	@JSMethod
	public void hidePlay() {
		if (fView != null) {
			fView.pause();
			fView.setVisibility(View.GONE);
		}
	}

	@JSMethod
	public void adSkip() {
		if (fView != null) {
			fView.skip();
		}
	}

	@JSMethod
	public void duration(JSCallback callback) {
		if (fView != null) {
			JSONObject obj = new JSONObject();
			obj.put("code", 0);
			obj.put("duration", fView.getDuration());
			callback.invoke(obj);
		} else {
			JSONObject obj = new JSONObject();
			obj.put("code", -1);
			callback.invoke(obj);
		}
	}

	@JSMethod
	public void remove() {
		if (fView != null) {
			// Uses the same teardown as onActivityDestroy, but hides the view instead of removing
			// its children.
			DLNADeviceManager.getInstance().stopDiscovery();
			fView.dlnaStop();
			fView.pause();
			fView.clean();
			fView.setVisibility(View.GONE);
		}
	}

	@JSMethod
	public void showDlnaControlView() {
		if (fView != null) {
			fView.showDlnaControlView();
		}
	}

	@JSMethod
	public void setOptionValue(JSONObject obj) {
		if (fView != null) {
			org.json.JSONObject msg = new org.json.JSONObject(obj);
			// Native options only apply to FixzPlayView; on FixdPlayView the call does nothing.
			if (fView instanceof FixzPlayView) {
				// value defaults to "0" and key to an empty string.
				String strValue = msg.optString("value", "0");
				String key = msg.optString("key", "");
				// category defaults to 0, which matches no IjkMediaPlayer option category, so
				// nothing is set; any other unknown category is ignored the same way.
				int type = msg.optInt("category", 0);
				FixzPlayView pView = (FixzPlayView) fView;
				// FORMAT = 1, CODEC = 2, SWS = 3, PLAYER = 4;
				if (type == IjkMediaPlayer.OPT_CATEGORY_FORMAT) {// FORMAT = 1;
					pView.addFormatOption(key, strValue);
				} else if (type == IjkMediaPlayer.OPT_CATEGORY_CODEC) {// CODEC = 2;
					pView.addCodecOption(key, strValue);
				} else if (type == IjkMediaPlayer.OPT_CATEGORY_SWS) {// SWS = 3；
					pView.addSwsOption(key, strValue);
				} else if (type == IjkMediaPlayer.OPT_CATEGORY_PLAYER) {// PLAYER = 4;
					pView.addPlayerOption(key, strValue);
				}
			}
		}
	}

	@JSMethod
	public void setOptionIntValue(JSONObject obj) {
		if (fView != null) {
			org.json.JSONObject msg = new org.json.JSONObject(obj);
			if (fView instanceof FixzPlayView) {
				// Same category routing as setOptionValue, but the value is read as a long
				// (default 0) and passed to the long overloads.
				long longValue = msg.optLong("value", 0);
				String key = msg.optString("key", "");
				int type = msg.optInt("category", 0);
				FixzPlayView pView = (FixzPlayView) fView;
				// FORMAT = 1, CODEC = 2, SWS = 3, PLAYER = 4;
				if (type == IjkMediaPlayer.OPT_CATEGORY_FORMAT) {// FORMAT = 1;
					pView.addFormatOption(key, longValue);
				} else if (type == IjkMediaPlayer.OPT_CATEGORY_CODEC) {// CODEC = 2;
					pView.addCodecOption(key, longValue);
				} else if (type == IjkMediaPlayer.OPT_CATEGORY_SWS) {// SWS = 3；
					pView.addSwsOption(key, longValue);
				} else if (type == IjkMediaPlayer.OPT_CATEGORY_PLAYER) {// PLAYER = 4;
					pView.addPlayerOption(key, longValue);
				}
			}
		}
	}

	@JSMethod
	public void setScreenScaleType(int type) {
		if (fView != null) {
			// Script types 1, 2 and 3 map to view scale types 0, 5 and 3; any other value leaves
			// the scale unchanged.
			if (type == 1) {
				fView.setScreenScaleType(0);
			} else if (type == 2) {
				fView.setScreenScaleType(5);
			} else if (type == 3) {
				fView.setScreenScaleType(3);
			}
		}
	}

	@JSMethod
	public void showUserLabel() {
		if (fView != null) {
			fView.showUserLabel();
		}
	}

	@JSMethod
	public void hideUserLabel() {
		if (fView != null) {
			fView.hideUserLabel();
		}
	}

	@JSMethod
	public void addUser(JSONObject obj) {
		if (fView != null) {
			org.json.JSONObject msg = new org.json.JSONObject(obj);
			// Missing userId, userName or userAvatar fields become empty strings.
			User user = new User();
			user.setUserId(msg.optString("userId", ""));
			user.setName(msg.optString("userName", ""));
			user.setAvatar(msg.optString("userAvatar", ""));
			fView.addUser(user);
		}
	}

	@JSMethod
	public void updateUsers(JSONObject obj) {
		if (fView != null) {
			org.json.JSONObject msg = new org.json.JSONObject(obj);
			org.json.JSONArray arr = msg.optJSONArray("users");
			// A missing or empty users array does not call updateUsers, so the view keeps its
			// current list.
			if (arr != null && arr.length() > 0) {
				List<User> list = new ArrayList<User>();
				for (int i = 0; i < arr.length(); i++) {
					org.json.JSONObject item = arr.optJSONObject(i);
					User user = new User();
					user.setUserId(item.optString("userId", ""));
					user.setName(item.optString("userName", ""));
					user.setAvatar(item.optString("userAvatar", ""));
					list.add(user);
				}
				fView.updateUsers(list);
			}
		}
	}

	@JSMethod
	public void updateMine(JSONObject obj) {
		if (fView != null) {
			org.json.JSONObject msg = new org.json.JSONObject(obj);
			String avatar = msg.optString("avatar", "");
			String name = msg.optString("name", "");
			fView.updateMine(avatar, name);
		}
	}

	@JSMethod
	public void showTime() {
		if (fView != null) {
			fView.showTime();
		}
	}

	@JSMethod
	public void updateTime(JSONObject obj) {
		if (fView != null) {
			org.json.JSONObject msg = new org.json.JSONObject(obj);
			// Missing time or kll fields are passed on as empty strings.
			String time = msg.optString("time", "");
			String kll = msg.optString("kll", "");
			fView.updateTime(time, kll);
		}
	}

	@JSMethod
	public void clearDanmakus() {
		if (fView != null) {
			fView.clearDanmaku();
		}
	}

	@JSMethod
	public void getInfo(JSCallback callback) {
		// With no view, the callback is never invoked, unlike duration or isFull, which answer
		// code -1.
		if (fView != null) {
			long duration = fView.getDuration();
			long position = fView.getCurrentPosition();
			// The current item is copied into fastjson by parsing its text form, so it can be
			// nested in the reply.
			JSONObject item = JSONObject.parseObject(fView.getCurrentItem().toString());
			try {
				JSONObject object = new JSONObject();
				object.put("code", 0);
				object.put("duration", duration);
				object.put("position", position);
				object.put("item", item);
				callback.invoke(object);
			} catch (JSONException e) {
			}
		}
	}

	@JSMethod
	public void position(JSCallback callback) {
		if (fView != null) {
			// Like getInfo, this sends no reply when the view is missing.
			long position = fView.getCurrentPosition();
			try {
				JSONObject object = new JSONObject();
				object.put("code", 0);
				object.put("position", position);
				callback.invoke(object);
			} catch (JSONException e) {
			}
		}
	}

}

/*
 * Plays a playlist built from a JSON configuration on top of IjkVideoView, with an optional
 * pre-roll video ad before each item. setData stores the options and calls fixPlay, which builds
 * mBeans, wires the controller and bottom-bar listeners, and passes the chosen item to playStart.
 * playStart either runs the ad layer first or goes straight to start, which adds the title,
 * image-ad and danmaku layers, sets the URL and may begin playback. next, prev, playIndex and
 * replay move through mBeans using mCurPos, which holds the playing index plus one. User actions
 * reach the inherited listener as JSON objects tagged with a numeric "code", and setData must run
 * before any navigation call.
 */
package com.gardavex.oxeplayer.oxe.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Toast;

import com.gardavex.oxeplayer.oxe.bean.User;
import com.gardavex.oxeplayer.oxe.bean.VideoInfoModel;
import com.gardavex.oxeplayer.oxe.cache.PreloadManager;
import com.gardavex.oxeplayer.oxe.ijk.IjkVideoView;
import com.gardavex.oxeplayer.oxe.util.AssetUtil;
import com.gardavex.oxeplayer.oxe.util.ModuleUtil;
import com.gardavex.oxeplayer.oxe.view.component.AdImageView;
import com.gardavex.oxeplayer.oxe.view.component.AdVideoView;
import com.gardavex.oxeplayer.oxe.view.component.BottomView;
import com.gardavex.oxeplayer.oxe.view.component.MDanmakuView;
import com.gardavex.oxeplayer.oxe.view.component.TitleView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * bottomView, mController and danmakuView are created once with the view and reused for every
 * item, while titleView and adControlView are rebuilt each time an item or ad starts.
 */
public class FixzPlayView extends IjkVideoView {

    private TitleView titleView;
    private BottomView bottomView = new BottomView(getContext());
    private List<VideoInfoModel> mBeans;
    /**
     * Shared by every item; each switch calls removeAllControlComponent on it so that start() can
     * add a new set of layers.
     */
    private StandardVideoController mController = new StandardVideoController(getContext());
    private AdVideoView adControlView;
    /**
     * Holds the "styles" array from the configuration, passed unchanged to the bottom bar; it is
     * null when the key is absent.
     */
    private JSONArray mStyles;
    /**
     * The bottom bar and the full-screen toggles always receive the negation of this flag, never
     * the flag itself.
     */
    private boolean forceDeviceOrientation;
    private MDanmakuView danmakuView = new MDanmakuView(getContext());
    /**
     * One past the index of the current item: while item 2 plays this is 3, and next() reads
     * mBeans.get(3) for the following item.
     */
    private int mCurPos;
    /**
     * Set only by start(), so during a pre-roll ad it still names the previous item, or is null on
     * first load; progress and bottom-bar events report this bean.
     */
    private VideoInfoModel mPlayingBean;
    /**
     * Corner radius used by dispatchDraw; the default 0 clips to a plain rectangle.
     */
    private int radius = 0;
    private Context mContext;
    private boolean openCache;
    private boolean selectAutoPlay;
    /**
     * Read again by playStart and start for each item, so options such as "autoPlay", "vad" and
     * "ad" apply to every switch, not only to the first load.
     */
    private JSONObject uzContext;

    public FixzPlayView(Context context) {
        super(context);
    }

    public FixzPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixzPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Clips every child to a rounded rectangle the size of the measured view before children draw;
     * a new Path is built each frame, so a radius change shows on the next redraw.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        Path path = new Path();
        RectF rectf = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
        path.addRoundRect(rectf, radius, radius, Path.Direction.CW);
        // From Android P the single-argument clipPath is used, because canvas clip operations that
        // expand the clip, such as REPLACE, are not supported there; older releases keep the
        // REPLACE form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            canvas.clipPath(path);
        } else {
            canvas.clipPath(path, Region.Op.REPLACE);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * uzContext must not be null, since its options are read at once. The radius and cache flag
     * are stored before fixPlay so the first item already uses them.
     */
    public void setData(JSONObject uzContext, boolean isLive, boolean openCache, int radius) {
        setEnableAccurateSeek(true);
        this.radius = radius;
        this.openCache = openCache;
        this.uzContext = uzContext;
        // The ad layers are built with this context, so it must be set before fixPlay reaches
        // playStart.
        mContext = this.getContext();
        mStyles = uzContext.optJSONArray("styles");
        fixPlay(isLive);
    }

    public void fixPlay(boolean isLive) {
        // Every option has a default: most flags default to true, "loop" to false and "scaleMode"
        // to 0.
        forceDeviceOrientation = uzContext.optBoolean("forceDeviceOrientation", true);
        boolean showBottomProcess = uzContext.optBoolean("showBottomProcess", true);
        boolean showSelect = uzContext.optBoolean("showSelect", true);
        boolean showSpeed = uzContext.optBoolean("showSpeed", true);
        boolean loop = uzContext.optBoolean("loop", false);
        int scaleMode = uzContext.optInt("scaleMode", 0);
        // The scale mode goes to the AssetUtil singleton, not to this view, so other code reading
        // that instance sees the same value.
        AssetUtil.getInstance().setScaleMode(scaleMode);
        selectAutoPlay = uzContext.optBoolean("selectAutoPlay", true);
        setLooping(loop);
        // The list is built from "data" and depends on isLive. Every later index into mBeans
        // assumes this list has at least one entry.
        mBeans = ModuleUtil.getfixdList(uzContext.optJSONArray("data"), isLive);
        setVideoController(mController);
        // "index" defaults to 0 and is not clamped, so it must lie within the list or mBeans.get
        // throws IndexOutOfBoundsException.
        mCurPos = uzContext.optInt("index", 0);
        VideoInfoModel bean = mBeans.get(mCurPos);

        bottomView.mIsShowBottomProgress = showBottomProcess;
        bottomView.setData(mBeans, mCurPos);
        bottomView.setStyles(mStyles);
        bottomView.showSelect(showSelect);
        bottomView.showSpeed(showSpeed);
        // Receives the negated flag, matching the value enterFullScreen and exitFullScreen later
        // pass to toggleFullScreen.
        bottomView.setForceDeviceOrientation(!forceDeviceOrientation);
        // Progress and bottom-bar actions name the item start() last set up.
        //播放进度改变监听器
        mController.setOnProcessListener(new StandardVideoController.OnProcessListener() {
            @Override
            public void onProcessChanged(int position) {
                // Reads mPlayingBean at the moment of the event rather than the bean captured
                // above, so after next() or prev() progress reports name the new item.
                VideoInfoModel bean = mPlayingBean;
                try {
                    JSONObject json = new JSONObject();
                    json.put("vid", bean.getVid());
                    json.put("uid", bean.getUid());
                    json.put("url", bean.getUrl());
                    json.put("position", position);
                    json.put("code", 1);
                    if (listener != null) {
                        listener.onClick(json);
                    }
                } catch (JSONException e) {

                }
            }
        });
        // Fires when an item is picked in the bottom bar's list; index is zero-based.
        bottomView.setOnRateSwitchListener(new BottomView.OnRateSwitchListener() {
            @Override
            public void onRateChange(VideoInfoModel bean, int index) {
                // Keeps the plus-one rule: picking index 0 sets mCurPos to 1, so a later next()
                // plays index 1.
                mCurPos = index + 1;
                try {
                    JSONObject json = new JSONObject();
                    json.put("vid", bean.getVid());
                    json.put("uid", bean.getUid());
                    json.put("url", bean.getUrl());
                    json.put("index", index);
                    json.put("code", 11);
                    if (listener != null) {
                        listener.onClick(json);
                    }
                } catch (JSONException e) {

                }
                // With selectAutoPlay off only the code-11 event is sent; mCurPos has still moved
                // while the old item keeps playing. When on, start is called directly, so no
                // pre-roll ad shows for a picked item.
                if (selectAutoPlay) {
                    release();
                    mController.removeAllControlComponent();
                    start(bean);
                }
            }
        });

        bottomView.setOnActionListener(new BottomView.OnActionListener() {
            @Override
            public void onClick(JSONObject json) {
                // The bottom bar supplies the JSON, including its own code; only the playing
                // item's vid and uid are added here.
                VideoInfoModel bean = mPlayingBean;
                try {
                    json.put("vid", bean.getVid());
                    json.put("uid", bean.getUid());
                    if (listener != null) {
                        listener.onClick(json);
                    }
                } catch (JSONException e) {

                }
            }
        });
        // Restores the plus-one rule after reading the item: "index" 0 leaves mCurPos at 1.
        mCurPos += 1;
        playStart(bean);
    }

    /**
     * Starts the item directly unless "vad" is a non-empty object with "isShow" true and a
     * non-empty "url"; only then is an AdVideoView shown first, and start(bean) runs once the ad
     * ends or is skipped.
     */
    private void playStart(VideoInfoModel bean) {
        JSONObject adVideo = uzContext.optJSONObject("vad");
        if (adVideo != null && adVideo.length() > 0) {
            boolean isShow = adVideo.optBoolean("isShow", false);
            boolean isShowSkip = adVideo.optBoolean("isShowSkip", true);
            String type = adVideo.optString("type", "video");
            // A missing "duration" defaults to 10 and "type" to "video"; both go to
            // AdVideoView.play unchanged.
            int duration = adVideo.optInt("duration", 10);
            if (isShow) {
                // A previous ad layer is released before a new one is made, so only one ad view is
                // held at a time.
                if (adControlView != null) {
                    adControlView.release();
                    adControlView = null;
                }
                String url = adVideo.optString("url", "");
                if (url != null && url.length() > 0) {
                    adControlView = new AdVideoView(mContext);//创建广告层对象
                    boolean showBack = uzContext.optBoolean("showBack", true);
                    if (showBack) {
                        adControlView.showBack();
                    }
                    // The callbacks capture bean and adVideo from this call, so ad events name the
                    // item the ad is playing in front of, not mPlayingBean.
                    adControlView.setListener(new AdVideoView.AdVideoListener() {
                        @Override
                        public void onAdClick() {
                            try {
                                JSONObject json = new JSONObject();
                                // "ad1" carries the whole "vad" configuration object back to the
                                // listener.
                                json.put("ad1", adVideo);
                                json.put("vid", bean.getVid());
                                json.put("uid", bean.getUid());
                                json.put("text", "vad点击返回");
                                json.put("code", 2);
                                if (listener != null) {
                                    listener.onClick(json);
                                }
                            } catch (JSONException e) {

                            }
                        }

                        @Override
                        public void onSkipAd() {
                            try {
                                JSONObject json = new JSONObject();
                                json.put("ad1", adVideo);
                                json.put("vid", bean.getVid());
                                json.put("uid", bean.getUid());
                                json.put("text", "Skip点击返回");
                                json.put("code", 14);
                                if (listener != null) {
                                    listener.onClick(json);
                                }
                            } catch (JSONException e) {

                            }
                            // Only the reference is dropped here; release and
                            // removeAllControlComponent then clear the player and detach the ad
                            // layer before start(bean) plays the item.
                            adControlView = null;
                            release();
                            mController.removeAllControlComponent();
                            start(bean);
                        }

                        @Override
                        public void onComplete() {
                            // Unlike the two skip paths, completion also calls release on the ad
                            // view before dropping it.
                            adControlView.release();
                            adControlView = null;
                            release();
                            mController.removeAllControlComponent();
                            start(bean);
                        }

                        @Override
                        public void onBack() {
                            try {
                                JSONObject json = new JSONObject();
                                json.put("text", "返回按钮点击");
                                json.put("code", 0);
                                if (listener != null) {
                                    listener.onClick(json);
                                }
                            } catch (JSONException e) {

                            }
                        }

                        @Override
                        public void detail() {
                            try {
                                JSONObject json = new JSONObject();
                                json.put("text", "广告详情按钮点击");
                                json.put("code", 12);
                                if (listener != null) {
                                    listener.onClick(json);
                                }
                            } catch (JSONException e) {

                            }
                        }

                        @Override
                        public void onSkip() {
                            // Same switch to the item as onSkipAd, without sending an event.
                            adControlView = null;
                            release();
                            mController.removeAllControlComponent();
                            start(bean);
                        }

                        @Override
                        public void onTimeClick() {
                            try {
                                JSONObject json = new JSONObject();
                                json.put("ad1", adVideo);
                                json.put("vid", bean.getVid());
                                json.put("uid", bean.getUid());
                                json.put("text", "Skip点击返回");
                                json.put("code", 15);
                                if (listener != null) {
                                    listener.onClick(json);
                                }
                            } catch (JSONException e) {

                            }
                        }
                    });
                    // Only the ad layer is in the controller at this point; the item's title,
                    // bottom and danmaku layers are added later by start().
                    mController.addControlComponent(adControlView);//广告层添加到控制层里面
                    adControlView.play(url, isShowSkip, type, duration);//广告播放的url
                } else {
                    start(bean);
                }
            } else {
                start(bean);
            }
        } else {
            start(bean);
        }
    }

    /**
     * With several items it plays mBeans.get(mCurPos), the one after the current item: with 3
     * items and index 1 playing (mCurPos 2), index 2 plays and mCurPos becomes 3, and a further
     * call shows a toast. With one item it restarts item 0 and leaves mCurPos as is. Both paths go
     * through playStart, so the pre-roll ad shows again.
     */
    public void next() {
        if (mBeans.size() > 1) {
            if (mCurPos <= mBeans.size() - 1) {
                VideoInfoModel bean = mBeans.get(mCurPos);
                // Under the plus-one rule the old mCurPos is the new item's zero-based index,
                // which is what the bottom bar expects.
                bottomView.setData(mBeans, mCurPos);
                mCurPos += 1;
                release();
                mController.removeAllControlComponent();
                playStart(bean);
            } else {
                Toast.makeText(this.getContext(), "没有下一集了!", Toast.LENGTH_LONG).show();
            }
        } else {
            VideoInfoModel bean = mBeans.get(0);
            bottomView.setData(mBeans, 0);
            release();
            mController.removeAllControlComponent();
            playStart(bean);
        }
    }

    /**
     * Calls start directly rather than playStart, so stepping back never shows the pre-roll ad.
     * Example: mCurPos 3 (index 2 playing) plays index 1 and sets mCurPos to 2; at mCurPos 1 a
     * toast is shown instead.
     */
    public void prev() {
        if (mBeans.size() > 1) {
            // mCurPos is the current index + 1, so the previous item is at mCurPos - 2
            if (mCurPos <= mBeans.size() && mCurPos >= 2) {
                VideoInfoModel bean = mBeans.get(mCurPos - 2);
                bottomView.setData(mBeans, mCurPos - 2);
                mCurPos -= 1;
                release();
                mController.removeAllControlComponent();
                start(bean);
            } else {
                Toast.makeText(this.getContext(), "没有上一集了!", Toast.LENGTH_LONG).show();
            }
        } else {
            VideoInfoModel bean = mBeans.get(0);
            bottomView.setData(mBeans, 0);
            release();
            mController.removeAllControlComponent();
            start(bean);
        }
    }

    /**
     * Out-of-range indexes are ignored with no toast; with a single item the index is ignored and
     * item 0 is replayed through playStart, ad included.
     */
    public void playIndex(int index) {
        if (mBeans.size() > 1) {
            if (mCurPos <= mBeans.size() && index >= 0 && index < mBeans.size()) {
                VideoInfoModel bean = mBeans.get(index);
                bottomView.setData(mBeans, index);
                // Keeps the plus-one rule: playIndex(4) leaves mCurPos at 5.
                mCurPos = index + 1;
                release();
                mController.removeAllControlComponent();
                playStart(bean);
            }
        } else {
            VideoInfoModel bean = mBeans.get(0);
            bottomView.setData(mBeans, 0);
            release();
            mController.removeAllControlComponent();
            playStart(bean);
        }
    }

    /**
     * Sets mPlayingBean first so every callback registered from here reports this item. The image
     * ad layer, when enabled, is added before the title, bottom and danmaku layers.
     */
    private void start(VideoInfoModel bean) {
        mPlayingBean = bean;
        boolean autoPlay = uzContext.optBoolean("autoPlay", true);
        boolean showShot = uzContext.optBoolean("showShot", true);
        JSONObject adImage = uzContext.optJSONObject("ad");
        if (adImage != null && adImage.length() > 0) {
            boolean isShow = adImage.optBoolean("isShow", false);
            // The whole "ad" object goes to AdImageView and is echoed back in the code-3 click
            // event.
            if (isShow) {
                //创建广告层对象
                AdImageView adImageView = new AdImageView(mContext);
                adImageView.setAdImage(adImage);
                adImageView.setListener(new AdImageView.AdImageListener() {

                    @Override
                    public void onAdClick() {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("text", " 点击返回");
                            json.put("vid", bean.getVid());
                            json.put("uid", bean.getUid());
                            json.put("ad", adImage);
                            json.put("code", 3);
                            if (listener != null) {
                                listener.onClick(json);
                            }
                        } catch (JSONException e) {

                        }
                    }
                });
                //广告层添加到控制层里面
                mController.addControlComponent(adImageView);
            }
        }

        String title = bean.getTitle();
        boolean live = bean.isLive();
        String url = bean.getUrl();
        // A new TitleView replaces the previous one each time, so methods forwarding to titleView
        // affect only the current item's bar.
        titleView = new TitleView(this.getContext());
        titleView.setTitle(title);
        // Shows the inherited loop state and scale type so the new bar matches the player rather
        // than a default.
        titleView.setLoopState(mIsLooping);
        titleView.setScreenType(mCurrentScreenScaleType);
        titleView.setLoopListener(new TitleView.LoopListener() {
            @Override
            public void onClick(boolean isLoop) {
                setLooping(isLoop);
            }
        });
        titleView.setDunListener(new TitleView.DanmakuListener() {
            @Override
            public void onClick(boolean open) {
                // The danmaku layer and the bottom bar's danmaku panel are shown or hidden
                // together, then a code-5 event reports the new state.
                if (open) {
                    danmakuView.show();
                    bottomView.showPan();
                } else {
                    danmakuView.hide();
                    bottomView.hidePan();
                }
                try {
                    JSONObject json = new JSONObject();
                    json.put("text", "弹幕开启状态");
                    json.put("vid", bean.getVid());
                    json.put("uid", bean.getUid());
                    json.put("isOpen", open);
                    json.put("code", 5);
                    if (listener != null) {
                        listener.onClick(json);
                    }
                } catch (JSONException e) {

                }
            }
        });
        mController.showShot(showShot);
        mController.addControlComponent(danmakuView);
        mController.addDefaultControlComponent(titleView, live, bottomView, uzContext, bean, listener);
        // With "hideControl" set, every layer just added is removed again, including the image ad
        // and danmaku layers, but the URL is still set and may start.
        boolean hideControl = uzContext.optBoolean("hideControl", false);
        if (hideControl) {
            mController.removeAllControlComponent();
        }
        // With caching on, the item's URL is swapped for the one PreloadManager returns before it
        // reaches the player.
        if (openCache) {
            PreloadManager preloadManager = PreloadManager.getInstance(this.getContext());
            url = preloadManager.getPlayUrl(url);
        }
        // Headers from the bean go with the URL when present; otherwise the plain setter is used.
        if (bean.getHeaders() != null) {
            setUrl(url, bean.getHeaders());
        } else {
            setUrl(url);
        }
        // With "autoPlay" false the URL is set but playback waits for an outside start(), and no
        // code-20 event is sent.
        if (autoPlay) {
            // Calls this class's own start(), which also resumes adControlView when one is still
            // held.
            start();
            try {
                JSONObject json = new JSONObject();
                json.put("text", "开始播放");
                json.put("vid", bean.getVid());
                json.put("uid", bean.getUid());
                json.put("code", 20);
                if (listener != null) {
                    listener.onClick(json);
                }
            } catch (JSONException e) {

            }
        }
    }

    /**
     * The danmaku toggles go through TitleView's click handler, so the same show or hide and
     * code-5 event fire as for a tap. Before start() has run (a pre-roll ad playing) they do
     * nothing.
     */
    public void openDanmaku() {
        if (titleView != null) {
            titleView.dunmakuClick(true);
        }
    }

    public void closeDanmaku() {
        if (titleView != null) {
            titleView.dunmakuClick(false);
        }
    }

    /**
     * 添加一条弹幕
     *
     * @param danmu  弹幕内容
     * @param isSelf 是否是自己发送的弹幕
     */
    public void addDanmaku(String danmu, boolean isSelf) {
        // danmakuView exists from construction, so danmaku can be added before setData or while an
        // ad plays.
        if (danmakuView != null) {
            danmakuView.addDanmaku(danmu, isSelf);
        }
    }

    /**
     * 添加多个弹幕
     *
     * @param danmakus 弹幕列表
     */
    public void addDanmakus(JSONArray danmakus) {
        if (danmakuView != null) {
            danmakuView.addDanmakus(danmakus);
        }
    }

    /**
     * Works before setData too, since bottomView is created with the view.
     */
    public void addVipView() {
        bottomView.showVipView();
    }

    public void removeVipView() {
        bottomView.hideVipView();
    }

    public void enterFullScreen() {
        // Acts only when the state would change; both directions call the same toggle with the
        // negated orientation flag used in fixPlay.
        if (bottomView != null && !isFullScreen()) {
            bottomView.toggleFullScreen(!forceDeviceOrientation);
        }
    }

    public void exitFullScreen() {
        if (bottomView != null && isFullScreen()) {
            bottomView.toggleFullScreen(!forceDeviceOrientation);
        }
    }

    /**
     * Pauses the ad layer along with the player, so a pre-roll ad stops with the video.
     */
    public void pause() {
        super.pause();
        if (adControlView != null) {
            adControlView.pause();
        }
    }

    public void start() {
        super.start();
        if (adControlView != null) {
            adControlView.start();
        }
    }

    /**
     * Does nothing when no ad is playing; otherwise the ad view handles the skip.
     */
    public void skip() {
        if (adControlView != null) {
            adControlView.skip();
        }
    }

    /**
     * The ad is released and its reference cleared first, so the following pause() finds no ad
     * view to pause before the player is released.
     */
    public void clean() {
        if (adControlView != null) {
            adControlView.release();
            adControlView = null;
        }
        pause();
        release();
    }

    public void updateData(int index, VideoInfoModel bean) {
        // Indexes past the end are ignored; with 5 items, indexes 0 to 4 are updated.
        if (mBeans.size() - 1 >= index) {
            mBeans.set(index, bean);
        }
    }

    /**
     * Replaces the list reference but keeps mCurPos, so the next navigation indexes the new list
     * with the old position.
     */
    public void updateAll(List<VideoInfoModel> beanList) {
        mBeans = beanList;
    }

    public void addComponent(JSONObject json) {
        if (bottomView != null) {
            try {
                // A JSONException from the bottom bar is discarded and the call simply has no
                // effect.
                bottomView.addComponent(json);
            } catch (JSONException e) {

            }
        }
    }

    /**
     * Returns the controller's lock state, or false when no controller is set.
     */
    public boolean isLock() {
        if (mController != null) {
            return mController.isLocked();
        }
        return false;
    }

    public void showSelectView() {
        if (bottomView != null) {
            bottomView.showSelectView();
        }
    }

    public void showDlnaView() {
        // Like the other title-bar methods here, this does nothing until start() has created
        // titleView.
        if (titleView != null) {
            titleView.showDlnaView();
        }
    }

    public void showSpeedView() {
        if (bottomView != null) {
            bottomView.showSpeedView();
        }
    }


    public void showUserLabel() {
        if (titleView != null) {
            titleView.showUserLabel();
        }
    }

    public void showDlnaControlView() {
        if (mController != null) {
            mController.showDlnaControlView();
        }
    }

    public void hideUserLabel() {
        if (titleView != null) {
            titleView.hideUserLabel();
        }
    }

    /**
     * Forwards to the current title bar only; users added here are not carried over when start()
     * builds a new one.
     */
    public void addUser(User user) {
        if (titleView != null) {
            titleView.addUser(user);
        }
    }

    public void updateUsers(List<User> userList) {
        if (titleView != null) {
            titleView.updateUsers(userList);
        }
    }

    public void updateMine(String avatar, String name) {
        if (titleView != null) {
            titleView.updateMine(avatar, name);
        }
    }


    public void showTime() {
        if (titleView != null) {
            titleView.showTime();
        }
    }

    /**
     * The time and kl values go to two separate title-bar setters, and both are skipped together
     * when titleView is null.
     */
    public void updateTime(String time, String kl) {
        if (titleView != null) {
            titleView.updateTime(time);
            titleView.updateKLL(kl);
        }
    }

    public void clearDanmaku() {
        if (danmakuView != null) {
            // Clears the danmaku already on screen in the shared layer; later additions show as
            // usual.
            danmakuView.removeAllDanmakus(true);
        }
    }


    /**
     * mCurPos is one past the playing item, so the item is at mCurPos - 1. JSONException is
     * swallowed, which can leave the returned object partly filled.
     */
    public JSONObject getCurrentItem() {
        // Under the plus-one rule, mCurPos 3 yields currentIndex 2 and the vid and url of
        // mBeans.get(2).
        JSONObject data = new JSONObject();
        try {
            VideoInfoModel bean = mBeans.get(mCurPos - 1);

            data.put("currentIndex", mCurPos - 1);
            data.put("vid", bean.getVid());
            data.put("url", bean.getUrl());
        } catch (JSONException e) {

        }
        return data;
    }

    public void replay() {
        // Plays the current item again through playIndex, so playStart runs and the pre-roll ad
        // shows again; with one item it replays item 0.
        playIndex(mCurPos - 1);
    }

    public void dlnaStop() {
        // Forwards to the controller's DLNA stop; nothing changes in the local player or mCurPos.
        if (mController != null) {
            mController.dlnaStop();
        }
    }
}

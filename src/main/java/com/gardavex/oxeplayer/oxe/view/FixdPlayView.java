/*
 * Plays a list of videos described by a JSON options object. It wraps the inherited player in a
 * shared controller, a bottom bar and a danmaku layer, and builds a new title bar for each item.
 * setData() stores the options and calls fixPlay(), which builds the item list, wires the
 * listeners and hands the chosen item to playStart(). playStart() may first run a pre-roll ad
 * view, and it calls start(bean) only once that ad completes or is skipped; start(bean) adds the
 * overlays, sets the URL and optionally begins playback. The navigation methods keep mCurPos one
 * past the playing item, and events go to listener as JSON objects carrying a numeric code.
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
import com.gardavex.oxeplayer.oxe.exo.player.ExoVideoView;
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
 * Draws its children clipped to a rounded rectangle and exposes playback, danmaku, ad and overlay
 * commands that pass on to the child views held here.
 */
public class FixdPlayView extends ExoVideoView {

    /**
     * Read from the options in fixPlay(); the bottom view receives its negation, both at setup and
     * in enterFullScreen() and exitFullScreen().
     */
    private boolean forceDeviceOrientation;
    private TitleView titleView;
    /**
     * These three are created during instance initialisation, after the superclass constructor has
     * run, and are reused for every item, whereas start(bean) builds a new title bar each time.
     */
    private StandardVideoController mController = new StandardVideoController(getContext());
    private BottomView bottomView = new BottomView(getContext());
    private MDanmakuView danmakuView = new MDanmakuView(getContext());
    /**
     * When false, choosing another entry in the bottom bar only reports the change and leaves the
     * current video playing.
     */
    private boolean selectAutoPlay;

    public FixdPlayView(Context context) {
        super(context);
    }

    public FixdPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixdPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * The pre-roll ad view made by playStart(); it is non-null from its creation until an ad
     * callback, a later playStart() or clean() clears it, and pause(), start() and skip() test
     * exactly that.
     */
    private AdVideoView adControlView;
    private Context mContext;
    private List<VideoInfoModel> mBeans;
    /**
     * Index one past the playing item: fixPlay() sets it to index + 1, next() and playIndex() keep
     * that rule, and getCurrentItem() and replay() subtract one. For example, index 2 gives 3;
     * next() then plays item 3 and leaves 4.
     */
    private int mCurPos;
    /**
     * The item last passed to start(bean); the progress and action listeners read it when an event
     * fires, not when they were registered.
     */
    private VideoInfoModel mPlayingBean;

    /**
     * Options object given to setData(); start(bean) and playStart() read autoPlay, ad, vad,
     * showBack and hideControl from it again on each call.
     */
    private JSONObject uzContext;
    private JSONArray mStyles;
    /**
     * Corner radius used by dispatchDraw(); 0 gives a plain rectangular clip.
     */
    private int radius = 0;

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The path is rebuilt from the measured size on each draw, so the clip follows size
        // changes; with radius 10 on a 400 by 300 view, each corner is rounded by 10 pixels.
        Path path = new Path();
        RectF rectF = new RectF(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
        path.addRoundRect(rectF, radius, radius, Path.Direction.CW);
        // From API 28 only intersect and difference ops are accepted for clipping, so the plain
        // overload is used there and REPLACE is used only on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            canvas.clipPath(path);
        } else {
            canvas.clipPath(path, Region.Op.REPLACE);
        }
        // Clipping comes before super.dispatchDraw so the children are drawn inside the rounded
        // shape.
        super.dispatchDraw(canvas);
    }

    @Override
    public void setData(JSONObject uzContext,boolean isLive,boolean openCache,int radius){
        // These fields must be set before fixPlay(), which reads openCache and uzContext; mContext
        // is taken from the view so the ad views built later share it.
        this.radius = radius;
        this.openCache = openCache;
        this.uzContext = uzContext;
        mContext = getContext();
        mStyles = uzContext.optJSONArray("styles");
        fixPlay(isLive);
    }

    private boolean openCache;
    /**
     * Reads each option with the default shown in its call, so an absent key keeps that default;
     * all listeners are registered before playStart() is reached at the end.
     */
    public void fixPlay(boolean isLive){
        if(openCache){
            setCacheEnabled(true);
        }else{
            setCacheEnabled(false);
        }
        forceDeviceOrientation = uzContext.optBoolean("forceDeviceOrientation",true); //开启系统旋转
        boolean showBottomProcess = uzContext.optBoolean("showBottomProcess",true); //显示底部进度
        boolean showSelect = uzContext.optBoolean("showSelect",true); //显示清晰度
        boolean showSpeed = uzContext.optBoolean("showSpeed",true); //显示速度
        boolean smallGestureSlide = uzContext.optBoolean("smallGestureSlide",false); //小手势滑动
        boolean fullGestureSlide = uzContext.optBoolean("fullGestureSlide",true); //全屏手势滑动
        boolean isDrag  = uzContext.optBoolean("isDrag",true); //是否可拖动
        boolean loop = uzContext.optBoolean("loop",false);
        int scaleMode = uzContext.optInt("scaleMode",0);
        selectAutoPlay = uzContext.optBoolean("selectAutoPlay",true); //是否开启清晰度选择后自动播放
        AssetUtil.getInstance().setScaleMode(scaleMode); //设置适应屏幕
        setLooping(loop); //是否循环
        mBeans = ModuleUtil.getfixdList(uzContext.optJSONArray("data"),isLive);
        setVideoController(mController);

        mCurPos = uzContext.optInt("index",0);
        // "index" must lie inside the list, since List.get throws for anything outside it,
        // including on an empty list.
        VideoInfoModel bean = mBeans.get(mCurPos);

        //init View
        bottomView.mIsShowBottomProgress = showBottomProcess;
        // The bottom bar gets the list and the zero-based index before mCurPos is advanced at the
        // end of this method.
        bottomView.setData(mBeans,mCurPos);
        bottomView.setStyles(mStyles);
        bottomView.showSelect(showSelect);
        bottomView.showSpeed(showSpeed);
        bottomView.setIsDrag(isDrag);
        bottomView.setForceDeviceOrientation(!forceDeviceOrientation);

        // Gesture sliding is set separately for full screen and normal size; with the defaults
        // only full screen allows it.
        mController.setEnableInFull(fullGestureSlide);
        mController.setEnableInNormal(smallGestureSlide);

        // The progress and action listeners report the item start() last set up, so their events
        // follow next(), prev() and playIndex().
        mController.setOnProcessListener(new StandardVideoController.OnProcessListener() {
            @Override
            public void onProcessChanged(int position) {
                VideoInfoModel bean = mPlayingBean;
                try {
                    // Reports the position together with the playing item's vid, uid and url under
                    // code 1; a JSONException only drops that report.
                    JSONObject json = new JSONObject();
                    json.put("vid",bean.getVid());
                    json.put("uid",bean.getUid());
                    json.put("url",bean.getUrl());
                    json.put("position",position);
                    json.put("code",1);
                    if(null != listener){
                        listener.onClick(json);
                    }

                } catch (JSONException e) {
                }
            }
        });

        bottomView.setOnRateSwitchListener(new BottomView.OnRateSwitchListener() {
            @Override
            public void onRateChange(VideoInfoModel bean, int pos) {
                // Sets mCurPos one past pos to keep the index rule, even when selectAutoPlay stops
                // the switch below; pos 0 gives 1.
                mCurPos = pos+1;
                try {
                    JSONObject json = new JSONObject();
                    json.put("vid",bean.getVid());
                    json.put("uid",bean.getUid());
                    json.put("url",bean.getUrl());
                    json.put("index",pos);
                    json.put("code",11);
                    if(null != listener){
                        listener.onClick(json);
                    }

                } catch (JSONException e) {
                }

                // With selectAutoPlay off, the event above is still reported and only playback is
                // left unchanged.
                if(!selectAutoPlay){
                    return;
                }

                // The old media is released and the controller emptied before start(bean) adds a
                // fresh set of components; start(bean) is called directly, so no pre-roll ad from
                // playStart() runs for this switch.
                release();
                mController.removeAllControlComponent();
                start(bean);

            }
        });

        bottomView.setOnActionListener(new BottomView.OnActionListener() {
            @Override
            public void onClick(JSONObject dataJson) {
                // Adds the playing item's vid and uid to the bottom bar's own JSON and forwards it
                // otherwise as received.
                VideoInfoModel bean = mPlayingBean;
                try {
                    dataJson.put("vid",bean.getVid());
                    dataJson.put("uid",bean.getUid());
                    if(null != listener){
                        listener.onClick(dataJson);
                    }

                } catch (JSONException e) {
                }
            }
        });
        // Advanced only after the bottom bar got the zero-based index; from here on mCurPos is one
        // past the playing item.
        mCurPos++;
        playStart(bean);
    }

    private void playStart(VideoInfoModel bean) {
        JSONObject vad = uzContext.optJSONObject("vad");
        // Goes straight to start(bean) when vad is missing or empty, when its isShow is false or
        // when its url is empty; otherwise the main video waits until the ad view calls back.
        if (vad == null || vad.length() <= 0) {
            start(bean);
        } else {
            boolean isShow = vad.optBoolean("isShow", false);
            boolean isShowSkip = vad.optBoolean("isShowSkip", true);
            String type = vad.optString("type", "video");
            int duration = vad.optInt("duration", 10);
            if (isShow) {
                // A view left from an earlier item is released before a new one replaces it.
                if (this.adControlView != null) {
                    this.adControlView.release();
                    this.adControlView = null;
                }
                String url = vad.optString("url", "");
                if (url != null && url.length() > 0) {
                    this.adControlView = new AdVideoView(mContext);
                    boolean showBack = uzContext.optBoolean("showBack", true);
                    if (showBack) {
                        this.adControlView.showBack();
                    }

                    // The callbacks use the bean and vad captured here, so those that resume
                    // playback start the item this ad was shown for, even if mCurPos has moved
                    // since.
                    this.adControlView.setListener(new AdVideoView.AdVideoListener() {
                        public void onAdClick(){
                            try {
                                JSONObject json = new JSONObject();
                                json.put("ad1",vad);
                                json.put("vid",bean.getVid());
                                json.put("uid",bean.getUid());
                                json.put("text","vad点击返回");
                                json.put("code",2);
                                if(null != listener){
                                    listener.onClick(json);
                                }
                            } catch (JSONException e) {
                            }
                        };

                        public void onSkipAd() {
                            try {
                                JSONObject json = new JSONObject();
                                json.put("ad1",vad);
                                json.put("vid",bean.getVid());
                                json.put("uid",bean.getUid());
                                json.put("text","Skip点击返回");
                                json.put("code",14);
                                if(null != listener){
                                    listener.onClick(json);
                                }
                            } catch (JSONException e) {
                            }
                            // Clearing the reference first means the pause() and start() overrides
                            // no longer forward to the ad once the main video begins.
                            adControlView = null;
                            release();
                            mController.removeAllControlComponent();
                            start(bean);

                        }

                        public void onComplete() {
                            try {
                                JSONObject json = new JSONObject();
                                json.put("text","广告播放完成事件");
                                json.put("code",16);
                                if(null != listener){
                                    listener.onClick(json);
                                }
                            } catch (JSONException e) {
                            }
                            // Unlike the two skip paths, this one also releases the ad view before
                            // clearing the reference.
                            adControlView.release();
                            adControlView = null;
                            release();
                            mController.removeAllControlComponent();
                            start(bean);
                        }

                        public void onBack() {
                            try {
                                JSONObject json = new JSONObject();
                                json.put("text","返回按钮点击");
                                json.put("code",0);
                                if(null != listener){
                                    listener.onClick(json);
                                }
                            } catch (JSONException e) {
                            }
                        }

                        public void detail() {
                            try {
                                JSONObject json = new JSONObject();
                                json.put("text","广告详情按钮点击");
                                json.put("code",12);
                                if(null != listener){
                                    listener.onClick(json);
                                }
                            } catch (JSONException e) {
                            }
                        }

                        // Starts the main item without reporting an event, unlike onSkipAd().
                        public void onSkip() {
                            adControlView = null;
                            release();
                            mController.removeAllControlComponent();
                            start(bean);
                        }

                        public void onTimeClick(){
                            try {
                                JSONObject json = new JSONObject();
                                json.put("ad1",vad);
                                json.put("vid",bean.getVid());
                                json.put("uid",bean.getUid());
                                json.put("text","Skip点击返回");
                                json.put("code",15);
                                if(null != listener){
                                    listener.onClick(json);
                                }
                            } catch (JSONException e) {
                            }
                        }
                    });

                    // The ad view joins the controller's components, which the callbacks clear
                    // with removeAllControlComponent() before calling start(bean).
                    mController.addControlComponent(this.adControlView);
                    // When vad leaves them out, duration defaults to 10 and type to "video".
                    this.adControlView.play(url, isShowSkip, type, duration);
                } else {
                    start(bean);
                }
            } else {
                start(bean);
            }
        }
    }

    @Override
    public void next() {
        // With a single item, that item replays and mCurPos is not touched. Otherwise the item at
        // mCurPos is the next one: with 3 items and mCurPos 2, item 2 plays and mCurPos becomes 3,
        // and the call after that shows a toast.
        if(mBeans.size() > 1) {
            if (mCurPos <= mBeans.size() - 1) {
                VideoInfoModel bean = mBeans.get(mCurPos);
                bottomView.setData(mBeans, mCurPos);
                mCurPos = mCurPos + 1;
                release();
                mController.removeAllControlComponent();
                playStart(bean);
            } else {
                Toast.makeText(getContext(), "没有下一集了!", Toast.LENGTH_LONG).show();
            }
        }else{
            VideoInfoModel bean = mBeans.get(0);
            bottomView.setData(mBeans, 0);
            release();
            mController.removeAllControlComponent();
            playStart(bean);
        }
    }

    @Override
    public void prev() {
        if(mBeans.size() > 1) {
            // mCurPos points one past the current item, so the previous one is at mCurPos - 2
            if (mCurPos <= mBeans.size() && mCurPos - 2 >= 0) {
                // With mCurPos 3, item 1 plays and mCurPos becomes 2; at mCurPos 1 the check fails
                // and the toast is shown.
                VideoInfoModel bean = mBeans.get(mCurPos-2);
                bottomView.setData(mBeans, mCurPos - 2);
                mCurPos = mCurPos - 1;
                release();
                mController.removeAllControlComponent();
                // start(bean) is called directly, so a pre-roll ad from playStart() does not run
                // when going back.
                start(bean);
            } else {
                Toast.makeText(getContext(), "没有上一集了!", Toast.LENGTH_LONG).show();
            }
        }else{
            VideoInfoModel bean = mBeans.get(0);
            bottomView.setData(mBeans, 0);
            release();
            mController.removeAllControlComponent();
            start(bean);
        }

    }

    @Override
    public void playIndex(int index) {
        // With more than one item, an index outside the list is ignored without a message: with 5
        // items, index 5 does nothing and index 4 plays item 4 and sets mCurPos to 5. With a
        // single item the index is ignored and item 0 replays.
        if(mBeans.size() > 1) {
            if (mCurPos <= mBeans.size() && index >= 0 && index < mBeans.size()) {
                VideoInfoModel bean = mBeans.get(index);
                bottomView.setData(mBeans, index);
                mCurPos = index + 1;
                release();
                mController.removeAllControlComponent();
                playStart(bean);
            }
        }else{
            VideoInfoModel bean = mBeans.get(0);
            bottomView.setData(mBeans, 0);
            release();
            mController.removeAllControlComponent();
            playStart(bean);
        }
    }

    /**
     * Builds the overlays for one item and loads its URL; the navigation paths release the player
     * and clear the controller before calling it.
     */
    private void start(VideoInfoModel bean){
        // Set first so events from the listeners registered in fixPlay() report this item from now
        // on.
        mPlayingBean = bean;
        boolean autoPlay = uzContext.optBoolean("autoPlay",true); //是否自动播放
        boolean showShot = uzContext.optBoolean("showShot",true); //是否显示截图

        JSONObject ad = uzContext.optJSONObject("ad");
        // The image ad is added only when "ad" is a non-empty object whose isShow is true; a click
        // on it reports code 3 together with the ad object.
        if(ad != null && ad.length() > 0) {
            boolean isShow = ad.optBoolean("isShow", false);
            if (isShow) {
                AdImageView adImageView = new AdImageView(mContext);
                adImageView.setAdImage(ad);
                adImageView.setListener(new AdImageView.AdImageListener() {
                    @Override
                    public void onAdClick() {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("text", " 点击返回");
                            json.put("vid",bean.getVid());
                            json.put("uid",bean.getUid());
                            json.put("ad",ad);
                            json.put("code",3);
                            if(null != listener){
                                listener.onClick(json);
                            }
                        } catch (JSONException e) {
                        }
                    }
                });
                mController.addControlComponent(adImageView);
            }
        }

        String title = bean.getTitle();
        boolean isLive = bean.isLive();
        String url = bean.getUrl();
        // A new title bar is built for each item and copies the current loop state and screen
        // scale type, so its toggles match the player.
        titleView = new TitleView(getContext());
        titleView.setTitle(title);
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
            public void onClick(boolean isOpenDunMu) {
                // Turning danmaku on shows both the danmaku layer and the bottom bar's pan, and
                // turning it off hides both; the new state is then reported under code 5.
                if(isOpenDunMu){
                    danmakuView.show();
                    bottomView.showPan();
                }else{
                    danmakuView.hide();
                    bottomView.hidePan();
                }
                try {
                    JSONObject json = new JSONObject();
                    json.put("text","弹幕开启状态");
                    json.put("vid",bean.getVid());
                    json.put("uid",bean.getUid());
                    json.put("isOpen",isOpenDunMu);
                    json.put("code",5);
                    if(null != listener){
                        listener.onClick(json);
                    }
                } catch (JSONException e) {
                }
            }
        });
        mController.showShot(showShot);
        // The danmaku layer is added before the default components.
        mController.addControlComponent(danmakuView);
        //添加显示
        mController.addDefaultControlComponent(titleView,isLive,bottomView,uzContext,bean,listener);
        //隐藏控制
        if(uzContext.optBoolean("hideControl",false)){
            // Both bars are added first and then removed, so hideControl leaves the rest of the
            // controller in place, such as the danmaku layer and any ad image.
            mController.removeControlComponent(bottomView);
            mController.removeControlComponent(titleView);
        }
        //设置当前得url
        if(bean.getHeaders() != null){
            // When the item has headers, the URL goes through the two-argument setUrl overload.
            setUrl(url,bean.getHeaders());
        }else{
            setUrl(url);
        }
        //自动开启
        if(autoPlay){
            // With autoPlay false the URL is set, but playback waits for an outside start() call.
            start();
        }
    }

    /**
     * titleView is set only in start(), so before the first start() (a pre-roll ad playing) these
     * do nothing, like the null-checked methods below.
     */
    @Override
    public void openDanmaku() {
        if(titleView != null) {
            titleView.dunmakuClick(true);
        }
    }

    @Override
    public void closeDanmaku() {
        if(titleView != null) {
            titleView.dunmakuClick(false);
        }
    }

    /**
     * danmakuView is created with the instance, so text can be added before the first item starts.
     */
    @Override
    public void addDanmaku(String text, boolean isSelf) {
        if(danmakuView != null){
            danmakuView.addDanmaku(text,isSelf);
        }
    }

    @Override
    public void addDanmakus(JSONArray danmakus) {
        if(danmakuView != null){
            danmakuView.addDanmakus(danmakus);
        }
    }


    @Override
    public void addVipView() {
        bottomView.showVipView();
    }

    @Override
    public void removeVipView() {
        bottomView.hideVipView();
    }

    /**
     * isFullScreen() is checked so that toggleFullScreen() runs only when it changes the mode.
     */
    @Override
    public void enterFullScreen() {
        if (bottomView != null && !isFullScreen()) {
            bottomView.toggleFullScreen(!forceDeviceOrientation);
        }
    }

    @Override
    public void exitFullScreen() {
        if (bottomView != null && isFullScreen()) {
            bottomView.toggleFullScreen(!forceDeviceOrientation);
        }
    }

    /**
     * The player is paused before the ad view, the same order start() uses.
     */
    @Override
    public void pause() {
        super.pause();
        if(adControlView != null) {
            adControlView.pause();
        }

    }

    /**
     * Resuming also resumes a pre-roll ad that is still playing, and pause() pauses it in the same
     * way; an ad that has ended is no longer held.
     */
    @Override
    public void start() {
        super.start();
        if(adControlView != null) {
            adControlView.start();
        }

    }

    /**
     * With no pre-roll ad held, this does nothing.
     */
    @Override
    public void skip() {
        if(adControlView != null) {
            adControlView.skip();
        }
    }

    /**
     * The ad is released and cleared first, so the following pause() touches only the player
     * before release().
     */
    @Override
    public void clean() {
        if(adControlView != null) {
            adControlView.release();
            adControlView = null;
        }
        pause();
        release();
    }

    /**
     * Replaces an item only when pos is not past the end: with 3 items, pos 2 is replaced and pos
     * 3 is ignored. The bottom bar is not given the list here.
     */
    @Override
    public void updateData(int pos,VideoInfoModel bean) {
        if(mBeans.size()-1 >= pos) {
            mBeans.set(pos, bean);
        }
    }

    /**
     * Swaps the list reference without touching mCurPos or the bottom bar, so navigation continues
     * from the old position in the new list.
     */
    @Override
    public void updateAll(List<VideoInfoModel> lists) {
        mBeans = lists;
    }

    /**
     * A JSONException from the bottom bar is swallowed and not reported.
     */
    @Override
    public void addComponent(JSONObject json) {
        if(bottomView != null) {
            try {
                bottomView.addComponent(json);
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public boolean isLock() {
        if(mController != null) {
            return mController.isLocked();
        }
        return false;
    }

    @Override
    public void showSelectView() {
        if (bottomView != null) {
            bottomView.showSelectView();
        }
    }

    @Override
    public void showDlnaView() {
        if (titleView != null) {
            titleView.showDlnaView();
        }
    }

    @Override
    public void showSpeedView() {
        if (bottomView != null) {
            bottomView.showSpeedView();
        }
    }

    @Override
    public void showDlnaControlView() {
        if(mController != null) {
            mController.showDlnaControlView();
        }
    }

    @Override
    public void showUserLabel() {
        if(titleView != null) {
            titleView.showUserLabel();
        }
    }

    @Override
    public void hideUserLabel() {
        if(titleView != null) {
            titleView.hideUserLabel();
        }
    }

    @Override
    public void addUser(User user) {
        if(titleView != null) {
            titleView.addUser(user);
        }
    }

    @Override
    public void updateUsers(List<User> users) {
        if(titleView != null) {
            titleView.updateUsers(users);
        }
    }

    @Override
    public void updateMine(String avatar, String name) {
        if(titleView != null) {
            titleView.updateMine(avatar,name);
        }
    }

    @Override
    public void showTime() {
        if(titleView != null) {
            titleView.showTime();
        }
    }

    @Override
    public void updateTime(String time,String kll) {
        if(titleView != null) {
            titleView.updateTime(time);
            titleView.updateKLL(kll);
        }
    }

    @Override
    public void clearDanmaku() {
        if(danmakuView != null) {
            danmakuView.removeAllDanmakus(true);
        }
    }

    /**
     * Reads item mCurPos - 1, the playing one under the one-past rule: mCurPos 3 gives
     * currentIndex 2. A JSONException leaves the object with only the keys put so far.
     */
    @Override
    public JSONObject getCurrentItem() {
        JSONObject data = new JSONObject();
        try {
            VideoInfoModel infoModel = mBeans.get(mCurPos - 1);
            data.put("currentIndex",mCurPos - 1);
            data.put("vid",infoModel.getVid());
            data.put("url",infoModel.getUrl());
        } catch (JSONException e) {
        }
        return data;
    }

    /**
     * Goes through playIndex(), so the item restarts via playStart() and a configured pre-roll ad
     * plays again; with a single item, item 0 restarts.
     */
    @Override
    public void replay() {
        playIndex(mCurPos - 1);
    }

    @Override
    public void dlnaStop() {
        if(mController != null) {
            mController.dlnaStop();
        }
    }
}

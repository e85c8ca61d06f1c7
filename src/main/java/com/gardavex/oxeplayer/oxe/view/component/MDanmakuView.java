/*
 * Queued comments move to the screen in onDraw, which runs once per frame and also schedules the
 * next frame. Each frame, shown comments move left by their speed times the elapsed time. Those
 * gone past the left edge or below the last lane are dropped, and waiting ones take free lanes
 * from the top down. Finally all shown comments are drawn. onPlayStateChanged turns movement on
 * and off. Both it and show() restart the frame clock, so time spent paused or hidden is never
 * added to a step.
 */
package com.gardavex.oxeplayer.oxe.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;

import com.gardavex.oxeplayer.oxe.exo.ControlWrapper;
import com.gardavex.oxeplayer.oxe.exo.IControlComponent;
import com.gardavex.oxeplayer.oxe.exo.player.VideoView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Scrolls the page's comments from right to left over the upper three quarters of the player, one
 * comment per lane at a time until it has fully come in. Comments wait in a queue for a free
 * lane; the viewer's own go to the head of the queue and are drawn in a box. They move only while
 * the video plays, and the view starts hidden.
 */
public class MDanmakuView extends View implements IControlComponent {
    // Time a comment takes to cross the whole width
    private static final long CROSS_MS = 8000;

    /**
     * Set by attach(); onPlayStateChanged reads it on STATE_BUFFERED, so attach must come first.
     */
    private ControlWrapper mControlWrapper;
    /**
     * Comments not yet on screen; they leave from index 0.
     */
    private final List<Danmaku> mWaiting = new ArrayList<>();
    /**
     * Comments on screen; lane, x and speed are set when they leave the queue.
     */
    private final List<Danmaku> mShown = new ArrayList<>();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 1.6 times the text size: text of 32px gives lanes of 51.2px.
     */
    private final float mLaneHeight;
    /**
     * Space a comment's tail must clear past the right edge before the next one enters its lane.
     */
    private final float mGap;
    private boolean mMoving;
    /**
     * Uptime of the last drawn frame; 0 means the next frame moves nothing and only restarts the
     * clock.
     */
    private long mLastFrame;

    public MDanmakuView(Context context) {
        super(context);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, dm);
        mTextPaint.setTextSize(textSize);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setShadowLayer(2, 1, 1, Color.BLACK);
        mBoxPaint.setStyle(Paint.Style.STROKE);
        mBoxPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
        mBoxPaint.setColor(0xFFFFEB3B);
        mLaneHeight = textSize * 1.6f;
        mGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, dm);
        // Nothing draws until show() is called.
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
        // Time spent hidden must not jump the comments forward.
        mLastFrame = 0;
        invalidate();
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void addDanmaku(String text, boolean isSelf) {
        if (text == null || text.length() == 0) {
            return;
        }
        // Width is measured once, with the paint as it is now.
        Danmaku d = new Danmaku(text, isSelf, mTextPaint.measureText(text));
        // Own comments go to the head: with [a, b] waiting, adding own c gives [c, a, b] and then
        // own d gives [d, c, a, b].
        mWaiting.add(isSelf ? 0 : mWaiting.size(), d);
        invalidate();
    }

    /**
     * Each entry is an object like addDanmaku's ({"text", "isSelf"}) or a plain string.
     */
    public void addDanmakus(JSONArray danmakus) {
        if (danmakus == null) {
            return;
        }
        for (int i = 0; i < danmakus.length(); i++) {
            Object item = danmakus.opt(i);
            if (item instanceof JSONObject) {
                JSONObject obj = (JSONObject) item;
                // An object without "text" gives "", which addDanmaku drops.
                addDanmaku(obj.optString("text", ""), obj.optBoolean("isSelf", false));
            } else if (item != null && item != JSONObject.NULL) {
                // Other values such as numbers are shown as their string; JSON null is skipped.
                addDanmaku(item.toString(), false);
            }
        }
    }

    /**
     * Drops the waiting comments, and with clearShown also those on screen.
     */
    public void removeAllDanmakus(boolean clearShown) {
        mWaiting.clear();
        if (clearShown) {
            mShown.clear();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        // The step is 0 right after a reset or while paused. It is capped at 100ms, so a 500ms
        // stall moves comments only as far as 100ms would.
        long dt = (mLastFrame == 0 || !mMoving) ? 0 : Math.min(now - mLastFrame, 100);
        mLastFrame = now;
        int width = getWidth();
        // With a height of 400 and lanes of 51.2, 300 / 51.2 gives 5 lanes; there is at least one
        // even in a shorter view.
        int lanes = Math.max(1, (int) (getHeight() * 0.75f / mLaneHeight));

        Iterator<Danmaku> it = mShown.iterator();
        while (it.hasNext()) {
            Danmaku d = it.next();
            d.x -= d.speed * dt;
            // The lane test drops comments left in lanes the view lost when it shrank.
            if (d.x + d.width < 0 || d.lane >= lanes) {
                it.remove();
            }
        }
        if (mMoving) {
            // At most one comment enters each lane per frame, and the queue holds while paused.
            for (int lane = 0; lane < lanes && !mWaiting.isEmpty(); lane++) {
                if (isLaneFree(lane, width)) {
                    Danmaku d = mWaiting.remove(0);
                    d.lane = lane;
                    d.x = width;
                    // In px per ms: width 1000 and a 200px comment give 1200 / 8000 = 0.15, so
                    // every comment crosses in 8 s and longer ones move faster.
                    d.speed = (width + d.width) / CROSS_MS;
                    mShown.add(d);
                }
            }
        }

        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        for (Danmaku d : mShown) {
            float top = d.lane * mLaneHeight;
            // ascent is negative, so this centres the text's height in the lane.
            float baseline = top + (mLaneHeight - fm.ascent - fm.descent) / 2;
            canvas.drawText(d.text, d.x, baseline, mTextPaint);
            if (d.self) {
                // The box is 4px wider on each side and 2px inside the lane top and bottom.
                canvas.drawRect(d.x - 4, top + 2, d.x + d.width + 4, top + mLaneHeight - 2, mBoxPaint);
            }
        }
        // Frames stop while paused or once nothing is left; addDanmaku and play-state changes
        // start them again.
        if (mMoving && (!mShown.isEmpty() || !mWaiting.isEmpty())) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * A lane is busy while any comment in it has its tail plus the gap past the right edge: width
     * 1000, gap 48, x 900 and width 200 give 1148, so busy.
     */
    private boolean isLaneFree(int lane, int width) {
        for (Danmaku d : mShown) {
            if (d.lane == lane && d.x + d.width + mGap > width) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void attach(ControlWrapper controlWrapper) {
        mControlWrapper = controlWrapper;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
    }

    @Override
    public void onPlayStateChanged(int playState) {
        // Buffered counts as moving only if the wrapper reports playing.
        boolean moving = playState == VideoView.STATE_PLAYING || (playState == VideoView.STATE_BUFFERED && mControlWrapper.isPlaying());
        if (moving != mMoving) {
            mMoving = moving;
            // Restart the clock so the pause is not counted as elapsed time.
            mLastFrame = 0;
            invalidate();
        }
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
    }

    @Override
    public void setProgress(int duration, int position) {
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
    }

    /**
     * One comment; text, self and width are fixed, while lane, x and speed are filled in when it
     * enters the screen.
     */
    private static class Danmaku {
        final String text;
        final boolean self;
        final float width;
        int lane;
        float x;
        float speed;

        Danmaku(String text, boolean self, float width) {
            this.text = text;
            this.self = self;
            this.width = width;
        }
    }
}

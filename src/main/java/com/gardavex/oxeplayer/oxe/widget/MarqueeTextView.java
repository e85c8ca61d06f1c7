package com.gardavex.oxeplayer.oxe.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line TextView whose text scrolls while it is told it needs focus, without taking focus.
 */
public class MarqueeTextView extends TextView {
    private boolean mNeedFocus;

    public MarqueeTextView(Context context) {
        super(context);
        init();
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
    }

    public void setNeedFocus(boolean needFocus) {
        mNeedFocus = needFocus;
        // The marquee runs while the view is focused or selected.
        setSelected(needFocus);
    }

    @Override
    public boolean isFocused() {
        return mNeedFocus;
    }
}

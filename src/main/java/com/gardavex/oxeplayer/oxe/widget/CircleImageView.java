/*
 * Clips the whole draw, meaning background, image and foreground, to a circle centred in the view
 * with a radius of half the shorter side. The path is rebuilt on each draw, so size changes take
 * effect.
 */
package com.gardavex.oxeplayer.oxe.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * A SmartImageView clipped to the largest circle that fits the view.
 */
public class CircleImageView extends SmartImageView {
    private final Path mClip = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        mClip.reset();
        mClip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Save and restore keep the clip from reaching anything drawn after this view.
        canvas.save();
        canvas.clipPath(mClip);
        super.draw(canvas);
        canvas.restore();
    }
}

/*
 * After the cells draw, lines go on top along each attached child's bottom and right edges. Only
 * children currently laid out get lines, and the last column also gets a right edge. Paint's
 * default width of 0 draws one-pixel hairlines.
 */
package com.gardavex.oxeplayer.oxe.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * A GridView that draws a thin line under and to the right of every cell.
 */
public class LineGridView extends GridView {
    private final Paint mLinePaint = new Paint();

    public LineGridView(Context context) {
        super(context);
        // White at about one-third opacity, so the background shows through.
        mLinePaint.setColor(0x55FFFFFF);
    }

    public LineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setColor(0x55FFFFFF);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (int i = 0; i < getChildCount(); i++) {
            View cell = getChildAt(i);
            canvas.drawLine(cell.getLeft(), cell.getBottom(), cell.getRight(), cell.getBottom(), mLinePaint);
            canvas.drawLine(cell.getRight(), cell.getTop(), cell.getRight(), cell.getBottom(), mLinePaint);
        }
    }
}

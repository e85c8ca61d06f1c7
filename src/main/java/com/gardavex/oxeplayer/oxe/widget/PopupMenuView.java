/*
 * The constructor builds a vertical column of centred TextViews, one per entry in items. Icons are
 * matched by index, so a null or shorter icons array simply leaves items without icons. A tap on
 * an item dismisses the popup and then passes its index to the listener, if one is set by then.
 * The caller shows the popup with PopupWindow's own show methods.
 */
package com.gardavex.oxeplayer.oxe.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gardavex.oxeplayer.oxe.util.UZUtility;

/**
 * A popup list of items, each with an optional icon (0 for none). Picking an item closes the popup
 * and reports the item's position; a tap outside closes it.
 */
public class PopupMenuView extends PopupWindow {
    private OnMenuItemClickListener mListener;

    public PopupMenuView(Context context, String[] items, int[] icons) {
        super(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = UZUtility.dipToPix(context, 10);
        for (int i = 0; i < items.length; i++) {
            TextView item = new TextView(context);
            item.setText(items[i]);
            item.setTextColor(Color.WHITE);
            item.setTextSize(15);
            item.setGravity(Gravity.CENTER);
            item.setPadding(pad * 2, pad, pad * 2, pad);
            // Icons sit to the left of the text.
            if (icons != null && i < icons.length && icons[i] != 0) {
                item.setCompoundDrawablesWithIntrinsicBounds(icons[i], 0, 0, 0);
            }
            // Final copy of the index for the click listener.
            final int position = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (mListener != null) {
                        mListener.onClickItem(position);
                    }
                }
            });
            list.addView(item);
        }
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0xE6212121));
        // Focusable makes the popup take key input, and outside touchable lets a tap outside close
        // it.
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mListener = listener;
    }

    public interface OnMenuItemClickListener {
        /**
         * id is the item's index in the items array.
         */
        void onClickItem(int id);
    }
}

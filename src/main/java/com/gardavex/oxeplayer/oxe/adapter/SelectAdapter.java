/*
 * Lists the player's items for choosing one. Each row is a TextView with the item's title, or its
 * 1-based number when the title is null or empty, and the row at mCurIndex is in the activated
 * state. A tap calls the listener with the item and its position; setSourceDatas and setCurIndex
 * only change what the next redraw shows.
 */
package com.gardavex.oxeplayer.oxe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.oxe.bean.VideoInfoModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The episode picker's items: each item's title (or its number when it has none), the current one
 * marked. A tap reports the item and its position.
 */
public class SelectAdapter extends BaseAdapter {
    private final Context mContext;
    private List<VideoInfoModel> mSourceDatas = new ArrayList<>();
    /**
     * Defaults to 0, so the first item is marked until setCurIndex is called.
     */
    private int mCurIndex;
    private onSelectListener mListener;

    public SelectAdapter(Context context) {
        mContext = context;
    }

    public void setSourceDatas(List<VideoInfoModel> sourceDatas) {
        // The given list is kept, not copied, so changes the caller makes to it appear on the next
        // redraw.
        mSourceDatas = sourceDatas;
    }

    public List<VideoInfoModel> getSourceDatas() {
        return mSourceDatas;
    }

    public void setCurIndex(int curIndex) {
        mCurIndex = curIndex;
    }

    public void setOnSelectListener(onSelectListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mSourceDatas.size();
    }

    @Override
    public VideoInfoModel getItem(int position) {
        return mSourceDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView item = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.item_select, parent, false));
        final VideoInfoModel model = mSourceDatas.get(position);
        String title = model.getTitle();
        // e.g. an untitled item at position 2 shows 3.
        item.setText(title == null || title.isEmpty() ? String.valueOf(position + 1) : title);
        // Set on every bind, true or false, so a recycled row does not keep another row's mark.
        item.setActivated(position == mCurIndex);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The position is the row's index in the list, the same index setCurIndex
                    // takes.
                    mListener.onClick(model, position);
                }
            }
        });
        return item;
    }

    public interface onSelectListener {
        void onClick(VideoInfoModel model, int position);
    }
}

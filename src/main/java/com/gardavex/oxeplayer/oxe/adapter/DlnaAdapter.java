/*
 * Shows discovered renderers in a list, one TextView per Device with its friendly name, and passes
 * a tapped Device to the listener. setDevices replaces the shown list, and the list view redraws
 * only when the caller notifies it.
 */
package com.gardavex.oxeplayer.oxe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.upnp.upnp.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * The device picker's renderers by friendly name. A tap reports the device.
 */
public class DlnaAdapter extends BaseAdapter {
    private final Context mContext;
    private List<Device> mDevices = new ArrayList<>();
    private onDlnaListener mListener;

    public DlnaAdapter(Context context) {
        mContext = context;
    }

    public void setDevices(List<Device> devices) {
        // A copy, so later changes to the caller's list, such as a new discovery result, do not
        // reach the adapter until the next setDevices.
        mDevices = new ArrayList<>(devices);
    }

    public void setOnDlnaListener(onDlnaListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Device getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as is, so the root of item_dlna must be a TextView.
        TextView item = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.item_dlna, parent, false));
        final Device device = mDevices.get(position);
        item.setText(device.getFriendlyName());
        // Replaced on each bind so a recycled view reports the device now at its position.
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(device);
                }
            }
        });
        return item;
    }

    public interface onDlnaListener {
        void onClick(Device device);
    }
}

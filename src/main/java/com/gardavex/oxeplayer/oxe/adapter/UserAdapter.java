/*
 * Backs the user panel's list: each row shows a User's avatar in a CircleImageView and the name,
 * and a tap passes that User to the listener. The adapter owns its list; addUser appends and
 * updataUsers replaces the contents, and neither notifies the list view, which redraws when the
 * caller says so.
 */
package com.gardavex.oxeplayer.oxe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.oxe.bean.User;
import com.gardavex.oxeplayer.oxe.widget.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The viewers of the user panel, each with avatar and name. A tap reports the user.
 */
public class UserAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Final and owned here; updataUsers copies the given users into it, so the caller's list is
     * never kept.
     */
    private final List<User> mUsers = new ArrayList<>();
    private onUserListener mListener;

    public UserAdapter(Context context) {
        mContext = context;
    }

    public void addUser(User user) {
        mUsers.add(user);
    }

    /** Replaces the whole list. */
    public void updataUsers(List<User> users) {
        mUsers.clear();
        mUsers.addAll(users);
    }

    public void setOnUserListener(onUserListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public User getItem(int position) {
        return mUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.item_user, parent, false);
        final User user = mUsers.get(position);
        // Both views are looked up on each bind, so item_user must contain user_avatar and
        // user_name.
        CircleImageView avatar = item.findViewById(R.id.user_avatar);
        // A recycled item must not keep the previous user's picture.
        avatar.setImageDrawable(null);
        avatar.setImageUrl(user.getAvatar());
        ((TextView) item.findViewById(R.id.user_name)).setText(user.getName());
        // Set again on each bind so a recycled row reports the user now shown.
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(user);
                }
            }
        });
        return item;
    }

    public interface onUserListener {
        void onClick(User user);
    }
}

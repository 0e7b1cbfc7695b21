/*
 * Builds the share menu's options once, in the constructor, and shows each as a centered TextView
 * with its icon above the text. getItemId returns the option's actionId (0 gallery, 1 board, 2
 * file, 3 video call), so a click handler can tell the choice by id instead of by position. The
 * video call option is added only for an admin when the chat config has video calls.
 */
package com.braranex.www.chat.mvp.view.fragment;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braranex.www.chat.R;
import com.braranex.www.chat.SOSChat;

import java.util.ArrayList;
import java.util.List;

/**
 * The options of the chat's share menu: gallery, board, file and, for a tutor with video calls,
 * a video call.
 */
public class DialogShareAdapter extends BaseAdapter {

    public static class ShareOption {
        public final int actionId;
        public final int title;
        public final int icon;

        ShareOption(int actionId, int title, int icon) {
            this.actionId = actionId;
            this.title = title;
            this.icon = icon;
        }
    }

    private final Context context;
    private final List<ShareOption> options = new ArrayList<>();

    public DialogShareAdapter(Context context, boolean isAdmin) {
        this.context = context;
        // The first three ids equal their positions; the video call, when present, comes last with
        // id 3.
        options.add(new ShareOption(0, R.string.share_gallery, R.drawable.ic_round_insert_photo_one));
        options.add(new ShareOption(1, R.string.share_board, R.drawable.ic_round_message));
        options.add(new ShareOption(2, R.string.share_file, R.drawable.ic_clip));
        if (isAdmin && SOSChat.getConfig().hasVideocall()) {
            options.add(new ShareOption(3, R.string.share_videocall, R.drawable.ic_video_call_black_24dp));
        }
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Object getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return options.get(position).actionId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is a TextView; otherwise a new one is made, so
        // every option is drawn the same way.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        ShareOption option = options.get(position);
        view.setText(option.title);
        view.setGravity(Gravity.CENTER);
        // Padding is given in raw pixels, not dp.
        view.setPadding(16, 24, 16, 24);
        // The icon goes in the top slot, above the text.
        view.setCompoundDrawablesWithIntrinsicBounds(0, option.icon, 0, 0);
        return view;
    }
}

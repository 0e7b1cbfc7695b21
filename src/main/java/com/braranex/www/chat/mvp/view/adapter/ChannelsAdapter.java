package com.braranex.www.chat.mvp.view.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braranex.www.chat.R;
import com.braranex.www.chat.mvp.model.ChannelMVP;

public class ChannelsAdapter extends RecyclerView.Adapter<ChannelsAdapter.MyViewHolder> {

    private int currentChannel = -1;
    private LayoutInflater inflater;

    private Context context;

    private ChannelMVP[] channels;
    private int[] channelsCount;

    private ChannelsAdapterListener channelsAdapterListener;

    public ChannelsAdapter(Context ctx, ChannelMVP[] channels, ChannelsAdapterListener channelsAdapterListener){
        inflater = LayoutInflater.from(ctx);
        this.context = ctx;
        this.channels = channels;
        this.channelsCount = new int[channels.length];
        this.channelsAdapterListener = channelsAdapterListener;
    }

    @NonNull
    @Override
    public ChannelsAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_channel, parent, false);

        return new ChannelsAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelsAdapter.MyViewHolder holder, int position) {
        holder.bind(channels[position],
                currentChannel < 0 || position == currentChannel, position);
    }

    @Override
    public int getItemCount() {
        return channels.length;
    }

    public void setCount(ChannelMVP channelMVP, int count) {
        String channelId = channelMVP.firebaseId;
        for(int i = 0; i < channels.length; i++) {
            if (channelId.equals(channels[i].firebaseId)) {
                channelsCount[i] = count;
                notifyDataSetChanged();
                return;
            }
        }
    }


    public void setCurrentChannel(ChannelMVP channelMVP) {
        if (channelMVP == null) {
            currentChannel = -1;
        }
        else {
            for (int i = 0; i < channels.length; i++) {
                if (channels[i].firebaseId.equals(channelMVP.firebaseId)) {
                    currentChannel = i;
                    return;
                }
            }
        }
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView channelTV;
        TextView numberMessageChatTV;

        public MyViewHolder(View itemView) {
            super(itemView);
            channelTV = itemView.findViewById(R.id.channelTV);
            numberMessageChatTV = itemView.findViewById(R.id.numberMessageChatTV);

            itemView.setOnClickListener(this);
        }

        public void bind(ChannelMVP channelMVP, boolean isEnable, int position) {
            int countC = channelsCount[position];
            if (countC > 0) {
                numberMessageChatTV.setText(Integer.toString(countC));
                numberMessageChatTV.setVisibility(View.VISIBLE);
            }
            else {
                numberMessageChatTV.setVisibility(View.GONE);
            }
            channelTV.setText(channelMVP.toString());
            channelTV.setSelected(isEnable);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();

            if (currentChannel != position &&
                    (0 <= position && position < channels.length)) {
                currentChannel = position;
                channelsAdapterListener.channelSelected(channels[position]);
            }
            else {
                currentChannel = -1;
                channelsAdapterListener.channelSelected(null);
            }
            notifyDataSetChanged();
        }
    }

    public interface ChannelsAdapterListener {
        void channelSelected(ChannelMVP channelMVP);
    }
}

package com.braranex.www.chat.mvp.view.adapter;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.braranex.www.chat.R;
import com.braranex.www.chat.mvp.model.MessageMVP;
import com.braranex.www.chat.mvp.presenter.activity.MainChatPresenter;
import com.braranex.www.chat.mvp.view.adapter.holder.CommonViewHolder;
import com.braranex.www.chat.mvp.view.adapter.holder.MessageHolderFactory;
import com.braranex.www.chat.mvp.view.adapter.holder.MessageProfileInfoViewHolder;
import com.braranex.www.chat.mvp.view.adapter.holder.MessageReceivedVoiceChatViewHolder;
import com.braranex.www.chat.mvp.view.fragment.MessageChatFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageChatAdapter extends RecyclerView.Adapter<CommonViewHolder<MessageMVP>> {
    private static final int TYPE_PROFILE_DATA = -1;

    private List<MessageMVP> _collection = new ArrayList<>();
    private String currentRol;
    private String currentRoom;
    private String currentRoomUid;
    private MessageHolderFactory messageHolderFactory;

    private MessageChatFragment messageChatFragment;
    private String currentRoomClientAvatar;

    private Map<String, String> profileData = null;

    private RecyclerView recyclerView;
    private String TAG_CLAZZ = MessageChatAdapter.class.getName();

    public MessageChatAdapter(MessageChatFragment messageChatFragment, RecyclerView recyclerView,
                              List<MessageMVP> collection, String currentRol, String currentRoom) {
        this.messageChatFragment = messageChatFragment;
        this.recyclerView = recyclerView;

        _collection = collection;
        this.currentRol = currentRol;
        this.currentRoom = currentRoom;

        Context ctx = recyclerView.getContext();

        messageHolderFactory = new MessageHolderFactory(ctx, currentRol);
    }

    @Override
    @NonNull
    public CommonViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        if (viewType != TYPE_PROFILE_DATA) {
            return messageHolderFactory.createViewHolder(parent, viewType);
        }
        else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_profile_info_chat, parent, false);
            return new MessageProfileInfoViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull CommonViewHolder holder, final int position) {
        if (profileData != null && position == 0) {
            ((MessageProfileInfoViewHolder) holder).bind(profileData, currentRoomClientAvatar);
        }
        else {
            MessageMVP message = getElement(position);
            Log.d(TAG_CLAZZ, "BIND MESSAGE: " + message.getKey());

            if (holder instanceof MessageReceivedVoiceChatViewHolder) {
                ((MessageReceivedVoiceChatViewHolder)holder).bind(getElement(position),
                        currentRoomClientAvatar);
            }
            else {
                holder.bind(getElement(position));
            }

            try {
                holder.bind(getElement(position), getElement(position - 1));
            }
            catch (IndexOutOfBoundsException e) {
                holder.bind(getElement(position), null);
            }
        }
    }

    @Override
    public int getItemViewType(final int position) {
        if (profileData != null && position == 0)
            return TYPE_PROFILE_DATA;
        else {
            return getElement(position).getTypeMessage(currentRol);
        }
    }

    @Override
    public int getItemCount() {
        int size = _collection.size();

        if (profileData != null) {
            size += 1;
        }
        return size;
    }

    public void addMessages(List<MessageMVP> messages) {
        getCollection().addAll(messages);
        notifyDataSetChanged();
    }

    public boolean addMessage(MessageMVP message) {
        if (!getCollection().contains(message)) {
            if (getCollection().add(message)) {
                notifyItemInserted(getItemCount() - 1);
                return true;
            }
        }
        return false;
    }

    public void updateMessage(MessageMVP message) {
        if (getCollection().contains(message)) {
            int index = getCollection().indexOf(message);

            if (getCollection().get(index).equals(message)) {
                // Same object (only changed fields outside equals)
                getCollection().set(index, message);
                notifyItemChangedChecked(index);
            }
        }
    }

    public void notifyItemChangedChecked(int index) {
        if (profileData != null)
            notifyItemChanged(index + 1);
        else
            notifyItemChanged(index);
    }

    public void notifyItemRemovedChecked(int index) {
        if (profileData != null)
            notifyItemRemoved(index + 1);
        else
            notifyItemRemoved(index);
    }

    public void removeMessage(MessageMVP message) {
        List<MessageMVP> collection = getCollection();
        int i = collection.indexOf(message);

        if (i >= 0 && collection.remove(message)) {
            notifyItemRemovedChecked(i);
        }
        else {
            Crashlytics.logException(
                    new RuntimeException("removeMessage: message " + message.getKey() + " not found in view"));
        }
    }

    public void clear() {
        getCollection().clear();
        notifyDataSetChanged();
    }

    public MessageMVP getElement(int position) {
        if (profileData == null) {
            return _collection.get(position);
        }
        else {
            if (position == 0) {
                return null;
            }
            else {
                return _collection.get(position - 1);
            }
        }
    }

    public List<MessageMVP> getCollection() {
        return _collection;
    }

    public void setProfileData(Map<String, String> profileData) {
        this.profileData = profileData;
        notifyDataSetChanged();
    }

    public void updateCurrentRoomUid(String currentRoomUid) {
        this.currentRoomUid = currentRoomUid;
        this.currentRoomClientAvatar = MainChatPresenter.AvatarUtil.getUserAvatar(this.currentRoomUid);

        notifyDataSetChanged();
    }

    public static class EventScroll implements Parcelable {
        private int position = 0;

        public static final int TYPE_CONSTRUCTOR = -1;

        public EventScroll(int position) {
            this.position = position;
        }

        protected EventScroll(Parcel in) {
            position = in.readInt();
        }

        public static final Creator<EventScroll> CREATOR = new Creator<EventScroll>() {
            @Override
            public EventScroll createFromParcel(Parcel in) {
                return new EventScroll(in);
            }

            @Override
            public EventScroll[] newArray(int size) {
                return new EventScroll[size];
            }
        };

        public int getPosition() {
            return position;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(position);
        }
    }
}

package com.braranex.www.chat.mvp.view.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.model.PremiumImage;
import com.braranex.www.chat.SOSChat;
import com.braranex.www.chat.core.util.SortedList;
import com.braranex.www.chat.mvp.model.ChannelMVP;
import com.braranex.www.chat.mvp.model.Room;
import com.braranex.www.chat.mvp.view.adapter.holder.PremiumHolder;
import com.braranex.www.chat.mvp.view.adapter.holder.RoomChatHolder;

import java.util.Comparator;
import java.util.List;

public class RoomChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "RoomChatAdapter";
    private static final int TYPE_ROOM = 1;
    private static final int TYPE_PREMIUM = 2;
    private static final int PREMIUM_POSITION = 3;

    private SortedList<Object> _collection;
    private ChannelMVP[] clientChannels;
    private String currentRol;
    private PremiumImage.GoPremiumAction goPremiumAction = null;
    private RoomOptionsListener roomOptionsListener;

    public RoomChatAdapter(String currentRol, RoomOptionsListener roomOptionsListener) {
        // Unlocked rooms first, then most recent last message first
        Comparator<Object> comparator = new Comparator<Object>() {
            @Override
            public int compare(final Object elementA, final Object elementB) {
                int res = 0;
                if (elementA instanceof Room && elementB instanceof Room) {
                    Room roomA = (Room) elementA;
                    Room roomB = (Room) elementB;
                    final boolean isLockedA = roomA.isLock();
                    final boolean isLockedB = roomB.isLock();
                    if (isLockedA == isLockedB) {
                        res = Long.compare(roomB.getTimestampLastMessage(), roomA.getTimestampLastMessage());
                    } else {
                        if (isLockedA) {
                            res = 1;
                        } else {
                            res = -1;
                        }
                    }
                }
                return res;
            }
        };
        _collection = new SortedList<>(comparator);
        this.currentRol = currentRol;
        this.clientChannels = SOSChat.getConfig().getClientChannels();
        this.roomOptionsListener = roomOptionsListener;
    }

    public void setGoPremiumAction(PremiumImage.GoPremiumAction goPremiumAction) {
        if (this.goPremiumAction != null) {
            _collection.remove(this.goPremiumAction);
        }
        this.goPremiumAction = goPremiumAction;
        if (goPremiumAction != null) {
            _collection.addWithoutSort(PREMIUM_POSITION, this.goPremiumAction);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder vh = null;
        if (viewType == TYPE_ROOM) {
            vh = RoomChatHolder.newInstance(viewGroup, this.currentRol, this.clientChannels);
        } else if (viewType == TYPE_PREMIUM) {
            vh = PremiumHolder.newInstance(viewGroup, this);
        }
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 0;
        Object item = getElement(position);
        if (item instanceof Room) {
            type = TYPE_ROOM;
        } else if (item instanceof PremiumImage.GoPremiumAction) {
            type = TYPE_PREMIUM;
        } else {
            final RuntimeException exc = new RuntimeException("Unknown object: " + item);
            Crashlytics.logException(exc);
        }
        return type;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder roomChatHolder, int position) {
        if (roomChatHolder instanceof RoomChatHolder) {
            RoomChatHolder roomHolder = (RoomChatHolder) roomChatHolder;
            Room room = (Room) getElement(position);
            roomHolder.setRoomOptionsEvent(this.roomOptionsListener);
            roomHolder.bind(room);
        } else if (roomChatHolder instanceof PremiumHolder) {
            PremiumHolder premiumHolder = (PremiumHolder) roomChatHolder;
            int nextPos = position + 1;
            final boolean hasNextItem = nextPos < _collection.size();
            premiumHolder.bind(goPremiumAction, this.roomOptionsListener, hasNextItem);
        }
    }

    public void updateRoom(Room txtRoom) {
        boolean changedRoom = false;
        boolean updated = false;
        if (_collection.contains(txtRoom)) {
            if (_collection.remove(txtRoom)) {
                changedRoom = true;
            }
        }
        updated = addRoom(txtRoom);
        updated = changedRoom || updated;
        if (updated) {
            notifyDataSetChanged();
        }
    }

    public void setRooms(List<Room> rooms) {
        _collection.removeAll(rooms);
        _collection.addAll(rooms);
        if (goPremiumAction != null) {
            _collection.remove(goPremiumAction);
            _collection.addWithoutSort(PREMIUM_POSITION, goPremiumAction);
        }
        notifyDataSetChanged();
    }

    public void animateRoom(String roomId) {
        int pos = -1;
        for (int i = 0; i < _collection.size(); i++) {
            Object item = _collection.get(i);
            if (item instanceof Room) {
                Room room = (Room) item;
                if (room.getKey().equals(roomId)) {
                    pos = i;
                    break;
                }
            }
        }

        if (pos >= 0) {
            notifyItemChanged(pos);
        } else {
            Log.e("animateRoom", "Not found: " + roomId);
        }
    }

    private boolean addRoom(Room txtRoom) {
        if (goPremiumAction != null) {
            _collection.remove(goPremiumAction);
        }
        boolean roomAdded = _collection.add(txtRoom);
        if (goPremiumAction != null) {
            _collection.addWithoutSort(PREMIUM_POSITION, goPremiumAction);
        }
        return roomAdded;
    }

    public void removeRoom(Room txtRoom) {
        if (_collection.contains(txtRoom)) {
            if (_collection.remove(txtRoom)) {
                notifyDataSetChanged();
            }
        }
    }

    public void clear() {
        _collection.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return _collection.size();
    }

    public Object getElement(int position) {
        return _collection.get(position);
    }

    public void updateRoomsAvatar(String uid, String userAvatar) {
        boolean hasChanged = false;
        for (Object roomObj : _collection) {
            if (roomObj instanceof Room) {
                Room room = (Room) roomObj;
                if (uid.equals(room.getUID())) {
                    if (!userAvatar.equals(room.getImage())) {
                        room.setImage(userAvatar);
                        hasChanged = true;
                    }
                }
            }
        }
        if (hasChanged) {
            notifyDataSetChanged();
        }
    }

    public static class RoomEvent {
        private Room room;

        public RoomEvent(Room room) {
            this.room = room;
        }

        public Room getRoom() {
            return room;
        }
    }

    public interface RoomOptionsListener {
        void onRoomOptionsSelected(View v, Room room);

        void onGoPremiumSelected(PremiumImage.GoPremiumAction goPremiumAction);
    }
}

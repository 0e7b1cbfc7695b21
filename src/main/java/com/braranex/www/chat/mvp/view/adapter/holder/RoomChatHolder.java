/*
 * Renders one chat room row: title or username, circular avatar, a summary of the last message,
 * unread count or lock, time, delivery ticks, the support channel's highlight and tag, and, for
 * admins, a first-query badge and the client's name. The room is stored as optionsIB's tag during
 * bind, and onClick reads it back. A tap on the options button goes to the RoomOptionsListener,
 * and a tap anywhere else posts a RoomEvent on the event bus.
 */
package com.braranex.www.chat.mvp.view.adapter.holder;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.norreto.sos.core.android.glide.GlideApp;
import com.norreto.sos.core.utils.CoreUtils;
import com.braranex.www.chat.R;
import com.braranex.www.chat.SOSChat;
import com.braranex.www.chat.core.util.SOSEventBus;
import com.braranex.www.chat.core.util.StringUtil;
import com.braranex.www.chat.mvp.model.ChannelMVP;
import com.braranex.www.chat.mvp.model.MessageMVP;
import com.braranex.www.chat.mvp.model.Room;
import com.braranex.www.chat.mvp.view.adapter.RoomChatAdapter;

public class RoomChatHolder extends CommonViewHolder<Room> implements View.OnClickListener {

    private String currentRol;
    /**
     * Channels that getChannel searches to style a room by its support channel; they are iterated
     * directly, so the array must not be null.
     */
    private ChannelMVP[] clientChannels;
    private RoomChatAdapter.RoomOptionsListener roomOptionsListener;

    private View list_item_chat_CL;
    private ImageView photoIV;
    private ImageView typeRoomChatIV;
    private TextView nameRoomChatTV;
    private TextView usernameRoomChatTV;
    private TextView lastTextMessageRoomChatTV;
    private TextView numberMessageChatTV;
    private TextView timestampTV;
    private ImageView lockIM;
    private ImageView doubleCheckIV;
    private ImageButton optionsIB;
    private TextView channelTV;
    private View primeraConsultaLY;
    private TextView list_item_chat_usernameTV;

    public static RoomChatHolder newInstance(ViewGroup parent, String currentRol, ChannelMVP[] clientChannels) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_room_chat, parent, false);
        return new RoomChatHolder(view, currentRol, clientChannels);
    }

    /**
     * Private constructor; newInstance inflates item_room_chat and calls it.
     */
    private RoomChatHolder(View itemView, String currentRol, ChannelMVP[] clientChannels) {
        super(itemView);
        this.currentRol = currentRol;
        this.clientChannels = clientChannels;

        list_item_chat_CL = itemView.findViewById(R.id.list_item_chat_CL);
        photoIV = itemView.findViewById(R.id.list_item_chat_img);
        typeRoomChatIV = itemView.findViewById(R.id.typeRoomChatIV);
        nameRoomChatTV = itemView.findViewById(R.id.nameRoomChatTV);
        usernameRoomChatTV = itemView.findViewById(R.id.usernameRoomChatTV);
        lastTextMessageRoomChatTV = itemView.findViewById(R.id.lastTextMessageRoomChatTV);
        numberMessageChatTV = itemView.findViewById(R.id.numberMessageChatTV);
        timestampTV = itemView.findViewById(R.id.timestampTV);
        lockIM = itemView.findViewById(R.id.lockIM);
        doubleCheckIV = itemView.findViewById(R.id.doubleCheckIV);
        optionsIB = itemView.findViewById(R.id.optionsIB);
        // The options button and the whole row share this listener; onClick tells them apart by
        // view id.
        optionsIB.setOnClickListener(this);
        channelTV = itemView.findViewById(R.id.channelTV);
        primeraConsultaLY = itemView.findViewById(R.id.primeraConsultaLY);
        list_item_chat_usernameTV = itemView.findViewById(R.id.list_item_chat_usernameTV);
        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(Room room) {
        String name = StringUtil.getTitle(room.getName());
        // An admin sees the room's username in place of its title when the config allows it for
        // this room id.
        if ("admin".equals(currentRol)) {
            if (SOSChat.getConfig().showUsernameToAdmin(room.getRoomId())) {
                name = room.getUsername();
            }
        }
        GlideApp.with(itemView)
                .load(room.getImage())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .error(R.drawable.default_perfil)
                .into(photoIV);
        nameRoomChatTV.setText(name);
        usernameRoomChatTV.setVisibility(View.GONE);

        String message = room.getLastTextMessage();

        // Audio and image messages show a label and an icon, lesson messages show a label without
        // an icon, and any other type shows the raw last text. Types are compared ignoring case.
        if ("audio".equalsIgnoreCase(room.getLastMessageType())) {
            message = itemView.getContext().getString(R.string.message_type_audio);
            typeRoomChatIV.setImageResource(R.drawable.ic_microfono);
            typeRoomChatIV.setVisibility(View.VISIBLE);
        } else if ("image".equalsIgnoreCase(room.getLastMessageType())) {
            message = itemView.getContext().getString(R.string.message_type_photo);
            typeRoomChatIV.setImageResource(R.drawable.ic_round_photo_camera);
            typeRoomChatIV.setVisibility(View.VISIBLE);
        } else if ("lesson".equalsIgnoreCase(room.getLastMessageType())) {
            message = itemView.getContext().getString(R.string.message_type_lesson);
            typeRoomChatIV.setVisibility(View.GONE);
        } else {
            typeRoomChatIV.setVisibility(View.GONE);
        }

        lastTextMessageRoomChatTV.setText(StringUtil.safeString(message));
        // The room is kept on the button's tag so onClick can find it for both kinds of tap.
        optionsIB.setTag(room);
        // A locked room shows the lock and hides the unread count and options button. INVISIBLE
        // keeps their space, so the row does not shift.
        if (room.isLock()) {
            lockIM.setVisibility(View.VISIBLE);
            numberMessageChatTV.setVisibility(View.INVISIBLE);
            optionsIB.setVisibility(View.INVISIBLE);
        } else {
            lockIM.setVisibility(View.GONE);
            // The badge is visible only for a non-zero count, e.g. 3 shows "3" and 0 hides it.
            numberMessageChatTV.setVisibility(room.getCount() != 0 ? View.VISIBLE : View.INVISIBLE);
            numberMessageChatTV.setText(Long.toString(room.getCount()));
            optionsIB.setVisibility(View.VISIBLE);
        }

        // A YESTERDAY value, in any case, is replaced by the localized word, and any other value
        // is shown as given. The value must not be null.
        String today = room.getTimestampFormat();
        timestampTV.setText(today.equalsIgnoreCase("YESTERDAY") ?
                itemView.getResources().getString(R.string.yesterday) : today);


        if (room.getIssue() != null) {

            // Ticks appear only when the issue's last message was sent by the current role: SENT,
            // RECEIVED and READED each get their own icon, and any other status hides the ticks
            // while keeping their space.
            if (room.getIssue().getLastMessage() != null && currentRol.equals(room.getIssue().getLastMessage().getRol())) {

                switch (MessageMVP.getStatus(room.getIssue().getLastMessage())) {
                    case SENT:
                        doubleCheckIV.setImageResource(R.drawable.ic_check_sent);
                        doubleCheckIV.setVisibility(View.VISIBLE);
                        break;
                    case RECEIVED:
                        doubleCheckIV.setImageResource(R.drawable.ic_check_received);
                        doubleCheckIV.setVisibility(View.VISIBLE);
                        break;
                    case READED:
                        doubleCheckIV.setImageResource(R.drawable.ic_doublecheck);
                        doubleCheckIV.setVisibility(View.VISIBLE);
                        break;
                    default:
                        doubleCheckIV.setVisibility(View.INVISIBLE);
                        break;
                }
            } else {
                doubleCheckIV.setVisibility(View.GONE);
            }


            // Matches the issue's support channel against the client channels by id, ignoring
            // case.
            ChannelMVP clientChannel = getChannel(room.getIssue().getSupportChannels());

            // The tag and background are reset before styling because holders are reused, so an
            // earlier row's highlight does not remain.
            channelTV.setVisibility(View.INVISIBLE);
            list_item_chat_CL.setBackgroundResource(R.drawable.marco_blanco);

            if (clientChannel != null) {
                if (!StringUtil.empty(clientChannel.highlighted)) {
                    // highlighted is parsed as a colour, e.g. "#FFEB3B". A value that cannot be
                    // parsed falls back to the grey frame.
                    try {
                        list_item_chat_CL.setBackgroundColor(Color.parseColor(clientChannel.highlighted));
                    } catch (Exception ex) {
                        list_item_chat_CL.setBackgroundResource(R.drawable.marco_gris);
                    }
                }
                // The tag shows only when show_tag is set and the description is not empty.
                if (clientChannel.show_tag) {
                    if (!StringUtil.empty(clientChannel.description)) {
                        channelTV.setText(clientChannel.description);
                        channelTV.setVisibility(View.VISIBLE);
                    }
                }
            }

            if ("admin".equals(currentRol)) {
                Integer tutorialCounter = room.getIssue().getTutorialCounter();
                // The first-query badge shows only for a counter of exactly 1. Null is checked
                // before unboxing, so a missing counter hides the badge.
                if (tutorialCounter != null && tutorialCounter == 1) {
                    primeraConsultaLY.setVisibility(View.VISIBLE);
                } else {
                    primeraConsultaLY.setVisibility(View.GONE);
                }

                // When the profile has a name, it replaces the photo, with each space turned into
                // a line break so "First Last" shows on two lines. With no name, the photo is
                // shown.
                String nombre = room.getIssue().getProfileData() != null ? room.getIssue().getProfileData().get("nombre") : null;
                if (CoreUtils.empty(nombre)) {
                    list_item_chat_usernameTV.setVisibility(View.GONE);
                    photoIV.setVisibility(View.VISIBLE);
                } else {
                    nombre = nombre.trim().replace(" ", "\n");
                    list_item_chat_usernameTV.setText(nombre);
                    list_item_chat_usernameTV.setVisibility(View.VISIBLE);
                    photoIV.setVisibility(View.INVISIBLE);
                }
            } else {
                primeraConsultaLY.setVisibility(View.GONE);
                list_item_chat_usernameTV.setVisibility(View.GONE);
                photoIV.setVisibility(View.VISIBLE);
            }
        } else {
            doubleCheckIV.setVisibility(View.GONE);
            channelTV.setVisibility(View.INVISIBLE);
            list_item_chat_CL.setBackgroundResource(R.drawable.marco_blanco);
            primeraConsultaLY.setVisibility(View.GONE);
            list_item_chat_usernameTV.setVisibility(View.GONE);
            photoIV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Linear search that returns the first channel whose firebaseId matches, ignoring case, or
     * null when none does.
     */
    private ChannelMVP getChannel(String firebaseId) {
        for (ChannelMVP clientChannel : clientChannels) {
            if (clientChannel.firebaseId.equalsIgnoreCase(firebaseId)) {
                return clientChannel;
            }
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        // The options button gets the room from its own tag. Other taps read it from optionsIB,
        // which bind always tags.
        if (view.getId() == R.id.optionsIB) {
            Room room = (Room) view.getTag();
            if (roomOptionsListener != null) {
                roomOptionsListener.onRoomOptionsSelected(view, room);
            }
        } else {
            Room room = (Room) optionsIB.getTag();
            SOSEventBus.getInstance().post(new RoomChatAdapter.RoomEvent(room));
        }
    }

    /**
     * Until this is called, taps on the options button are ignored.
     */
    public void setRoomOptionsEvent(RoomChatAdapter.RoomOptionsListener roomOptionsListener) {
        this.roomOptionsListener = roomOptionsListener;
    }
}

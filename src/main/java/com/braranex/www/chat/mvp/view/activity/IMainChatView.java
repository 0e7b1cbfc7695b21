/*
 * Room-list view callbacks: add, remove or update a single Room in the list, and open a chat from
 * a Bundle.
 */
package com.braranex.www.chat.mvp.view.activity;

import android.os.Bundle;

import com.braranex.www.chat.core.mvp.IContractChat;
import com.braranex.www.chat.mvp.model.Room;

public interface IMainChatView extends IContractChat.View {

    void removeRoomInRecycler(Room room);

    void addRoomInRecycler(Room room);

    void updateRoomInRecycler(Room room);

    void goActivityChat(Bundle bundle);
}

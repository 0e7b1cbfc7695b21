/*
 * Contract for the rooms-list presenter: it loads rooms and receives the user's email, email and
 * rol.
 */
package com.braranex.www.chat.mvp.presenter.activity;

import com.braranex.www.chat.core.mvp.IContractChat;

public interface IMainChatPresenter extends IContractChat.Presenter {
    void loadDataRooms();

    void setUserEmail(String userEmail);

    void setEmail(String email);

    void setRol(String rol);
}

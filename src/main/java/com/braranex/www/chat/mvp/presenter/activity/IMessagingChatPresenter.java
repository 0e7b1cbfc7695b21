/*
 * Contract for the messaging presenter, covering sending text and lesson images, typing changes,
 * camera clicks, list refresh and the user, username and issue key it works with.
 */
package com.braranex.www.chat.mvp.presenter.activity;

import com.braranex.www.chat.core.mvp.IContractChat;

public interface IMessagingChatPresenter extends IContractChat.Presenter {

    void sendMessage(String message, int typeView);

    void setCurrentUserId(String currentUserId);

    void textChangedInMessageET(String chatText);

    void cameraClick();

    void refreshList(int cantItems);

    void sendMessageLesson(String pathImage);

    void setUsername(String username);

    void setKeyIssue(String keyIssue);
}

/*
 * View callbacks for a messaging screen: bulk and single message list changes, scrolling, clearing
 * the adapter, input and button state, a camera request tied to a File, image preview navigation,
 * screen-lock config and a creating-room indicator.
 */
package com.braranex.www.chat.mvp.view.activity;

import android.os.Bundle;

import com.braranex.www.chat.core.mvp.IContractChat;
import com.braranex.www.chat.mvp.model.MessageMVP;

import java.io.File;
import java.util.List;

public interface IMessagingChatView extends IContractChat.View {


    void addMessagesInRecycler(List<MessageMVP> messages);

    void addMessageInRecycler(MessageMVP message);

    void scrollRecyclerPosition(int position);

    void removeMessageInRecycler(MessageMVP message);

    void updateMessageInRecycler(MessageMVP message);

    void swipeOff();

    void goActivityPreview(Bundle bundle);

    void clearTextMessage();

    void buttonEffectOnOrOff(boolean isDisabled);

    void requestCamera(File file);

    void onClearAdapter();

    void resetContainerHeight();

    void lockScreenConfig(boolean lock);

    void showCreatingRoom(boolean enable);
}

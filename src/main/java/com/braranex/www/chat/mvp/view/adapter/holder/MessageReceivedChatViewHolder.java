/*
 * Holder for received plain-text messages; it adds nothing to the base text and date binding.
 */
package com.braranex.www.chat.mvp.view.adapter.holder;

import android.view.View;

import com.braranex.www.chat.mvp.model.MessageMVP;

public class MessageReceivedChatViewHolder extends MessageChatViewHolder {

    public MessageReceivedChatViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(MessageMVP bean) {
        super.bind(bean);
    }
}

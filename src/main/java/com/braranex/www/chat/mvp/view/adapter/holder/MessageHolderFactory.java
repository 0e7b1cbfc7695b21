package com.braranex.www.chat.mvp.view.adapter.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.braranex.www.chat.R;

public class MessageHolderFactory {

    private LayoutInflater layoutInflater;

    private String currentRol;

    public MessageHolderFactory(Context context, String currentRol) {
        layoutInflater = LayoutInflater.from(context);
        this.currentRol = currentRol;
    }

    // Sent message types are 100..105, received message types are 1124..1129
    public MessageChatViewHolder createViewHolder(ViewGroup parent, int typeMessage) {
        View view;
        MessageChatViewHolder holder = null;
        switch (typeMessage){
            case 100:{
                view = layoutInflater.inflate(R.layout.item_sent_chat, parent, false);
                holder = new MessageSentChatViewHolder(view);
            }break;
            case 1124:{
                view = layoutInflater.inflate(R.layout.item_received_chat, parent, false);
                holder = new MessageReceivedChatViewHolder(view);
            }break;
            case 101:{
                view = layoutInflater.inflate(R.layout.item_sent_image_chat, parent, false);
                holder = new MessageSentPhotoChatViewHolder(view);
            }break;
            case 103:{
                view = layoutInflater.inflate(R.layout.item_sent_image_text_chat, parent, false);
                holder = new MessageSentPhotoChatViewHolder(view);
            }break;
            case 1125:{
                view = layoutInflater.inflate(R.layout.item_received_image_chat, parent, false);
                holder = new MessageReceivedPhotoChatViewHolder(view);
            }break;
            case 1127:{
                view = layoutInflater.inflate(R.layout.item_received_image_text_chat, parent, false);
                holder = new MessageReceivedPhotoChatViewHolder(view);
            }break;
            case 102:{
                view = layoutInflater.inflate(R.layout.item_sent_voice_chat, parent, false);
                holder = new MessageSentVoiceChatViewHolder(view, currentRol);
            }break;
            case 1126:{
                view = layoutInflater.inflate(R.layout.item_received_voice_chat, parent, false);
                holder = new MessageReceivedVoiceChatViewHolder(view, currentRol);
            }break;
            case 104:{
                view = layoutInflater.inflate(R.layout.item_sent_lesson_chat, parent, false);
                holder = new MessageSentLessonChatViewHolder(view);
            }break;
            case 1128:{
                view = layoutInflater.inflate(R.layout.item_received_lesson_chat, parent, false);
                holder = new MessageReceivedLessonChatViewHolder(view);
            }break;
            case 105:{
                view = layoutInflater.inflate(R.layout.item_sent_file_chat, parent, false);
                holder = new MessageSentFileChatViewHolder(view);
            }break;
            case 1129:{
                view = layoutInflater.inflate(R.layout.item_received_file_chat, parent, false);
                holder = new MessageReceivedFileChatViewHolder(view);
            }break;
            default:
                break;
        }

        return holder;
    }
}

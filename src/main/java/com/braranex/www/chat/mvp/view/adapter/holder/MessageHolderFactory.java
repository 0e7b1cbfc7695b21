/*
 * Maps a message type code to an inflated row layout and its holder class. Sent and received
 * variants exist for text, photo, photo with text, audio, lesson and file messages. The inflater
 * is built once from the given context. The current role string is passed on only to the two voice
 * holders. Photo and photo-with-text types share a holder class per direction but use different
 * layouts. A type code with no matching case yields null, so callers must pass only known codes.
 */
package com.braranex.www.chat.mvp.view.adapter.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.braranex.www.chat.R;
import com.braranex.www.chat.mvp.model.TypeMessage;

public class MessageHolderFactory {

    private LayoutInflater layoutInflater;

    /**
     * Role of the local user, forwarded only to the voice holders.
     */
    private String currentRol;

    public MessageHolderFactory(Context context, String currentRol) {
        layoutInflater = LayoutInflater.from(context);
        this.currentRol = currentRol;
    }

    /**
     * Every case inflates with attachToRoot false, because RecyclerView adds the row view to the
     * parent itself.
     */
    public MessageChatViewHolder createViewHolder(ViewGroup parent, int typeMessage) {
        View view;
        MessageChatViewHolder holder = null;
        switch (typeMessage){
            case TypeMessage.TYPE_MESSAGE_TEXT_SENT:{
                view = layoutInflater.inflate(R.layout.item_sent_chat, parent, false);
                holder = new MessageSentChatViewHolder(view);
            }break;
            case TypeMessage.TYPE_MESSAGE_TEXT_RECEIVED:{
                view = layoutInflater.inflate(R.layout.item_received_chat, parent, false);
                holder = new MessageReceivedChatViewHolder(view);
            }break;
            case TypeMessage.TYPE_MESSAGE_PHOTO_SENT:{
                view = layoutInflater.inflate(R.layout.item_sent_image_chat, parent, false);
                holder = new MessageSentPhotoChatViewHolder(view);
            }break;
            // Same holder class as plain sent photos; only the layout differs.
            case TypeMessage.TYPE_MESSAGE_PHOTO_TEXT_SENT:{
                view = layoutInflater.inflate(R.layout.item_sent_image_text_chat, parent, false);
                holder = new MessageSentPhotoChatViewHolder(view);
            }break;
            case TypeMessage.TYPE_MESSAGE_PHOTO_RECEIVED:{
                view = layoutInflater.inflate(R.layout.item_received_image_chat, parent, false);
                holder = new MessageReceivedPhotoChatViewHolder(view);
            }break;
            case TypeMessage.TYPE_MESSAGE_PHOTO_TEXT_RECEIVED:{
                view = layoutInflater.inflate(R.layout.item_received_image_text_chat, parent, false);
                holder = new MessageReceivedPhotoChatViewHolder(view);
            }break;
            case TypeMessage.TYPE_MESSAGE_AUDIO_SENT:{
                view = layoutInflater.inflate(R.layout.item_sent_voice_chat, parent, false);
                holder = new MessageSentVoiceChatViewHolder(view, currentRol);
            }break;
            case TypeMessage.TYPE_MESSAGE_AUDIO_RECEIVED:{
                view = layoutInflater.inflate(R.layout.item_received_voice_chat, parent, false);
                holder = new MessageReceivedVoiceChatViewHolder(view, currentRol);
            }break;
            case TypeMessage.TYPE_MESSAGE_LESSON_SENT:{
                view = layoutInflater.inflate(R.layout.item_sent_lesson_chat, parent, false);
                holder = new MessageSentLessonChatViewHolder(view);
            }break;
            case TypeMessage.TYPE_MESSAGE_LESSON_RECEIVED:{
                view = layoutInflater.inflate(R.layout.item_received_lesson_chat, parent, false);
                holder = new MessageReceivedLessonChatViewHolder(view);
            }break;
            case TypeMessage.TYPE_MESSAGE_FILE_SENT:{
                view = layoutInflater.inflate(R.layout.item_sent_file_chat, parent, false);
                holder = new MessageSentFileChatViewHolder(view);
            }break;
            case TypeMessage.TYPE_MESSAGE_FILE_RECEIVED:{
                view = layoutInflater.inflate(R.layout.item_received_file_chat, parent, false);
                holder = new MessageReceivedFileChatViewHolder(view);
            }break;
            // An unknown code leaves holder null, and null is returned.
            default:
                break;
        }

        return holder;
    }
}

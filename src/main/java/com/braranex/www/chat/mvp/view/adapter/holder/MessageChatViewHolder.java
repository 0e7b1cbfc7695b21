/*
 * Base holder for chat message rows. bind(bean) shows the timestamp and, when the layout has a
 * message text view, the text with web links made clickable unless a subclass turns linking off.
 * bind(bean, beanBefore) decides whether a date header and a spacer show by comparing the message
 * with the previous one. The bound message is kept in a field for subclass click handling.
 * sendBroadcastDownload wraps a DownloadVoice in an intent restricted to this app's package, so a
 * receiver can fetch the media.
 */
package com.braranex.www.chat.mvp.view.adapter.holder;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.braranex.www.chat.R;
import com.braranex.www.chat.model.dto.MessageDTO;
import com.braranex.www.chat.mvp.model.MessageMVP;

public class MessageChatViewHolder extends CommonViewHolder<MessageMVP> {

    /**
     * Set by both bind methods and read by subclass click handlers, so it is null until the first
     * bind.
     */
    protected MessageMVP message;
    private TextView dateTimestampTV;
    private View marginVI;
    private TextView dateTV;
    private TextView messageChatTV;

    public MessageChatViewHolder(View itemView) {
        super(itemView);
        dateTimestampTV = itemView.findViewById(R.id.dateTimestampTV);
        marginVI = itemView.findViewById(R.id.marginVI);
        dateTV = itemView.findViewById(R.id.dateTV);
        messageChatTV = itemView.findViewById(R.id.messageChatTV);
    }

    @Override
    public void bind(MessageMVP bean) {
        this.message = bean;
        dateTimestampTV.setText(bean.getTimestampFormat(itemView.getContext()));
        // Some layouts given to this holder may have no messageChatTV, and findViewById then
        // returns null. A null message text is shown as empty.
        if(messageChatTV != null){
            String messageText = bean.getMessage();
            messageChatTV.setText(messageText == null ? "" : messageText);
            if(isLinkable())
                Linkify.addLinks(messageChatTV, Linkify.WEB_URLS);
        }
    }

    @Override
    public void bind(MessageMVP bean, MessageMVP beanBefore) {
        this.message = bean;
        String formatTwo = bean.getTimestampFormatTwo();
        // First item (no previous): the date always shows and the spacer hides. Different date
        // from the previous item: the header shows. Same date: the header hides and the spacer
        // shows only when the sender role changes. Example: two messages on one day from different
        // roles give no header and a visible spacer.
        if(beanBefore == null){
            dateTV.setText(formatTwo);
            dateTV.setVisibility(View.VISIBLE);
            marginVI.setVisibility(View.GONE);
        }else{
            String dateBeforeFomat = beanBefore.getTimestampFormatTwo();
            if(!dateBeforeFomat.equals(formatTwo)){
                dateTV.setText(formatTwo);
                dateTV.setVisibility(View.VISIBLE);
                marginVI.setVisibility(View.GONE);
            }else{
                dateTV.setVisibility(View.GONE);
                String role = bean.getRole();
                if(role.equals(beanBefore.getRole())){
                    marginVI.setVisibility(View.GONE);
                }else{
                    marginVI.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The extra is nested: the DownloadVoice sits under "key.download.voice" inside a Bundle
     * stored under "key.download", so a receiver must unwrap both levels. setPackage limits
     * delivery to this app.
     */
    protected void sendBroadcastDownload(DownloadVoice download) {
        Intent myIntent = new Intent("DOWNLOAD_RECEIVER");
        myIntent.setPackage(itemView.getContext().getPackageName());
        Bundle dataBundle = new Bundle();
        dataBundle.putParcelable("key.download.voice", download);
        myIntent.putExtra("key.download", dataBundle);
        itemView.getContext().sendBroadcast(myIntent);
    }

    /**
     * Subclasses return false to skip Linkify for rows whose text should stay plain.
     */
    public boolean isLinkable(){
        return true;
    }

    /**
     * Parcelable pair of the shown message and its stored record, carried by the download
     * broadcast.
     */
    public static class DownloadVoice implements Parcelable{

        private MessageMVP message;
        private MessageDTO messageDTO;
        public DownloadVoice(MessageMVP message, MessageDTO messageDTO) {
            this.message = message;
            this.messageDTO = messageDTO;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them: message first, then
         * messageDTO. Changing one order without the other would swap or corrupt them.
         */
        protected DownloadVoice(Parcel in) {
            message = in.readParcelable(MessageMVP.class.getClassLoader());
            messageDTO = in.readParcelable(MessageDTO.class.getClassLoader());
        }

        public static final Creator<DownloadVoice> CREATOR = new Creator<DownloadVoice>() {
            @Override
            public DownloadVoice createFromParcel(Parcel in) {
                return new DownloadVoice(in);
            }

            @Override
            public DownloadVoice[] newArray(int size) {
                return new DownloadVoice[size];
            }
        };

        public MessageMVP getMessage() {
            return message;
        }

        public MessageDTO getMessageDTO() {
            return messageDTO;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(message, flags);
            dest.writeParcelable(messageDTO, flags);
        }
    }
}

/*
 * Shows a sent photo with its upload progress and a caption. `bind` prefers the local file named
 * by the stored record when it still exists, then the remote link, and otherwise shows an error
 * icon. Whichever source is loaded is also registered with the shared `PreviewImageListener`, so
 * tapping the image previews that same source.
 */
package com.braranex.www.chat.mvp.view.adapter.holder;

import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braranex.www.chat.R;
import com.braranex.www.chat.core.util.StringUtil;
import com.braranex.www.chat.model.dao.MessageDao;
import com.braranex.www.chat.model.dto.MessageDTO;
import com.braranex.www.chat.mvp.model.MessageMVP;

import java.io.File;

public class MessageSentPhotoChatViewHolder extends MessageSentChatViewHolder {

    private static final String TAG_CLAZZ = MessageSentPhotoChatViewHolder.class.getName();

    private ImageView photoMessageIV;
    private ProgressBar photoProgressBar;
    private TextView counterProgress;
    private TextView messageChatTV;

    public MessageSentPhotoChatViewHolder(View itemView) {
        super(itemView);
        photoMessageIV = itemView.findViewById(R.id.photoMessageIV);
        photoMessageIV.setOnClickListener(PreviewImageListener.getInstance());
        photoProgressBar = itemView.findViewById(R.id.photoProgressBar);
        counterProgress = itemView.findViewById(R.id.counterProgress);
        messageChatTV = itemView.findViewById(R.id.messageChatTV);
    }

    @Override
    public void bind(MessageMVP message) {
        super.bind(message);
        MessageDao messageDao = new MessageDao(itemView.getContext());
        MessageDTO messageDTO = messageDao.findById(message.getKey());
        String photoDirName = null;
        // A stored record counts only if its file exists. Otherwise `photoDirName` stays null and
        // the link is used instead.
        if(messageDTO != null){
            String photoDir = messageDTO.getNameFile();
            if(new File(photoDir).exists()){
                photoDirName = photoDir;
            }
        }
        if(!StringUtil.empty(photoDirName)){
            loadPhoto(photoMessageIV, photoDirName, R.drawable.ic_round_insert_photo_one);
            PreviewImageListener.setCurrentPhotoURL(photoMessageIV, photoDirName);
        }else if(StringUtil.empty(message.getLink())){
            photoMessageIV.setImageResource(R.drawable.ic_round_error);
        }else{
            loadPhoto(photoMessageIV, message.getLink(), R.drawable.ic_round_insert_photo_one);
            PreviewImageListener.setCurrentPhotoURL(photoMessageIV, message.getLink());
        }

        // An empty link with non-negative progress means the upload is still running, so the bar
        // is shown. Progress is set on both branches so a hidden bar does not keep a stale value.
        if(StringUtil.empty(message.getLink()) && message.getProgress() >= 0){
            photoProgressBar.setVisibility(View.VISIBLE);
            photoProgressBar.setProgress(message.getProgress());
        }else{
            photoProgressBar.setVisibility(View.INVISIBLE);
            photoProgressBar.setProgress(message.getProgress());
        }

        if(messageChatTV != null){
            String text = message.getMessage();
            messageChatTV.setText(text == null ? "" : text);
            // Turns web URLs in the caption into clickable links after the text is set.
            Linkify.addLinks(messageChatTV, Linkify.WEB_URLS);
        }
    }
}

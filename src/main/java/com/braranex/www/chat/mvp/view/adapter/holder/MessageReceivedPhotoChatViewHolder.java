/*
 * Holder for received photo messages. After the base text binding it loads the message link as a
 * center-cropped, rounded image, with a photo icon used on error. It records the link on the view
 * so the shared preview listener can open it on tap.
 */
package com.braranex.www.chat.mvp.view.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braranex.www.chat.R;
import com.braranex.www.chat.model.dao.IDao;
import com.braranex.www.chat.model.dao.MessageDao;
import com.braranex.www.chat.model.dto.MessageDTO;
import com.braranex.www.chat.mvp.model.MessageMVP;

public class MessageReceivedPhotoChatViewHolder extends MessageChatViewHolder {

    private static final String TAG_CLAZZ = "com.braranex.www.chat.mvp.view.adapter.holder.MessageReceivedPhotoChatViewHolder";

    private IDao<MessageDTO> messageDao;

    private boolean isLock = false;

    private ImageView photoMessageIV;
    private ProgressBar photoProgressBar;
    private TextView counterProgress;

    public MessageReceivedPhotoChatViewHolder(View itemView) {
        super(itemView);
        messageDao = new MessageDao(itemView.getContext());

        photoMessageIV = itemView.findViewById(R.id.photoMessageIV);
        photoMessageIV.setOnClickListener(PreviewImageListener.getInstance());
        photoProgressBar = itemView.findViewById(R.id.photoProgressBar);
        counterProgress = itemView.findViewById(R.id.counterProgress);
    }

    @Override
    public void bind(MessageMVP bean) {
        super.bind(bean);
        // The base class tag check skips the Glide request when this view already shows the same
        // non-empty link.
        loadPhoto(photoMessageIV, bean.getLink(), R.drawable.ic_round_insert_photo_one);
        PreviewImageListener.setCurrentPhotoURL(photoMessageIV, bean.getLink());
    }
}

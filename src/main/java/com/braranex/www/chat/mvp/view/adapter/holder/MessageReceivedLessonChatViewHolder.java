/*
 * Holder for received lesson recommendations. The message text is a lesson id, which the app
 * config turns into a photo URL and a title. A "recommended lesson" header shows on the first row
 * or when the previous message has a different type. Taps on the photo or the title open the
 * lesson through the config.
 */
package com.braranex.www.chat.mvp.view.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norreto.sos.core.android.glide.GlideApp;
import com.braranex.www.chat.R;
import com.braranex.www.chat.SOSChat;
import com.braranex.www.chat.core.util.StringUtil;
import com.braranex.www.chat.mvp.model.MessageMVP;

public class MessageReceivedLessonChatViewHolder extends MessageChatViewHolder implements View.OnClickListener {

    private TextView recommendedLessonTV;
    private TextView messageChatTV;
    private ImageView photoIV;

    public MessageReceivedLessonChatViewHolder(View itemView) {
        super(itemView);
        recommendedLessonTV = itemView.findViewById(R.id.recommendedLessonTV);
        photoIV = itemView.findViewById(R.id.photoIV);
        photoIV.setOnClickListener(this);
        messageChatTV = (TextView) itemView.findViewById(R.id.messageChatTV);
        messageChatTV.setOnClickListener(this);
    }

    @Override
    public void bind(MessageMVP bean, MessageMVP beanBefore) {
        super.bind(bean, beanBefore);
        // Example: two lesson messages in a row show the header only on the first one.
        if(beanBefore == null || !beanBefore.getType().equals(bean.getType())){
            recommendedLessonTV.setVisibility(View.VISIBLE);
        }else{
            recommendedLessonTV.setVisibility(View.GONE);
        }
        String lessonId = bean.getMessage();
        String photo = SOSChat.getConfig().getLessonPhoto(lessonId);
        GlideApp.with(itemView).load(photo).error(SOSChat.getConfig().getAppResourceIcon()).into(photoIV);
        String lessonTitle = SOSChat.getConfig().getLessonTitle(lessonId);
        // A missing title shows empty text. Otherwise the title is wrapped in underlined anchor
        // HTML so it looks like a link.
        messageChatTV.setText(lessonTitle == null ? "" :
                StringUtil.fromHtml("<a><u>" + lessonTitle + "</u></a>"));
    }

    @Override
    public void onClick(View v) {
        // Uses the message kept by the last bind, so a click before any bind would find it null.
        String lessonId = message.getMessage();
        SOSChat.getConfig().goLesson(v.getContext(), lessonId);
    }
}

/*
 * Shows a sent lesson recommendation. The message text is used as a lesson id, and `SOSChat`
 * config resolves it to a photo and a title. Clicking the photo or the title hands that id to
 * `goLesson`.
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

public class MessageSentLessonChatViewHolder extends MessageSentChatViewHolder implements View.OnClickListener{

    private TextView recommendedLessonTV;
    private ImageView photoIV;
    private TextView messageChatTV;

    public MessageSentLessonChatViewHolder(View view) {
        super(view);
        recommendedLessonTV = view.findViewById(R.id.recommendedLessonTV);
        photoIV = view.findViewById(R.id.photoIV);
        photoIV.setOnClickListener(this);
        messageChatTV = view.findViewById(R.id.messageChatTV);
        messageChatTV.setOnClickListener(this);
    }

    @Override
    public void bind(MessageMVP message, MessageMVP messagePrevious) {
        // Uses the two-argument `bind`, because the header depends on the message before it.
        super.bind(message, messagePrevious);

        // The "recommended lesson" header is hidden when the previous message has the same type,
        // so a run of lesson messages shows it only on the first.
        if(messagePrevious != null
                && messagePrevious.getType().equals(message.getType())) recommendedLessonTV.setVisibility(View.GONE);
        else recommendedLessonTV.setVisibility(View.VISIBLE);

        String lessonId = message.getMessage();
        String photoLesson = SOSChat.getConfig().getLessonPhoto(lessonId);
        // If the lesson photo fails to load, the app icon from config is shown instead.
        GlideApp.with(itemView)
                .load(photoLesson)
                .error(SOSChat.getConfig().getAppResourceIcon())
                .into(photoIV);

        String lessonTitle = SOSChat.getConfig().getLessonTitle(lessonId);
        // A null title shows empty text. Otherwise the title is wrapped in underlined link markup
        // so it looks clickable.
        messageChatTV.setText(lessonTitle == null ? "" : StringUtil.fromHtml("<a><u>" + lessonTitle + "</u></a>" ));
    }

    @Override
    public void onClick(View v) {
        String lessonId = message.getMessage();
        SOSChat.getConfig().goLesson(v.getContext(), lessonId);
    }
}

/*
 * Shows a sent message together with a delivery mark chosen from the message status.
 */
package com.braranex.www.chat.mvp.view.adapter.holder;

import android.view.View;
import android.widget.ImageView;

import com.braranex.www.chat.R;
import com.braranex.www.chat.mvp.model.MessageMVP;

public class MessageSentChatViewHolder extends MessageChatViewHolder{

    private ImageView doubleCheckIV;

    public MessageSentChatViewHolder(View itemView) {
        super(itemView);
        doubleCheckIV = itemView.findViewById(R.id.doubleCheckIV);
    }

    @Override
    public void bind(MessageMVP message) {
        super.bind(message);
        MessageMVP.STATUS status = message.getStatus();
        // Each known status has its own check icon. Any other value hides the mark with
        // `INVISIBLE`, which keeps its layout space.
        switch (status){
            case SENT:
                doubleCheckIV.setImageResource(R.drawable.ic_check_sent);
                doubleCheckIV.setVisibility(View.VISIBLE);
                break;
            case RECEIVED:
                doubleCheckIV.setImageResource(R.drawable.ic_check_received);
                doubleCheckIV.setVisibility(View.VISIBLE);
                break;
            case READED:
                doubleCheckIV.setImageResource(R.drawable.ic_doublecheck);
                doubleCheckIV.setVisibility(View.VISIBLE);
                break;
            default:
                doubleCheckIV.setVisibility(View.INVISIBLE);
                break;
        }
    }
}

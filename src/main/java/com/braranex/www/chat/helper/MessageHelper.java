package com.braranex.www.chat.helper;

import android.content.Context;

/**
 * The helper of the messages table, which CommonHelper creates.
 */
public class MessageHelper extends CommonHelper {
    public MessageHelper(Context context) {
        super(context);
    }
}

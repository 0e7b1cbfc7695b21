/*
 * Shows a user profile card: a circular photo that opens a preview on click, and an HTML text
 * block built from the titled profile entries returned by the app config. Each entry becomes a
 * bold "key:" label followed by its value, or an italic not-available string when the value is
 * empty, one entry per line. Unlike the base class helpers, the photo is requested from Glide on
 * every bind. The bind that takes a previous item does nothing.
 */
package com.braranex.www.chat.mvp.view.adapter.holder;

import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.norreto.sos.core.android.glide.GlideApp;
import com.norreto.sos.core.utils.CoreUtils;
import com.braranex.www.chat.R;
import com.braranex.www.chat.SOSChat;
import com.braranex.www.chat.core.util.StringUtil;

import java.util.List;
import java.util.Map;

public class MessageProfileInfoViewHolder extends CommonViewHolder<Map<String,String>> {

    private TextView messageChatTV;
    private TextView dateTV;
    private ImageView photoIV;
    private View view;

    public MessageProfileInfoViewHolder(View itemView) {
        super(itemView);
        view = itemView;
        messageChatTV = itemView.findViewById(R.id.messageChatTV);
        dateTV = itemView.findViewById(R.id.dateTV);
        photoIV = itemView.findViewById(R.id.photoIV);
        photoIV.setOnClickListener(PreviewImageListener.getInstance());
    }

    @Override
    public void bind(Map<String, String> bean) {
        // Binding without a URL passes an empty photo URL, leaving the default profile drawable as
        // the error image.
        bind(bean, "");
    }

    public void bind(Map<String, String> profile, String photoURL){
        Spanned profileData = transformProfileData(SOSChat.getConfig().getTitledProfileData(profile));
        messageChatTV.setText(profileData);
        GlideApp.with(photoIV).load(photoURL).error(R.drawable.default_perfil)
                .apply(RequestOptions.bitmapTransform(new CircleCrop())).into(photoIV);
        // Records the URL on the view so the shared click listener knows which image to preview.
        PreviewImageListener.setCurrentPhotoURL(photoIV, photoURL);
    }

    private Spanned transformProfileData(List<Map.Entry<String, String>> profile) {
        StringBuilder sb = new StringBuilder();
        for(Map.Entry<String, String> data : profile){
            // An entry with an empty key gets no label, only its value. Example: ("Name", "Ana")
            // becomes "<b>Name:</b> Ana<br />"; ("Age", null) becomes "<b>Age:</b> " followed by
            // the italic not-available text.
            if(!CoreUtils.empty(data.getKey())){
                sb.append("<b>");
                sb.append(data.getKey());
                sb.append(":</b> ");
            }
            if(data.getValue() == null || data.getValue().isEmpty()){
                sb.append("<i>");
                sb.append(view.getContext().getString(R.string.not_available));
                sb.append("</i>");
            }else{
                sb.append(data.getValue());
            }
            sb.append("<br />");
        }
        String result = sb.toString();
        return StringUtil.fromHtml(result);
    }

    @Override
    public void bind(Map<String, String> bean, Map<String, String> beanBefore) {
    }
}

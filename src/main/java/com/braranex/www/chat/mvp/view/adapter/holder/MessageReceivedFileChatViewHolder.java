/*
 * Holder for received file messages. On bind it looks up the stored record for the message and
 * picks a state. With no valid link it shows an error icon. With no downloaded record it sends a
 * download broadcast at once. With a downloaded record it shows a download button when the local
 * file is gone, or hides the icon when the file is ready to open. A click then either requests the
 * download again or opens the local file with its MIME type. The file extension is shown in two
 * sizes.
 */
package com.braranex.www.chat.mvp.view.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norreto.sos.core.android.utils.AndroidUtils;
import com.braranex.www.chat.R;
import com.braranex.www.chat.core.FileUtil;
import com.braranex.www.chat.core.util.StringUtil;
import com.braranex.www.chat.model.dao.IDao;
import com.braranex.www.chat.model.dao.MessageDao;
import com.braranex.www.chat.model.dto.MessageDTO;
import com.braranex.www.chat.mvp.model.MessageMVP;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class MessageReceivedFileChatViewHolder
        extends MessageChatViewHolder
        implements View.OnClickListener {

    private static final String CLAZZ = "com.braranex.www.chat.mvp.view.adapter.holder.MessageReceivedFileChatViewHolder";

    private static final DateFormat dateFormat = new SimpleDateFormat("m:ss");

    /**
     * NONE means a click does nothing. DOWNLOAD means the local file is missing and a tap requests
     * it again. READY means the file exists and a tap on the card opens it.
     */
    private static int NONE = -1;
    private static int READY = 1;
    private static int DOWNLOAD = 2;

    /**
     * Holder state written by bind and read by onClick; the next bind of a recycled holder
     * overwrites it.
     */
    private int status = NONE;

    private IDao<MessageDTO> messageDao;

    /**
     * Stored record for the bound message, or null when there is none. onClick uses it both for
     * the download request and for the file path.
     */
    private MessageDTO messageDTO;

    private MessageMVP messageDownload;

    private String currentRol;

    private ImageView voicePlayIV;
    private TextView fileExtensionTV;
    private TextView fileExtensionBigTV;
    private ProgressBar photoProgressBar;

    public MessageReceivedFileChatViewHolder(View itemView) {
        super(itemView);
        messageDao = new MessageDao(itemView.getContext());
        this.currentRol = currentRol;
        // The card and the status icon share this listener; onClick tells them apart by state and
        // view id.
        itemView.findViewById(R.id.fileCL).setOnClickListener(this);
        fileExtensionBigTV = itemView.findViewById(R.id.fileExtensionBigTV);
        photoProgressBar = itemView.findViewById(R.id.photoProgressBar);
        voicePlayIV = itemView.findViewById(R.id.voicePlayIV);
        fileExtensionTV = itemView.findViewById(R.id.fileExtensionTV);
    }


    @Override
    public void bind(MessageMVP bean) {
        bind(bean, "");
    }

    public void bind(MessageMVP bean, String currentUserKey) {
        // The base bind sets the message field, timestamp and text before the file state is worked
        // out.
        super.bind(bean);

        messageDTO = messageDao.findById(bean.getKey());
        // A null, empty or "FILE_DOES_NOT_EXISTS" link (any case) means there is nothing to fetch:
        // the error icon shows, status stays NONE, and the icon gets no click listener in this
        // branch.
        if(bean.getLink() == null
                || bean.getLink().isEmpty()
                || bean.getLink().equalsIgnoreCase("FILE_DOES_NOT_EXISTS")){
            photoProgressBar.setVisibility(View.INVISIBLE);
            voicePlayIV.setVisibility(View.VISIBLE);
            voicePlayIV.setImageResource(R.drawable.ic_round_error);
            status = NONE;
        }else{
            // With no record, or one not marked downloaded, the download starts on bind using a
            // new MessageDTO copied from the bean's fields. Both status views are hidden, and each
            // such bind sends another broadcast.
            if(messageDTO == null || !messageDTO.isDownload()){
                status = NONE;
                voicePlayIV.setVisibility(View.GONE);
                photoProgressBar.setVisibility(View.GONE);
                MessageDTO messageDTOOther = new MessageDTO(bean.getKey(), bean.getMessage(),
                        bean.getLink(), bean.getType(), bean.getTimestamp(), bean.getUsername(),
                        true, false, "test", bean.getIssue());
                sendBroadcastDownload(new MessageChatViewHolder.DownloadVoice(bean, messageDTOOther));
            }else{
                String uriPath = messageDTO.getNameFile();
                File fileTemp = new File(uriPath);
                // The record says downloaded but the file is missing. The download icon shows, and
                // the bean is kept so onClick can request it again.
                if(!fileTemp.exists()){
                    photoProgressBar.setVisibility(View.INVISIBLE);
                    voicePlayIV.setVisibility(View.VISIBLE);
                    voicePlayIV.setImageResource(R.drawable.ic_round_get_app_one);
                    messageDownload = bean;
                    status = DOWNLOAD;
                }else{
                    voicePlayIV.setVisibility(View.GONE);
                    photoProgressBar.setVisibility(View.GONE);
                    voicePlayIV.setImageResource(R.drawable.ic_round_play_arrow_two);
                    status = READY;
                }
            }

            voicePlayIV.setOnClickListener(this);
        }
        String extension = FileUtil.getExtension(bean.getMessage());
        // A null or empty extension becomes blank; the big view shows it upper-cased, the small
        // one as is.
        extension = StringUtil.empty(extension) ? "" : extension;
        fileExtensionBigTV.setText(extension.toUpperCase());
        fileExtensionTV.setText(extension);
    }

    /**
     * Turns off Linkify so the file name text is shown without links.
     */
    @Override
    public boolean isLinkable() {
        return false;
    }

    /**
     * Metodo donde se colocan las acciones a desencadenar cuando la vista fue pulsada aplicando los
     * criterios definidos en {@link View.OnClickListener}
     *
     * @param v Vista con la que se interactuó
     */
    @Override
    public void onClick(View v) {
        // The DOWNLOAD check comes first, so in that state a tap on either the card or the icon
        // re-sends the request. The progress bar replaces the icon until a later bind changes
        // them.
        if(DOWNLOAD == status && messageDownload != null){
            photoProgressBar.setVisibility(View.VISIBLE);
            voicePlayIV.setVisibility(View.INVISIBLE);
            sendBroadcastDownload(new MessageChatViewHolder.DownloadVoice(messageDownload, messageDTO));
        }else if(v.getId() == R.id.fileCL){
            // Only the card opens the file, and only in READY, using the stored path and the MIME
            // type of the bound message.
            if(READY == status){
                String uriPath = messageDTO.getNameFile();
                String mimeType = this.message.getMimeType();
                AndroidUtils.openFile(itemView.getContext(), uriPath, mimeType);
            }
        }
    }
}

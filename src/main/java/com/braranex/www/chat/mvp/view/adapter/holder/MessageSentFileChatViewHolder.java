/*
 * Shows a sent file message as its extension plus a status icon for download or progress. `bind`
 * resets `status` and chooses `READY`, `DOWNLOAD` or `NONE` from the message link and the stored
 * record. `onClick` reads that state: the icon requests a download, and the file area opens the
 * local file when it is ready. The file-area listener is set once in the constructor, while the
 * icon listener is set again on each bind.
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

public class MessageSentFileChatViewHolder extends MessageSentChatViewHolder
        implements View.OnClickListener {

    private static final String CLAZZ = MessageSentFileChatViewHolder.class.getName();
    private TextView fileExtensionBigTV;
    private ProgressBar photoProgressBar;
    private ImageView voicePlayIV;
    private TextView fileExtensionTV;
    private String voiceName;
    private boolean isPlaying = false;
    MessageDTO messageDTO;
    private IDao<MessageDTO> messageDao;
    private static final DateFormat dateFormat = new SimpleDateFormat("m:ss");
    private static int NONE = -1;
    private static int READY = 1;
    private static int DOWNLOAD = 2;
    private int status = NONE;
    private MessageMVP messageDownload;

    public MessageSentFileChatViewHolder(View view) {
        super(view);
        messageDao = new MessageDao(view.getContext());
        view.findViewById(R.id.fileCL).setOnClickListener(this);
        fileExtensionBigTV = view.findViewById(R.id.fileExtensionBigTV);
        photoProgressBar = view.findViewById(R.id.photoProgressBar);
        voicePlayIV = view.findViewById(R.id.voicePlayIV);
        fileExtensionTV = view.findViewById(R.id.fileExtensionTV);
    }

    @Override
    public void bind(MessageMVP message) {
        super.bind(message);

        // Reset on every bind so a recycled holder does not keep the state of the previous
        // message.
        status = NONE;
        messageDTO = messageDao.findById(message.getKey());
        // An empty link means the upload has not finished, so the progress bar shows the message's
        // progress value.
        if(message.getLink() == null || message.getLink().isEmpty()){
            voicePlayIV.setVisibility(View.INVISIBLE);
            photoProgressBar.setVisibility(View.VISIBLE);
            photoProgressBar.setProgress(message.getProgress());
        }else if(message.getLink().equalsIgnoreCase("FILE_DOES_NOT_EXISTS")){
            photoProgressBar.setVisibility(View.INVISIBLE);
            voicePlayIV.setVisibility(View.VISIBLE);
            voicePlayIV.setImageResource(R.drawable.ic_round_error);
            status = NONE;
        }else if(messageDTO != null && (messageDTO.isUpload() || messageDTO.isDownload())){
            if(!new File(messageDTO.getNameFile()).exists()){
                photoProgressBar.setVisibility(View.INVISIBLE);
                voicePlayIV.setVisibility(View.VISIBLE);
                voicePlayIV.setImageResource(R.drawable.ic_round_get_app_two);
                messageDownload = message;
                status = DOWNLOAD;
            }else{
                voiceName = messageDTO.getNameFile();
                voicePlayIV.setVisibility(View.GONE);
                photoProgressBar.setVisibility(View.GONE);
                status = READY;
            }

        }else if(messageDTO == null){
            photoProgressBar.setVisibility(View.INVISIBLE);
            voicePlayIV.setVisibility(View.VISIBLE);
            voicePlayIV.setImageResource(R.drawable.ic_round_get_app_two);
            messageDownload = message;
            status = DOWNLOAD;
        }
        voicePlayIV.setOnClickListener(this);

        // `getExtension` is called on the message text. An empty result becomes "", so that
        // `toUpperCase` has a string to work on.
        String fileExtension = FileUtil.getExtension(message.getMessage());
        if(StringUtil.empty(fileExtension)){
            fileExtension = "";
        }
        fileExtensionBigTV.setText(fileExtension.toUpperCase());
        fileExtensionTV.setText(fileExtension);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.voicePlayIV){
            // The record is reloaded at click time and built from the message fields if none
            // exists, so the broadcast always carries a record.
            if(DOWNLOAD == status && messageDownload != null){
                photoProgressBar.setVisibility(View.VISIBLE);
                voicePlayIV.setVisibility(View.INVISIBLE);
                messageDTO = messageDao.findById(this.message.getKey());
                if(messageDTO == null){
                    messageDTO = new MessageDTO(
                            this.message.getKey(), this.message.getMessage(), this.message.getLink(),
                            this.message.getType(), Long.valueOf(this.message.getTimestamp()), this.message.getUsername(),
                            true, false, "test", this.message.getIssue()
                    );
                }
                sendBroadcastDownload(new DownloadVoice(messageDownload, messageDTO));
            }
        }else if(v.getId() == R.id.fileCL){
            // Opens the file only in the `READY` state, which is the only state that guarantees
            // the stored file existed at bind time. The message's MIME type is passed to
            // `openFile`.
            if(READY == status){
                String nameFile = messageDTO.getNameFile();
                String mimeType = message.getMimeType();
                AndroidUtils.openFile(itemView.getContext(), nameFile, mimeType);
            }
        }
    }

    @Override
    public boolean isLinkable() {
        return false;
    }
}

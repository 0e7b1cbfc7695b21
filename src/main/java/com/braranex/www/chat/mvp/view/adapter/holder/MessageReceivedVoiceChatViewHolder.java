/*
 * Shows a received voice message and plays it once its audio file is stored on the device. `bind`
 * looks up the stored record for the message and picks one of three states: error with no
 * listeners, download pending, or ready to play. The chosen `status`, `voiceName` and
 * `messageDownload` fields then decide what `onClick` does. Playback goes through a player from
 * `SingleMediaPlayerUtil` whose callbacks update the play icon, the `isPlaying` flag, the seek bar
 * and the time label. Dragging the seek bar moves the active player.
 */
package com.braranex.www.chat.mvp.view.adapter.holder;

import android.media.MediaMetadataRetriever;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.braranex.www.chat.R;
import com.braranex.www.chat.SOSChat;
import com.braranex.www.chat.core.util.MediaPlayerUtil;
import com.braranex.www.chat.core.util.SingleMediaPlayerUtil;
import com.braranex.www.chat.model.dao.IDao;
import com.braranex.www.chat.model.dao.MessageDao;
import com.braranex.www.chat.model.dto.MessageDTO;
import com.braranex.www.chat.mvp.model.MessageMVP;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MessageReceivedVoiceChatViewHolder extends MessageChatViewHolder
        implements View.OnClickListener,SeekBar.OnSeekBarChangeListener{

    private final static String CLAZZ = MessageReceivedVoiceChatViewHolder.class.getName();
    private TextView answerQuestionTV;
    private ImageView photoIV;
    private ImageView voicePlayIV;
    private ProgressBar progressVoicePB;
    private TextView timeRecordingTV;
    private SeekBar voicePositionSB;
    private String voiceName;
    private boolean isPlaying = false;
    private MediaPlayerUtil playerUtil;
    private MessageDTO messageDTO;
    private IDao<MessageDTO> messageDao;
    /**
     * Formats millisecond counts as minutes and seconds. UTC keeps the local offset out of the
     * result, so 75000 ms formats as "1:15".
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("m:ss");
    static { dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); }
    private static int NONE = -1;
    private static int PLAY = 1;
    private static int DOWNLOAD = 2;
    /**
     * `bind` sets this to `NONE`, `PLAY` or `DOWNLOAD`, and `onClick` branches on it.
     */
    private int status = NONE;
    private String currentRol;
    /**
     * Saved by `bind` when the stored file is missing, so a later click can broadcast the download
     * again.
     */
    private MessageMVP messageDownload;

    public MessageReceivedVoiceChatViewHolder(View itemView, String currentRol) {
        super(itemView);
        messageDao = new MessageDao(itemView.getContext());
        this.currentRol = currentRol;
        answerQuestionTV = itemView.findViewById(R.id.answerQuestionTV);
        photoIV = itemView.findViewById(R.id.photoIV);
        voicePlayIV = itemView.findViewById(R.id.voicePlayIV);
        progressVoicePB = itemView.findViewById(R.id.progressVoicePB);
        timeRecordingTV = itemView.findViewById(R.id.timeRecordingTV);
        voicePositionSB = itemView.findViewById(R.id.voicePositionSB);
        // Converts 4 dp to pixels for the current screen. At a density of 2.0 this gives 8 px,
        // used as the horizontal padding of both the seek bar and the bottom layout.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                itemView.getResources().getDisplayMetrics());
        voicePositionSB.setPadding(padding, voicePositionSB.getPaddingTop(),
                padding, voicePositionSB.getPaddingBottom());
        // 100 matches the percentage computed in `onPosition` and passed to
        // `setPositionPercentage`.
        voicePositionSB.setMax(100);
        ConstraintLayout voiceBottomCL = itemView.findViewById(R.id.voiceBottomCL);
        voiceBottomCL.setPadding(padding, voiceBottomCL.getPaddingTop(),
                padding, voiceBottomCL.getPaddingBottom());
    }

    @Override
    public void bind(MessageMVP message) {
        // Delegates with an empty file name. Only the admin branch of the two-argument `bind` uses
        // that name.
        bind(message,"");
    }

    public void bind(MessageMVP message, String nameFile) {
        // A recycled holder that still owns a player for a different message must stop it first.
        // Otherwise audio from the old row would keep driving this row's seek bar and label.
        if (playerUtil != null && this.message != null && !this.message.getKey().equals(message.getKey())) {
            playerUtil.stopAndRelease();
            playerUtil = null;
            isPlaying = false;
            voicePositionSB.setProgress(0);
        }
        super.bind(message);
        // Compares the text with a fixed marker string. The answer label is shown only when they
        // match.
        boolean isQuestion = "\0_question_".equals(message.getMessage());
        answerQuestionTV.setVisibility(isQuestion
                ? View.VISIBLE : View.GONE);

        if("admin".equals(this.currentRol)){
            loadPhotoCircle(photoIV, nameFile, R.drawable.default_perfil);
        }else {
            loadPhotoCircle(photoIV, SOSChat.getConfig().getAppResourceIcon(), R.drawable.default_perfil);
        }

        messageDTO = messageDao.findById(message.getKey());
        // A missing link or the "FILE_DOES_NOT_EXISTS" marker means nothing can be fetched. The
        // error icon is shown and both listeners are cleared, so clicks and drags do nothing.
        if(message.getLink() == null || message.getLink().isEmpty() || message.getLink().equalsIgnoreCase("FILE_DOES_NOT_EXISTS")){
            progressVoicePB.setVisibility(View.INVISIBLE);
            voicePlayIV.setVisibility(View.VISIBLE);
            voicePlayIV.setImageResource(R.drawable.ic_round_error);
            status = NONE;
            voicePlayIV.setOnClickListener(null);
            voicePositionSB.setOnSeekBarChangeListener(null);
            return;
        }

        // A record flagged as downloaded is trusted only if its file is still on disk. A deleted
        // file falls back to the download state.
        if(messageDTO != null && messageDTO.isDownload()){
            if(!new File(messageDTO.getNameFile()).exists()){
                progressVoicePB.setVisibility(View.INVISIBLE);
                voicePlayIV.setVisibility(View.VISIBLE);
                voicePlayIV.setImageResource(R.drawable.ic_round_get_app_one);
                messageDownload = message;
                status = DOWNLOAD;
            }else{
                voiceName = messageDTO.getNameFile();
                loadTimeRecording(voiceName);
                voicePlayIV.setVisibility(View.VISIBLE);
                progressVoicePB.setVisibility(View.INVISIBLE);
                voicePlayIV.setImageResource(R.drawable.ic_round_play_arrow_two);
                status = PLAY;
            }

        }else{
            // With no downloaded record, a download is requested right away, with a spinner shown
            // and clicks left in the `NONE` state. A fresh record is built from the message fields
            // for it.
            status = NONE;
            voicePlayIV.setVisibility(View.INVISIBLE);
            progressVoicePB.setVisibility(View.VISIBLE);
            sendBroadcastDownload(new DownloadVoice(message, new MessageDTO(
                    message.getKey(), message.getMessage(), message.getLink(),
                    message.getType(), Long.valueOf(message.getTimestamp()), message.getUsername(),
                    true, false, "test", message.getIssue()
            )));
        }
        // Listeners are set only on the non-error paths, because the early return above skips
        // these lines.
        voicePlayIV.setOnClickListener(this);
        voicePositionSB.setOnSeekBarChangeListener(this);
    }

    private void loadTimeRecording(String voiceName){
        // Reads the duration metadata as a millisecond string and shows it through `dateFormat`. A
        // failure to read or parse it is logged and the label is left unchanged. The retriever is
        // released in `finally` on every path.
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try{
            Date date = new Date();
            String duration;
            metaRetriever.setDataSource(voiceName);
            date.setTime(Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            duration = dateFormat.format(date);
            timeRecordingTV.setText(duration);
        }catch (RuntimeException ex){
            Log.e(CLAZZ, ex.getMessage());
            ex.printStackTrace();
        }
        catch (Exception ex){
            Log.e(CLAZZ, ex.getMessage());
            ex.printStackTrace();
        } finally {
            try {
                metaRetriever.release();
            } catch (IOException ex) {
                Log.e(CLAZZ, String.valueOf(ex.getMessage()));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // With `PLAY` status, a click starts a new player when none is running and stops and
        // releases it otherwise. `isPlaying` becomes true only when the player reports `onStart`.
        if(PLAY == status){
            if (!isPlaying) {
                playerUtil = SingleMediaPlayerUtil.getInstance().newMediaPlayer(voiceName);
                playerUtil.addVoiceListener(new MediaPlayerUtil.VoiceListener() {
                    @Override
                    public void onStart(String filePath) {
                        voicePlayIV.setImageResource(R.drawable.ic_pause_received);
                        isPlaying = true;
                    }

                    @Override
                    public void onStop(String filePath) {
                        voicePlayIV.setImageResource(R.drawable.ic_round_play_arrow_two);
                        isPlaying = false;
                    }

                    @Override
                    public void onError(String filePath) {
                        voicePlayIV.setImageResource(R.drawable.ic_round_play_arrow_two);
                        isPlaying = false;
                    }

                    @Override
                    public void onRelease(String filePath) {
                        voicePlayIV.setImageResource(R.drawable.ic_round_play_arrow_two);
                        isPlaying = false;
                    }

                    @Override
                    public void onPosition(int position, int duration) {
                        // Converts the position into a seek-bar percentage. For example, 3000 ms
                        // of 12000 ms gives 25.
                        int percentage = 100 * position / duration;
                        voicePositionSB.setProgress(percentage);
                        Date date = new Date();
                        date.setTime(position);
                        String timeRecording = dateFormat.format(date);
                        timeRecordingTV.setText(timeRecording);
                    }
                });
                playerUtil.onPreparedAndStart();
            } else {
                voicePlayIV.setImageResource(R.drawable.ic_round_play_arrow_two);
                isPlaying = false;
                playerUtil.stopAndRelease();
            }
        }else if(DOWNLOAD == status && messageDownload != null){
            progressVoicePB.setVisibility(View.VISIBLE);
            voicePlayIV.setVisibility(View.GONE);
            sendBroadcastDownload(new DownloadVoice(messageDownload, messageDTO));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // `onPosition` also calls `setProgress`, with `fromUser` false. Checking `fromUser` keeps
        // those updates from seeking the player back to itself.
        if(playerUtil != null && fromUser){
            playerUtil.setPositionPercentage(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}

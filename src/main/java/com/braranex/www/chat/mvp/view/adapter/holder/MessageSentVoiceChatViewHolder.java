/*
 * Renders one sent voice message in a chat list and drives its playback. bind chooses a state from
 * the message link and from a local record looked up by message key: an error icon when the link
 * marks a missing file, a download button when a stored record's file is gone, a play button with
 * the recorded length when the file exists, or a progress bar while an upload or first download is
 * pending. The status field carries that choice to onClick, which starts or stops a player or
 * requests the download again. Player callbacks keep the icon, isPlaying, seek bar and timer in
 * step, and the seek bar moves playback while a player exists.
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
import com.braranex.www.chat.core.util.StringUtil;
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

public class MessageSentVoiceChatViewHolder extends MessageChatViewHolder implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String CLAZZ = MessageSentVoiceChatViewHolder.class.getName();
    private boolean isPlaying = false;
    /**
     * Values for status; bind sets NONE, PLAY or DOWNLOAD, and onClick acts on whichever is
     * current when the button is tapped.
     */
    private static int NONE = -1;
    private static int UPLOAD = 0;
    private static int PLAY = 1;
    private static int DOWNLOAD = 2;
    private int status = NONE;
    /**
     * Local record found for the bound message key, kept so a later download tap can send it with
     * the request.
     */
    MessageDTO messageDTO;

    private IDao<MessageDTO> messageDao;
    private MediaPlayerUtil playerUtil;
    private String voiceName;
    /**
     * Message to send again with a download request when status is DOWNLOAD.
     */
    private MessageMVP messageDownload;
    private String currentRol;

    /**
     * Formats a millisecond count as minutes and seconds, e.g. 75000 becomes 1:15; the UTC zone
     * stops the device offset from shifting a Date built from a duration.
     */
    private final static DateFormat dateFormat = new SimpleDateFormat("m:ss");
    static { dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); }

    private TextView answerQuestionTV;
    private ImageView photoIV;
    private ImageView voicePlayIV;
    private TextView timeRecordingTV;
    private SeekBar voicePositionSB;
    private ProgressBar progressIndeterminatePB;
    private ProgressBar progressDeterminatePB;

    public MessageSentVoiceChatViewHolder(View itemView, String currentRol) {
        super(itemView);

        messageDao = new MessageDao(itemView.getContext());
        this.currentRol = currentRol;
        answerQuestionTV = itemView.findViewById(R.id.answerQuestionTV);
        photoIV = itemView.findViewById(R.id.photoIV);
        voicePlayIV = itemView.findViewById(R.id.voicePlayIV);
        progressIndeterminatePB = itemView.findViewById(R.id.progressIndeterminatePB);
        progressDeterminatePB = itemView.findViewById(R.id.progressDeterminatePB);
        timeRecordingTV = itemView.findViewById(R.id.timeRecordingTV);
        voicePositionSB = itemView.findViewById(R.id.voicePositionSB);

        // Converts 4 dp to pixels for the screen density and applies it as the left and right
        // padding of both the seek bar and the bottom row so they line up.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, itemView.getResources().getDisplayMetrics());
        voicePositionSB.setPadding(padding, voicePositionSB.getPaddingTop(), padding, voicePositionSB.getPaddingBottom());
        // A maximum of 100 makes the bar a percentage, the same scale used by onPosition and
        // setPositionPercentage.
        voicePositionSB.setMax(100);

        ConstraintLayout voiceBottomCL = itemView.findViewById(R.id.voiceBottomCL);
        voiceBottomCL.setPadding(padding, voiceBottomCL.getPaddingTop(), padding, voiceBottomCL.getPaddingBottom());

    }

    @Override
    public void bind(MessageMVP message) {
        // When a reused holder receives a message with a different key, the player left from the
        // old message is stopped and released, so its audio and callbacks do not carry over to
        // this row.
        if (playerUtil != null && this.message != null && !this.message.getKey().equals(message.getKey())) {
            playerUtil.stopAndRelease();
            playerUtil = null;
            isPlaying = false;
            voicePositionSB.setProgress(0);
        }
        super.bind(message);

        // Default state before the branches below: spinner shown, button hidden, status NONE,
        // timer at 0:00. Each branch overrides only what it needs.
        progressIndeterminatePB.setVisibility(View.VISIBLE);
        progressDeterminatePB.setVisibility(View.INVISIBLE);
        status = NONE;
        voicePlayIV.setVisibility(View.INVISIBLE);
        timeRecordingTV.setText("0:00");

        Log.e("VOZ", "PROGRESS: " + message.getProgress());

        // The answer label is shown only when the message text equals this exact marker.
        boolean isQuestion = "\0_question_".equals(message.getMessage());
        answerQuestionTV.setVisibility(isQuestion ? View.VISIBLE : View.GONE);
        // The admin role shows the app icon resource and other roles show the user avatar; both
        // fall back to default_perfil.
        if ("admin".equals(currentRol)) {
            int avatar = SOSChat.getConfig().getAppResourceIcon();
            loadPhotoCircle(photoIV, avatar, R.drawable.default_perfil);
        } else {
            String avatar = SOSChat.getConfig().getUserAvatar();
            loadPhotoCircle(photoIV, avatar, R.drawable.default_perfil);
        }


        if (!StringUtil.empty(message.getLink())) {
            // A link equal to this marker, in any case, shows an error icon and clears both
            // listeners. The early return skips the listener setup at the end, so taps and drags
            // do nothing.
            if (message.getLink().equalsIgnoreCase("FILE_DOES_NOT_EXISTS")) {
                progressIndeterminatePB.setVisibility(View.INVISIBLE);
                progressDeterminatePB.setVisibility(View.INVISIBLE);
                voicePlayIV.setImageResource(R.drawable.ic_round_error);
                voicePlayIV.setVisibility(View.VISIBLE);
                status = NONE;
                voicePlayIV.setOnClickListener(null);
                voicePositionSB.setOnSeekBarChangeListener(null);
                return;
            }


            // Only a record flagged as uploaded or downloaded is treated as having a local file
            // path. A record with neither flag leaves the default spinner from above.
            messageDTO = messageDao.findById(message.getKey());
            if (messageDTO != null && (messageDTO.isUpload() || messageDTO.isDownload())) {
                File file = new File(messageDTO.getNameFile());
                // The record exists but its file is gone, so a download button is shown and the
                // message is kept for onClick.
                if (!file.exists()) {
                    progressIndeterminatePB.setVisibility(View.INVISIBLE);
                    progressDeterminatePB.setVisibility(View.INVISIBLE);
                    voicePlayIV.setVisibility(View.VISIBLE);
                    voicePlayIV.setImageResource(R.drawable.ic_round_get_app_two);
                    messageDownload = message;
                    status = DOWNLOAD;
                } else {
                    // The file is present: its path is kept for the player, its length is written
                    // to the timer, and status becomes PLAY.
                    voiceName = messageDTO.getNameFile();

                    loadTimeRecording(voiceName);
                    voicePlayIV.setVisibility(View.VISIBLE);
                    progressIndeterminatePB.setVisibility(View.INVISIBLE);
                    progressDeterminatePB.setVisibility(View.INVISIBLE);
                    voicePlayIV.setImageResource(R.drawable.ic_round_play_arrow_one);
                    status = PLAY;
                }
            } else if (messageDTO == null) {
                status = NONE;
                voicePlayIV.setVisibility(View.INVISIBLE);
                progressIndeterminatePB.setVisibility(View.VISIBLE);
                progressDeterminatePB.setVisibility(View.INVISIBLE);
                sendBroadcastDownload(new DownloadVoice(message, new MessageDTO(message.getKey(), message.getMessage(),
                        message.getLink(), message.getType(), Long.valueOf(message.getTimestamp()), message.getUsername(), true,
                        false, "test", message.getIssue())));
            }
        } else {
            // No link yet: when progress is above 0 the determinate bar shows it, otherwise the
            // indeterminate spinner runs.
            if (status != PLAY) {
                voicePlayIV.setVisibility(View.INVISIBLE);
                if (message.getProgress() > 0) {
                    progressIndeterminatePB.setVisibility(View.INVISIBLE);
                    progressDeterminatePB.setVisibility(View.VISIBLE);
                    progressDeterminatePB.setProgress(message.getProgress());
                } else {
                    progressIndeterminatePB.setVisibility(View.VISIBLE);
                    progressDeterminatePB.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Reached by every branch except the missing-file case, so the listeners are attached
        // again on each such bind.
        voicePlayIV.setOnClickListener(this);
        voicePositionSB.setOnSeekBarChangeListener(this);
    }

    /**
     * Reads the duration metadata, a millisecond count given as a string, and shows it in the
     * timer. An unreadable file or a missing duration is logged and leaves the timer at its
     * previous text, and the retriever is released in every case.
     */
    private void loadTimeRecording(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Date date = new Date();
            retriever.setDataSource(path);
            date.setTime(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            timeRecordingTV.setText(dateFormat.format(date));
        } catch (RuntimeException e) {
            Log.e(CLAZZ, e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(CLAZZ, e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.e(CLAZZ, String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Taps act on status. With PLAY, a new player is started when idle or stopped when playing.
     * With DOWNLOAD, the download request is sent again. Other states do nothing.
     */
    @Override
    public void onClick(View view) {
        if (UPLOAD == status) {

        } else if (PLAY == status) {
            if (!isPlaying) {
                // Each start gets a new player for voiceName from the shared
                // SingleMediaPlayerUtil. The listener below sets isPlaying only once playback
                // really starts, stops, fails or is released.
                playerUtil = SingleMediaPlayerUtil.getInstance().newMediaPlayer(voiceName);
                playerUtil.addVoiceListener(new MediaPlayerUtil.VoiceListener() {
                    @Override
                    public void onStart(String id) {
                        voicePlayIV.setImageResource(R.drawable.ic_pause);
                        isPlaying = true;
                    }
                    @Override
                    public void onStop(String id) {
                        voicePlayIV.setImageResource(R.drawable.ic_round_play_arrow_one);
                        isPlaying = false;
                    }
                    @Override
                    public void onError(String id) {
                        voicePlayIV.setImageResource(R.drawable.ic_round_play_arrow_one);
                        isPlaying = false;
                    }
                    @Override
                    public void onRelease(String id) {
                        voicePlayIV.setImageResource(R.drawable.ic_round_play_arrow_one);
                        isPlaying = false;
                    }
                    @Override
                    public void onPosition(int position, int duration) {
                        // Scales the position to a percentage of the duration, e.g. 30000 ms of
                        // 120000 ms gives 25, and shows the elapsed time in the timer.
                        int positionPercentage = (position * 100) / duration;
                        voicePositionSB.setProgress(positionPercentage);

                        Date date = new Date();
                        date.setTime(position);
                        timeRecordingTV.setText(dateFormat.format(date));
                    }
                });
                playerUtil.onPreparedAndStart();
            } else {
                voicePlayIV.setImageResource(R.drawable.ic_round_play_arrow_one);
                isPlaying = false;
                playerUtil.stopAndRelease();
            }
        } else if (DOWNLOAD == status) {
            // Swaps the button for the spinner and sends the stored message and record for
            // download again.
            if (messageDownload != null) {
                progressIndeterminatePB.setVisibility(View.VISIBLE);
                progressDeterminatePB.setVisibility(View.INVISIBLE);
                voicePlayIV.setVisibility(View.GONE);
                sendBroadcastDownload(new DownloadVoice(messageDownload, messageDTO));
            }
        }
    }

    /**
     * Only drags made by the user seek the player. Progress set from onPosition arrives with
     * fromUser false, so it does not seek back to itself.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (playerUtil != null) {
            if (fromUser) {
                playerUtil.setPositionPercentage(progress);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

/*
 * Records microphone audio as AAC in an MPEG-4 container into a new cache file through Android
 * MediaRecorder, behind a lazily created shared instance. startRecording first stamps the start
 * time, then builds and configures the recorder and calls prepare and start. On any failure it
 * releases the recorder, clears it and rethrows as MediaRecorderException. Whether mediaRecorder
 * is null is the recording state that start, stop and isRecording rely on. Errors the recorder
 * reports later are logged to Crashlytics and trigger stopAndDeleteRecording, which releases the
 * recorder and removes its file.
 */
package com.braranex.www.chat.core.util.mediarecorder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaRecorder;
import android.support.annotation.NonNull;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.braranex.www.chat.core.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class MediaRecorderUtil implements IMediaRecorder {

    private static final String TAG = MediaRecorderUtil.class.getSimpleName();

    private static MediaRecorderUtil instance;
    private String fileName = null;

    public static final String FILE_NAME_BASE = "/audio-";
    public static final String FORMAT_FILE = ".m4a";
    private MediaRecorder mediaRecorder;
    private long timeRecording;

    /**
     * Creates the instance on first call, so all callers share one recorder, path and start time.
     */
    public static MediaRecorderUtil getInstance() {
        if (instance == null) {
            instance = new MediaRecorderUtil();
        }
        return instance;
    }

    /**
     * This method return new file of protected cache directory.
     */
    @NonNull
    private static File getNewCacheFile() {
        return FileUtil.getNewCacheFile(FILE_NAME_BASE, FORMAT_FILE);
    }

    @Override
    public int getTimeRecording() {
        int timeRecordingMillis = 0;
        // stopRecording does not clear timeRecording, so after a stop the value keeps counting
        // from the last start. A start 2000 ms ago returns 2000.
        if (timeRecording > 0) {
            timeRecordingMillis = (int) (System.currentTimeMillis() - timeRecording);
        }
        return timeRecordingMillis;
    }

    @Override
    public boolean isRecording() {
        return mediaRecorder != null;
    }

    /**
     * This method begin recording audio and write to cache directory.
     */
    @Override
    public void startRecording() throws MediaRecorderException {
        if (mediaRecorder != null)
            throw new MediaRecorderException("IMediaRecorder is already started.");

        // The timestamp is taken before setup, so elapsed time includes the prepare and start
        // cost.
        timeRecording = Calendar.getInstance().getTimeInMillis();

        mediaRecorder = new MediaRecorder();
        // Runs when the recorder reports an error after setup. It logs the raw codes and then
        // stops and deletes the recording.
        mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {

                String message = "onError, what: " + what + ", extra: " + extra;
                Crashlytics.logException(new RuntimeException("MediaRecorder." + message));
                Log.e(TAG, message);

                String messageForLog;
                // Gives the two well-known error codes readable labels and falls back to the raw
                // numbers for any other code.
                if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
                    messageForLog = "MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, extra: " + extra;
                } else if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
                    messageForLog = "MediaRecorder.MEDIA_ERROR_SERVER_DIED, extra: " + extra;
                } else {
                    messageForLog = "what: " + what + ", extra: " + extra;
                }

                // If the recorder was already stopped and cleared, stopRecording throws. That
                // exception is logged as the cause instead of being propagated from the callback.
                try {
                    stopAndDeleteRecording();
                    Crashlytics.logException(new MediaRecorderException(messageForLog));
                } catch (final MediaRecorderException e) {
                    Crashlytics.logException(new MediaRecorderException(messageForLog, e));
                }
            }
        });

        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                Log.e(TAG, "onInfo, what: " + what + ", extra: " + extra);
            }
        });

        // MediaRecorder requires this order: source, then output format, then encoder settings and
        // output file, all before prepare.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioSamplingRate(44100);
        // 96000 bit/s is 12000 bytes per second, about 720 KB per minute of audio.
        mediaRecorder.setAudioEncodingBitRate(96000);

        // The path is stored before prepare, so it stays set to the reserved file even if starting
        // fails below.
        fileName = getNewCacheFile().getAbsolutePath();
        mediaRecorder.setOutputFile(fileName);

        // prepare can throw IOException, while start and the earlier setters can throw runtime
        // exceptions. Both branches release the recorder and clear it so a later start can retry.
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (final IOException ioe) {
            Crashlytics.logException(ioe);
            Log.e(TAG, String.valueOf(ioe.getMessage()));
            mediaRecorder.release();
            mediaRecorder = null;
            throw new MediaRecorderException("IMediaRecorder has Not Started.", ioe);
        } catch (final Exception exception) {
            Crashlytics.logException(exception);
            Log.e(TAG, "IMediaRecorder has Not Started.", exception);
            mediaRecorder.release();
            mediaRecorder = null;
            throw new MediaRecorderException("IMediaRecorder has Not Started.", exception);
        }
    }


    /**
     * Walks the device codec list in order and returns the first encoder that supports the MIME
     * type, compared ignoring case. It returns null when no encoder matches.
     */
    private static MediaCodecInfo selectCodec(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    codecInfo.getCapabilitiesForType(types[j]);
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        return codecInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * This method release recorded audio. Call this before exit or recording another audio
     */
    @Override
    public void stopRecording() throws MediaRecorderException {
        if (mediaRecorder == null)
            throw new MediaRecorderException("IMediaRecorder is null or has not started.");

        try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was captured, for
            // example when stop follows start immediately. It is logged and swallowed so release
            // still runs.
            mediaRecorder.stop();
        } catch (RuntimeException stopException) {
            Crashlytics.logException(stopException);
        }
        mediaRecorder.release();
        // Clearing the field marks the recorder as stopped and allows a new start.
        mediaRecorder = null;
    }

    @Override
    public void stopAndDeleteRecording() throws MediaRecorderException {
        // Stopping first means an unstarted recorder throws before any file is deleted.
        stopRecording();
        deleteRecording();
    }

    @Override
    public String getPath() {
        return fileName;
    }

    /**
     * This method delete recorded audio if you no need
     */
    private void deleteRecording() {
        if (fileName != null) {
            FileUtil.deleteFile(fileName);
        }
        // The path is cleared even when it was already null, so getPath returns null after a
        // delete.
        fileName = null;
    }

}

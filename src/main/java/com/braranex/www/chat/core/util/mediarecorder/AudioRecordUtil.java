/*
 * Holds one shared recorder that, on start, creates a microphone AudioRecord for 44100 Hz mono
 * 16-bit PCM and reserves a new cache file path for getPath. Whether audioRecord is null is the
 * whole recording state. startRecording throws if it is set, stopRecording throws if it is not,
 * and isRecording reports it, so calls must alternate start and stop. stopRecording stops and
 * releases the AudioRecord and clears the field. stopAndDeleteRecording also removes the reserved
 * file and clears the path.
 */
package com.braranex.www.chat.core.util.mediarecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.annotation.NonNull;

import com.braranex.www.chat.core.FileUtil;

import java.io.File;

@Deprecated
public class AudioRecordUtil implements IMediaRecorder {

    private static final String CLAZZ_LOG = AudioRecordUtil.class.getSimpleName();
    private static AudioRecordUtil instance;
    private String fileName = null;

    public static final String FILE_NAME_BASE = "/audio-";
    public static final String FORMAT_FILE = ".m4a";
    private AudioRecord audioRecord;
    private long timeRecording;

    /**
     * Creates the instance on first call and returns the same object afterwards, so every caller
     * shares one recorder and one path.
     */
    public static AudioRecordUtil getInstance() {
        if (instance == null) {
            instance = new AudioRecordUtil();
        }
        return instance;
    }

    @NonNull
    public static File getNewCacheFile() {
        return FileUtil.getNewCacheFile(FILE_NAME_BASE, FORMAT_FILE);
    }

    @Override
    public int getTimeRecording() {
        int timeRecordingMillis = 0;
        // A start time of zero or less counts as "not started" and gives 0. Otherwise the elapsed
        // milliseconds are narrowed to int, so a start 1500 ms ago returns 1500.
        if (timeRecording > 0) {
            timeRecordingMillis = (int) (System.currentTimeMillis() - timeRecording);
        }
        return timeRecordingMillis;
    }

    @Override
    public boolean isRecording() {
        return audioRecord != null;
    }

    /**
     * This method creates the audio recorder and reserves a new file in the cache directory.
     */
    @Override
    public void startRecording() throws MediaRecorderException {
        if (audioRecord != null)
            throw new MediaRecorderException("IMediaRecorder is already started.");

        // The 160000-byte buffer holds about 1.8 s of audio, since 44100 samples per second at 2
        // bytes per mono sample is 88200 bytes per second.
        audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                160000);

        // The path is reserved only after the AudioRecord constructor returns, so a constructor
        // failure leaves the previous fileName in place.
        fileName = getNewCacheFile().getAbsolutePath();
    }

    /**
     * This method release recorded audio. Call this before exit or recording another audio
     */
    @Override
    public void stopRecording() throws MediaRecorderException {
        if (audioRecord == null)
            throw new MediaRecorderException("IMediaRecorder is null or has not started.");
        audioRecord.stop();
        audioRecord.release();
        // Clearing the field makes isRecording false and lets startRecording run again.
        audioRecord = null;
    }

    @Override
    public void stopAndDeleteRecording() throws MediaRecorderException {
        // If nothing was started, stopRecording throws first, so the file is not deleted.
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

/*
 * Records microphone audio into a new WAV cache file using the omrecorder library, behind a shared
 * instance reachable only through getInstance. startRecording reserves the path and builds a WAV
 * recorder that pulls 16-bit mono 44100 Hz PCM from the microphone. It starts that recorder and
 * only then stamps the start time. Whether recorder is null is the recording state that start,
 * stop and isRecording check. stopAndDeleteRecording stops the recording and then removes the
 * file.
 */
package com.braranex.www.chat.core.util.mediarecorder;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.support.annotation.NonNull;
import android.util.Log;

import com.braranex.www.chat.core.FileUtil;

import java.io.File;

import omrecorder.AudioChunk;
import omrecorder.AudioSource;
import omrecorder.OmRecorder;
import omrecorder.PullTransport;
import omrecorder.Recorder;

@Deprecated
public class OMRecorderUtil implements IMediaRecorder {

    private static final String CLAZZ_LOG = OMRecorderUtil.class.getName();
    private static OMRecorderUtil instance;
    private String path = null;

    public static final String FILE_NAME_BASE = "/audio-";
    public static final String FORMAT_FILE = ".WAV";
    private long timeRecording;

    private Recorder recorder;

    /**
     * The private constructor forces callers through getInstance, so one instance holds the
     * recorder and path.
     */
    private OMRecorderUtil() {

    }

    public static OMRecorderUtil getInstance() {
        if (instance == null) {
            instance = new OMRecorderUtil();
        }
        return instance;
    }

    /**
     * Builds a new microphone source on each call, so every recording gets its own source.
     */
    private AudioSource mic() {

        return new AudioSource.Smart(MediaRecorder.AudioSource.MIC, AudioFormat.ENCODING_PCM_16BIT,
                AudioFormat.CHANNEL_IN_MONO, 44100);
    }


    /**
     * @return file with a new name in cache dir
     */
    @NonNull
    public static File getNewCacheFile() {
        return FileUtil.getNewCacheFile(FILE_NAME_BASE, FORMAT_FILE);
    }

    /**
     * This method begin recording audio and write to cache directory.
     */
    @Override
    public void startRecording() throws MediaRecorderException {
        if (recorder != null)
            throw new MediaRecorderException("IMediaRecorder is already started.");
        try {
            // The path field is set before the recorder is built, so it still points at the
            // reserved file if startup throws.
            File path = getNewCacheFile();
            this.path = path.getAbsolutePath();

            recorder = OmRecorder.wav(
                    new PullTransport.Default(mic(), new PullTransport.OnAudioChunkPulledListener() {
                        @Override
                        public void onAudioChunkPulled(AudioChunk audioChunk) {
                            // Logs each pulled chunk's peak amplitude divided by 200, so a peak of
                            // 10000 logs 50.0.
                            Log.d(CLAZZ_LOG, String.valueOf(audioChunk.maxAmplitude() / 200.0));
                        }
                    }), path);

            recorder.startRecording();
            // The start time is stamped only after startRecording succeeds, so a failed start
            // keeps the previous timestamp.
            timeRecording = System.currentTimeMillis();
        } catch (Exception e) {
            Log.e(CLAZZ_LOG, String.valueOf(e.getMessage()));
            e.printStackTrace();
            // Clearing the recorder after a failure keeps isRecording false and lets
            // startRecording be called again.
            recorder = null;
            throw new MediaRecorderException("IMediaRecorder has Not Started.", e);
        }
    }

    @Override
    public String getPath() {
        return path;
    }

    /**
     * This method release recorded audio. Call this before exit or recording another audio
     */
    @Override
    public void stopRecording() throws MediaRecorderException {
        if (recorder == null)
            throw new MediaRecorderException("IMediaRecorder is null or has not started.");

        recorder.stopRecording();
        // Clearing the field marks the recorder as stopped and allows a new start.
        recorder = null;
    }

    @Override
    public void stopAndDeleteRecording() throws MediaRecorderException {
        // An unstarted recorder makes stopRecording throw first, so no file is deleted.
        stopRecording();
        deleteRecording();
    }


    /**
     * This method delete recorded audio if you no need
     */
    private void deleteRecording() {
        if (path != null) {
            FileUtil.deleteFile(path);
        }
        // The path is cleared even when it was already null, so getPath returns null after a
        // delete.
        path = null;
    }

    @Override
    public int getTimeRecording() {
        int timeRecordingMillis = 0;
        // Zero means no successful start yet. Otherwise it returns the elapsed milliseconds, so a
        // start 3000 ms ago gives 3000.
        if (timeRecording > 0) {
            timeRecordingMillis = (int) (System.currentTimeMillis() - timeRecording);
        }
        return timeRecordingMillis;
    }

    @Override
    public boolean isRecording() {
        return recorder != null;
    }
}

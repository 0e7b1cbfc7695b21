package com.braranex.www.chat.core.util.mediarecorder;

public interface IMediaRecorder {
    /**
     * This method return the path of file, which containing recorded audio.
     *
     * @return String record audio
     */
    String getPath();

    /**
     * This method return the time recording if you start recording audio.
     *
     * @return milliseconds since recording started, or 0 if no start time is set
     */
    int getTimeRecording();

    /**
     * This method return true if IMediaRecorder is not null.
     *
     * @return boolean true if IMediaRecorder not null
     */
    boolean isRecording();

    /**
     * This method begin recording audio and write to cache directory.
     */
    void startRecording() throws MediaRecorderException;

    /**
     * This method release recorded audio. Call this before exit or recording another audio
     */
    void stopRecording() throws MediaRecorderException;

    /**
     * This method release and delete audio in def directory
     *
     * @throws MediaRecorderException if recording has not started
     */
    void stopAndDeleteRecording() throws MediaRecorderException;
}

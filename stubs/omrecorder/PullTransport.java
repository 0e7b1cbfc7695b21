/* Part of the OmRecorder stand-in: pulls the microphone's samples while recording. */
package omrecorder;

import android.media.AudioRecord;

import java.io.DataOutput;
import java.io.IOException;

public abstract class PullTransport {
    final AudioSource source;
    private final OnAudioChunkPulledListener listener;
    private volatile boolean pulling;

    public interface OnAudioChunkPulledListener {
        void onAudioChunkPulled(AudioChunk audioChunk);
    }

    PullTransport(AudioSource source, OnAudioChunkPulledListener listener) {
        this.source = source;
        this.listener = listener;
    }

    long pull(DataOutput out) throws IOException {
        int size = Math.max(AudioRecord.getMinBufferSize(source.frequency, source.channel, source.format), 1024);
        AudioRecord record = new AudioRecord(source.source, source.frequency, source.channel, source.format, size);
        short[] buffer = new short[size / 2];
        long bytes = 0;
        pulling = true;
        record.startRecording();
        try {
            while (pulling) {
                int read = record.read(buffer, 0, buffer.length);
                for (int i = 0; i < read; i++) {
                    out.writeShort(Short.reverseBytes(buffer[i]));
                }
                bytes += Math.max(read, 0) * 2L;
                // This stub calls the listener on the recording thread, while OmRecorder posts
                // each chunk to the main thread.
                listener.onAudioChunkPulled(new AudioChunk(buffer, Math.max(read, 0)));
            }
        } finally {
            record.stop();
            record.release();
        }
        return bytes;
    }

    void stop() {
        pulling = false;
    }

    public static class Default extends PullTransport {
        public Default(AudioSource source, OnAudioChunkPulledListener listener) {
            super(source, listener);
        }
    }
}

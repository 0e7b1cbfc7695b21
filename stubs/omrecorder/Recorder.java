/* Part of the OmRecorder stand-in: records until stopped, then writes the WAV header. */
package omrecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Unlike OmRecorder's recorder, this stub offers no pauseRecording or resumeRecording.
 */
public class Recorder {
    private final PullTransport transport;
    private final File file;
    private Thread thread;

    Recorder(PullTransport transport, File file) {
        this.transport = transport;
        this.file = file;
    }

    public void startRecording() {
        thread = new Thread(() -> {
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.setLength(0);
                out.write(new byte[44]);
                long bytes = transport.pull(out);
                out.seek(0);
                out.write(header(transport.source, bytes));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }, "OmRecorder");
        thread.start();
    }

    public void stopRecording() {
        transport.stop();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static byte[] header(AudioSource source, long dataBytes) {
        int channels = source.channels();
        int byteRate = source.frequency * channels * 2;
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes()).putInt((int) (36 + dataBytes)).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(source.frequency).putInt(byteRate).putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes()).putInt((int) dataBytes).array();
    }
}

/*
 * Stand-in for OmRecorder (an audio recorder library, not served by a registry): it records the
 * audio source's PCM into a WAV file on a thread of its own.
 */
package omrecorder;

import java.io.File;

public class OmRecorder {
    public static Recorder wav(PullTransport transport, File file) {
        return new Recorder(transport, file);
    }
}

/* Part of the OmRecorder stand-in: the microphone's settings. */
package omrecorder;

import android.media.AudioFormat;

public class AudioSource {
    final int source;
    final int format;
    final int channel;
    final int frequency;

    AudioSource(int source, int format, int channel, int frequency) {
        this.source = source;
        this.format = format;
        this.channel = channel;
        this.frequency = frequency;
    }

    int channels() {
        return channel == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
    }

    public static class Smart extends AudioSource {
        public Smart(int source, int format, int channel, int frequency) {
            super(source, format, channel, frequency);
        }
    }
}

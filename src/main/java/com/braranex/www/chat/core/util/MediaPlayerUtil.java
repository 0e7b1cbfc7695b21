/*
 * Plays one audio file with MediaPlayer, preparing it asynchronously and reporting start, stop,
 * error and release to its listeners. Once playback starts, a Runnable on the main looper reports
 * the position every 100 ms while the player is playing. Completion, an error, a failed data
 * source and stopAndRelease all end in release, which cancels the position updates and frees the
 * player, so onPreparedAndStart must be called again to play once more. Only code in this package
 * can create one, as SingleMediaPlayerUtil does.
 */
package com.braranex.www.chat.core.util;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays one voice file and tells its listeners when it starts, where it is, and when it stops.
 */
public class MediaPlayerUtil {
    private static final String TAG = "MediaPlayerUtil";
    private static final int POSITION_PERIOD_MS = 100;

    public interface VoiceListener {
        void onStart(String fileName);

        void onStop(String fileName);

        void onError(String fileName);

        void onRelease(String fileName);

        void onPosition(int positionMs, int duration);
    }

    private final String fileName;
    private final List<VoiceListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;

    private final Runnable position = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                for (VoiceListener listener : listeners) {
                    // The duration sent is at least 1, so a duration of 0 or -1 reaches listeners
                    // as 1.
                    listener.onPosition(player.getCurrentPosition(), Math.max(player.getDuration(), 1));
                }
                // Reschedules itself only while playing; after a pause or release the loop stops,
                // and only a new prepare posts it again.
                handler.postDelayed(this, POSITION_PERIOD_MS);
            }
        }
    };

    MediaPlayerUtil(String fileName) {
        this.fileName = fileName;
    }

    public void addVoiceListener(VoiceListener listener) {
        listeners.add(listener);
    }

    public void onPreparedAndStart() {
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            mp.start();
            for (VoiceListener listener : listeners) {
                listener.onStart(fileName);
            }
            handler.post(position);
        });
        player.setOnCompletionListener(mp -> {
            for (VoiceListener listener : listeners) {
                listener.onStop(fileName);
            }
            release();
        });
        player.setOnErrorListener((mp, what, extra) -> {
            for (VoiceListener listener : listeners) {
                listener.onError(fileName);
            }
            release();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        try {
            player.setDataSource(fileName);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "onPreparedAndStart: " + fileName, e);
            for (VoiceListener listener : listeners) {
                listener.onError(fileName);
            }
            release();
        }
    }

    public void setPositionPercentage(int percentage) {
        if (player != null) {
            // Maps 0–100 to milliseconds, multiplying before dividing to keep integer precision: a
            // duration of 80000 ms at 25 seeks to 20000 ms.
            player.seekTo(player.getDuration() * percentage / 100);
        }
    }

    public void stopAndRelease() {
        // After completion or an error the player is already null, so onRelease fires only when a
        // player was still alive here.
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            release();
            for (VoiceListener listener : listeners) {
                listener.onRelease(fileName);
            }
        }
    }

    private void release() {
        handler.removeCallbacks(position);
        if (player != null) {
            player.release();
            player = null;
        }
    }
}

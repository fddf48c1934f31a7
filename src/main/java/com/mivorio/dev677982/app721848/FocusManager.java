package com.mivorio.dev677982.app721848;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the AudioManager for the audio focus a service plays with, and gives it back. Changes of
 * focus go to the listener.
 */
class FocusManager {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    FocusManager(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /** True when lasting focus for the stream type (AudioManager.STREAM_*) is granted. */
    boolean request(int streamType) {
        // Asks for focus of unknown length; any answer but GRANTED, including a failure, gives
        // false.
        return audioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandon() {
        // The same listener as the request, which is how AudioManager matches the focus to give
        // back.
        audioManager.abandonAudioFocus(listener);
    }
}

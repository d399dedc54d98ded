package com.sollavo.core.player;

import android.media.AudioManager;

/**
 * Audio focus calls (API 8, Froyo) on behalf of PlaybackService, which listens to the focus
 * changes.
 */
public class CompatFroyo {
    private static AudioManager.OnAudioFocusChangeListener sFocusListener;

    /**
     * Takes the running PlaybackService as the focus listener.
     */
    public static void createAudioFocus() {
        // Call this after PlaybackService exists. The listener is whatever getInstance returns
        // now, and later requests keep using it.
        sFocusListener = PlaybackService.getInstance();
    }

    public static void requestAudioFocus(AudioManager audioManager) {
        // The grant result is ignored; playback goes on whether or not focus is given.
        audioManager.requestAudioFocus(sFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public static void abandonAudioFocus(AudioManager audioManager) {
        // Focus is only released for the same listener object that requested it.
        audioManager.abandonAudioFocus(sFocusListener);
    }
}

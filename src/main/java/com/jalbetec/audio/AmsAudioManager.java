/*
 * Wraps the system AudioManager to take and give back audio focus for one listener at a time.
 * requestAudioFocus records the listener and, on Android 8.0 and later, the AudioFocusRequest it
 * builds. releaseAudioFocus needs that saved state to abandon focus through the matching API, so
 * it does nothing before a request.
 */
package com.jalbetec.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Build;

public class AmsAudioManager {

    private AudioManager audioManager;
    private Context context;

    private OnAudioFocusChangeListener audioFocusChangeListener;
    private AudioFocusRequest focusRequest;

    public AmsAudioManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }


    /**
     * request audio focus
     */
    public boolean requestAudioFocus(OnAudioFocusChangeListener focusChangeListener, int audioStreamType, int durationHint) {
        if (focusChangeListener == null) {
            return false;
        }

        // Saved before asking, so a later release can abandon even a denied request; each new call
        // overwrites the previous listener.
        audioFocusChangeListener = focusChangeListener;
        // On API 26 and later, focus is requested for media playback of music, and audioStreamType
        // is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final AudioAttributes focusAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            focusRequest = new AudioFocusRequest.Builder(durationHint)
                    .setAudioAttributes(focusAttributes)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(focusChangeListener)
                    .build();
            final int audioFocus = audioManager.requestAudioFocus(focusRequest);
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioFocus;
        }
        // The older API identifies focus by listener and stream type.
        int audioFocus = audioManager.requestAudioFocus(focusChangeListener, audioStreamType, durationHint);
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioFocus;
    }

    public boolean releaseAudioFocus() {
        if(audioFocusChangeListener == null) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Abandoning on API 26 and later needs the same request object that was used to
            // request focus.
            if (focusRequest == null)
                return false;
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocusRequest(focusRequest);
        }
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(audioFocusChangeListener);
    }
}

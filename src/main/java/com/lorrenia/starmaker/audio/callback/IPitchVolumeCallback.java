package com.lorrenia.starmaker.audio.callback;

/**
 * Pitch (MIDI) and volume of the voice, per frame.
 */
public interface IPitchVolumeCallback {
    void onPitchVolume(int pitch, float volume);
}

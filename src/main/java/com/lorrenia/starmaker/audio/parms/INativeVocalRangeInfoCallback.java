package com.lorrenia.starmaker.audio.parms;

/**
 * Vocal range measured by the native detector, as MIDI notes.
 */
public interface INativeVocalRangeInfoCallback {
    void onNativeVocalRangeInfoUpdate(int midi, int midiMin, int midiMax);
}

package com.lorrenia.starmaker.audio.parms;

/**
 * Pitch sung at a time (ms) and whether it hit the note.
 */
public interface INoteTimePitchHitCallback {
    void onNoteTimePitchHitChanged(double time, int pitch, boolean isHit);
}

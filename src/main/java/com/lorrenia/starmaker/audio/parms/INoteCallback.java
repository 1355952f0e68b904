package com.lorrenia.starmaker.audio.parms;

/**
 * Whether the singer is on the current note.
 */
public interface INoteCallback {
    void onNoteChanged(int noteIndex, boolean isSinging);
}

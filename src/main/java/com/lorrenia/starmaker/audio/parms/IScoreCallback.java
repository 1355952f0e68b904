package com.lorrenia.starmaker.audio.parms;

/**
 * Score of the note just sung: the native scorer's values, in its order.
 */
public interface IScoreCallback {
    void onScoreChanged(int noteIndex, int score, int multiNote);
}

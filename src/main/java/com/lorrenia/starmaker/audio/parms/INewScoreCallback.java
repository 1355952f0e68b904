package com.lorrenia.starmaker.audio.parms;

/**
 * Score update of the newer scorer (four values per event).
 */
public interface INewScoreCallback {
    void onScoreChanged(int index, int value1, int score, int value3);
}

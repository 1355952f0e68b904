package com.lorrenia.starmaker.audio.parms;

/**
 * Result of a finished lyric sentence.
 */
public interface ISentenceEndCallback {
    void onSentenceEnd(int index, int percent, int score, int star, int status);
}

package com.lorrenia.starmaker.audio.parms;

/**
 * The accompaniment has played to its end.
 */
public interface IPlayEndCallback {
    void onPlayEnd();
}

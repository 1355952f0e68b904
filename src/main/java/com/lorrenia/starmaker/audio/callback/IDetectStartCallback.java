package com.lorrenia.starmaker.audio.callback;

/**
 * The detection has started.
 */
public interface IDetectStartCallback {
    void onDetectStart();
}

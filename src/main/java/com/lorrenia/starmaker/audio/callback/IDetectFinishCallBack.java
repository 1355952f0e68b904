package com.lorrenia.starmaker.audio.callback;

/**
 * The detection has finished.
 */
public interface IDetectFinishCallBack {
    void onDetectFinish();
}

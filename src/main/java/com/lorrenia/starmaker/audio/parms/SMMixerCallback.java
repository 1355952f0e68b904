/*
 * Callback for a mixing job that reports progress, the finished output path and errors.
 */
package com.lorrenia.starmaker.audio.parms;

public interface SMMixerCallback extends IErrorCallback {
    void onProgress(int progress);

    void onFinish(String mixerFilePath);
}

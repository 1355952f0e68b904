package com.lorrenia.starmaker.audio.parms;

/**
 * Progress (percent) and end (0 = success, else an error code) of an offline process.
 */
public interface IProcessCallback {
    void onProgress(int progress);

    void onFinish(int errorCode);
}

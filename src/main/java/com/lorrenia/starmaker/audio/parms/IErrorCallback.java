package com.lorrenia.starmaker.audio.parms;

/**
 * Error reported by the native audio server.
 */
public interface IErrorCallback {
    void onError(int errCode);
}

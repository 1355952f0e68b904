package com.lorrenia.starmaker.audio.exception;

/**
 * A server status change (start, pause, stop...) failed.
 */
public class SMStatusException extends SMAudioException {
    public SMStatusException(int errCode, String errMsg) {
        super(errCode, errMsg);
    }
}

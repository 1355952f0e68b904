package com.lorrenia.starmaker.audio.exception;

/**
 * A request's parameters were refused, by the Java side or by the native engine.
 */
public class SMIllegalArgumentException extends SMAudioException {
    public SMIllegalArgumentException(int errCode, String errMsg) {
        super(errCode, errMsg);
    }
}

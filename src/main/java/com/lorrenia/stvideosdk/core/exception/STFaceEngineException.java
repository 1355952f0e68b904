/*
 * Adds no state to STVideoException, only a distinct type to catch; the message-only constructor
 * leaves the code at -1 through the parent.
 */
package com.lorrenia.stvideosdk.core.exception;

/**
 * Failure while setting up the face detection engine.
 */
public class STFaceEngineException extends STVideoException {

    public STFaceEngineException(String message) {
        super(message);
    }

    public STFaceEngineException(int errCode, String message) {
        super(errCode, message);
    }

    public STFaceEngineException(int errCode, String message, Throwable cause) {
        super(errCode, message, cause);
    }
}

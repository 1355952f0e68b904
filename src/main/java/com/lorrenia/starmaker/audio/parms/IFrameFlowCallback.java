package com.lorrenia.starmaker.audio.parms;

/**
 * Listener handed to the native engine, which calls it; no Java code calls its methods.
 */
public interface IFrameFlowCallback {
}

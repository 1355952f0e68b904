/*
 * Receives each non-null STMessage posted to the engine, on the GL thread, together with the
 * engine's EGL wrapper.
 */
package com.lorrenia.stvideosdk.core.engine;

import com.lorrenia.stvideosdk.core.common.STMessage;
import com.lorrenia.stvideosdk.core.opengl.EGLCoreWrapper;

public interface IGLMsgCallback {
    void handleGLMessage(EGLCoreWrapper eglCoreWrapper, STMessage msg);
}

/*
 * Engine variant built with a caller-supplied EGLContext; it adds no message codes, so any code
 * outside the base class's four is ignored.
 */
package com.lorrenia.stvideosdk.core.engine;

import android.opengl.EGLContext;
import android.os.Message;

public class STSubGLEngine extends STGLEngine {
    private static final String TAG = "STSubGLEngine";

    public STSubGLEngine(EGLContext eglContext) {
        super(eglContext);
    }

    @Override
    protected void handleMessageInGLThread(Message msg) {

    }

    @Override
    protected String getTag() {
        return TAG;
    }
}

/*
 * Engine variant built with a null EGLContext. Its setup() posts code 201, which the base handler
 * passes down to handleMessageInGLThread. There a 1x1 RGBA ImageReader surface is created and made
 * current, and then onEngineSetup fires.
 */
package com.lorrenia.stvideosdk.core.engine;

import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.os.Message;

public class STMainGLEngine extends STGLEngine {
    private static final String TAG = "STMainGLEngine";

    private static final int MSG_SETUP = 201;

    public STMainGLEngine() {
        super(null);
    }

    public void setup() {
        mHandler.sendEmptyMessage(MSG_SETUP);

    }

    private void handleMsgSetup() {
        mImageReader = ImageReader.newInstance(1, 1, PixelFormat.RGBA_8888, 1);
        mMainEngineSurface = mImageReader.getSurface();

        // The createSurface result is ignored, so onEngineSetup is reported even when it returns
        // false.
        mEglCoreWrapper.createSurface(mMainEngineSurface);
        LOGE("StartEngineTask()--->>>makeCurrent = " + mEglCoreWrapper.makeCurrent());

        if (mGLEngineCallback != null) {
            mGLEngineCallback.onEngineSetup();
        }
    }

    @Override
    protected void handleMessageInGLThread(Message msg) {
        if (msg.what == MSG_SETUP) {
            handleMsgSetup();
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}

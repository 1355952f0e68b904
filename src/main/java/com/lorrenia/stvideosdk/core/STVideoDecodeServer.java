/*
 * Wraps a handle to a native decode server: the constructor creates the native instance and keeps
 * its handle in instanceId, and each public method checks that handle and passes it to the
 * matching native call. Calls whose native side returns a status throw IllegalArgumentException
 * carrying that code when it differs from NATIVE_SUCCESS (0), while stop and release have no
 * result to check. After release the handle is zeroed, so any later call fails in checkInstance.
 */
package com.lorrenia.stvideosdk.core;

import com.lorrenia.stvideosdk.core.common.VideoTemplateInfo;

public class STVideoDecodeServer {

    private final int ERR_INVALID_AUDIO_SERVER = -1001;
    /**
     * Handle returned by nativeCreateServer and passed to every native call; 0 means no usable
     * instance, which checkInstance rejects.
     */
    protected long instanceId;

    public STVideoDecodeServer() {
        instanceId = nativeCreateServer();
    }

    public void init(int sessionId, VideoTemplateInfo.MaterialInfo materialInfo) {
        checkInstance();
        // A nonzero return is not mapped to a meaning here; it is put into the exception message
        // as it is.
        int ret = nativeInit(instanceId, sessionId, materialInfo);
        if (ret != NATIVE_SUCCESS) {
            throw new IllegalArgumentException("STVideoDecodeServer init is error : " + ret);
        }
    }

    public void start() {
        checkInstance();
        int ret = nativeStart(instanceId);
        if (ret != NATIVE_SUCCESS) {
            throw new IllegalArgumentException("STVideoDecodeServer start is error : " + ret);
        }
    }

    public void pause() {
        checkInstance();
        int ret = nativePause(instanceId);
        if (ret != NATIVE_SUCCESS) {
            throw new IllegalArgumentException("STVideoDecodeServer pause is error : " + ret);
        }
    }

    public void resume() {
        checkInstance();
        int ret =  nativeResume(instanceId);
        if (ret != NATIVE_SUCCESS) {
            throw new IllegalArgumentException("STVideoDecodeServer resume is error : " + ret);
        }
    }

    public void stop() {
        checkInstance();
        nativeStop(instanceId);
    }

    public void release() {
        checkInstance();
        nativeRelease(instanceId);
        // Zeroing the handle makes every later call, a second release included, throw in
        // checkInstance instead of handing a freed handle to native code.
        instanceId = 0;
    }

    public void seek(long pts) {
        checkInstance();
        int ret = nativeSeek(instanceId, pts);
        if (ret != NATIVE_SUCCESS) {
            throw new IllegalArgumentException("STVideoDecodeServer seek is error : " + ret);
        }
    }

    public void updateFrame(long pts) {
        checkInstance();
        int ret = nativeUpdateFrame(instanceId, pts);
        if (ret != NATIVE_SUCCESS) {
            throw new IllegalArgumentException("STVideoDecodeServer updateFrame is error : " + ret);
        }
    }

    /**
     * First step of every public method, so no native call is ever made with a zero handle.
     */
    private void checkInstance() throws IllegalArgumentException{
        if (instanceId == 0) {
            throw new IllegalArgumentException("STVideoDecodeServer native instance is null !!");
        }
    }

    protected static final int NATIVE_SUCCESS = 0;

    private native long nativeCreateServer();
    private native int nativeInit(long instanceId, int sessionId, VideoTemplateInfo.MaterialInfo materialInfo);
    private native int nativeStart(long instanceId);
    private native int nativePause(long instanceId);
    private native int nativeResume(long instanceId);
    private native void nativeStop(long instanceId);
    private native void nativeRelease(long instanceId);
    private native int nativeSeek(long instanceId, long pts);
    private native int nativeUpdateFrame(long instanceId, long pts);
}

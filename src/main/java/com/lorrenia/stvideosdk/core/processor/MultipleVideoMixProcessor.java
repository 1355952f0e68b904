/*
 * Drives a native multi-video mix processor through a long handle. Playback control is sent as
 * filter arguments: setStatus and seekPlayTime pass argument codes under TYPE_A. They do so only
 * when the last setFilterEnable call passed true; otherwise they skip native code and return true.
 * Frames are rendered by process, which takes a timestamp, a rotation and a frame index. release
 * destroys the native processor.
 */
package com.lorrenia.stvideosdk.core.processor;

import com.lorrenia.stvideosdk.core.jni.ITextureCallback;
import com.lorrenia.stvideosdk.core.utils.Logger;

public class MultipleVideoMixProcessor {

    private long mNativeInstance = 0;

    /**
     * Filter type under which every status and seek argument is sent.
     */
    private static final int TYPE_A = 5300;

    /**
     * The four status codes are chosen by setStatus for inputs 1 to 4, each sent with an empty
     * string. TYPE_B_SEEK is sent with a millisecond value instead.
     */
    private static final int TYPE_B_STATUS_START = 5311;
    private static final int TYPE_B_STATUS_PAUSE = 5312;
    private static final int TYPE_B_STATUS_RESUME = 5313;
    private static final int TYPE_B_STATUS_STOP = 5314;
    private static final int TYPE_B_SEEK = 5321;

    /**
     * Copies the enable flag from the most recent setFilterEnable call, whatever filterType that
     * call named. setStatus and seekPlayTime both check it.
     */
    private boolean mMultipleVideoMixFilterEnable = false;

    public MultipleVideoMixProcessor() {
        mNativeInstance = nativeCreateProcessor();
        // A zero handle means native creation failed, so the constructor throws instead of keeping
        // it.
        if (mNativeInstance == 0) {
            throw new IllegalArgumentException("Create native processor failed!");
        }
    }

    public void initialize() {
        nativeInit(mNativeInstance);
    }

    public void setImageTextureCallback(ITextureCallback callback) {
        nativeSetImageTextureCallback(mNativeInstance, callback);
    }

    public boolean setFilterEnable(int filterType, boolean enable) {
        Logger.e("setFilterEnable()-->>" + filterType + ", " + enable);
        // The flag is stored before the native call and is kept even if that call returns false.
        mMultipleVideoMixFilterEnable = enable;
        return nativeSetFilterEnable(mNativeInstance, filterType, enable);
    }

    public boolean setFilterArgs(int filterType, int argType, String args) {
        Logger.e("setFilterArgs()-->>" + filterType + ", " + argType + ", " + args);
        return nativeSetFilterArgs(mNativeInstance, filterType, argType, args);
    }


    public boolean setStatus(int status) {
        Logger.e("setStatus()-->>status = " + status);

        // While disabled, the request is dropped and true is returned without touching native
        // code.
        if (!mMultipleVideoMixFilterEnable) {
            return true;
        }

        // status: 1 start, 2 pause, 3 resume, 4 stop
        switch (status) {
            case 1:
                return nativeSetFilterArgs(mNativeInstance, TYPE_A, TYPE_B_STATUS_START, "");
            case 2:
                return nativeSetFilterArgs(mNativeInstance, TYPE_A, TYPE_B_STATUS_PAUSE, "");
            case 3:
                return nativeSetFilterArgs(mNativeInstance, TYPE_A, TYPE_B_STATUS_RESUME, "");
            case 4:
                return nativeSetFilterArgs(mNativeInstance, TYPE_A, TYPE_B_STATUS_STOP, "");
            // When enabled, any other status, such as 0 or 5, returns false with no native call.
            // When disabled, even 5 returns true, because the early exit above runs first.
            default:
                return false;
        }
    }

    public boolean seekPlayTime(int timeMs) {
        Logger.e("seekPlayTime()-->>enable = " + mMultipleVideoMixFilterEnable + ", timeMs = " + timeMs);

        if (!mMultipleVideoMixFilterEnable) {
            return true;
        }

        // The time is sent as decimal text; for example, 1500 becomes "1500".
        return nativeSetFilterArgs(mNativeInstance, TYPE_A, TYPE_B_SEEK, String.valueOf(timeMs));
    }

    public int process(int texture_id, int timestamps, int rotate_degree, long frameIndex) {
        return nativeProcess(mNativeInstance, texture_id, timestamps, rotate_degree, frameIndex);
    }

    public void release() {
        nativeDestroyProcessor(mNativeInstance);
    }

    native long nativeCreateProcessor();

    native int nativeInit(long instance);

    native void nativeSetImageTextureCallback(long instance, ITextureCallback textureCallback);

    native boolean nativeSetFilterEnable(long instance, int filterType, boolean enable);

    native boolean nativeSetFilterArgs(long instance, int filterType, int argType, String args);

    native int nativeProcess(long instance, int texture_id, int timestamps, int rotate_degree, long frameIndex);

    native void nativeDestroyProcessor(long instance);

}

package com.lorrenia.stvideosdk.core.processor;

import com.lorrenia.stvideosdk.core.common.VideoTemplateInfo;
import com.lorrenia.stvideosdk.core.exception.STVideoException;

public class STVideoGridMergeProcessor {

    private long mNativeInstance = 0;

    public STVideoGridMergeProcessor() {
        // The constructor keeps a zero handle as well. The checks in each method later report it
        // as not initialized.
        mNativeInstance = nativeCreateProcessor();
    }

    /**
     * Throws when the handle is zero or the native call returns a nonzero code.
     */
    public void getSingleVideoConfig(VideoTemplateInfo.MaterialInfo info, long timestamp_ms, String output_path) throws STVideoException {
        if (!checkProcessValid()) {
            throw new STVideoException("STVideoGridMergeProcessor is not initialized");
        }
        int errorCode = nativeGetSingleVideoConfig(mNativeInstance, info, timestamp_ms, output_path);
        if (errorCode != 0) {
           // The native code goes into the exception's code argument. STVideoGridClipProcessor
           // puts its code into the message instead.
           throw new STVideoException(errorCode,"STVideoGridMergeProcessor getSingleVideoConfig failed");
        }
    }

    public void initWithGridVideo(VideoTemplateInfo.MaterialInfo gridInfo, boolean batteryConfig, VideoTemplateInfo.MaterialInfo audioInfo, String singleVideoConfig, String output_path) throws STVideoException {
        if (!checkProcessValid()) {
            throw new STVideoException("STVideoGridMergeProcessor is not initialized");
        }
        int errorCode = nativeInitWithGridVideo(mNativeInstance, gridInfo, batteryConfig, audioInfo, singleVideoConfig, output_path);
        if (errorCode != 0) {
            throw new STVideoException(errorCode, "STVideoGridMergeProcessor init error!");
        }
    }

    /**
     * nValue reaches native code as the parameter named singleShotClose. A nonzero result throws
     * with that code.
     */
    public void updateFrame(long time_ms, int nValue) throws STVideoException {
        if (!checkProcessValid()) {
            throw new STVideoException("STVideoGridMergeProcessor is not initialized");
        }
        int errorCode = nativeUpdateFrame(mNativeInstance, time_ms, nValue);
        if (errorCode != 0) {
            throw new STVideoException(errorCode,"STVideoGridMergeProcessor updateFrame failed");
        }
    }

    public int getVideoMergeTextureId() throws STVideoException {
        if (!checkProcessValid()) {
            throw new STVideoException("STVideoGridMergeProcessor is not initialized");
        }
        // The texture id is returned without an error check.
        return nativeGetVideoMergeTextureId(mNativeInstance);
    }

    public int getProgress() {
        // Has no handle check, unlike the other getters, so a zero handle goes straight to native
        // code.
        return nativeGetProgress(mNativeInstance);
    }

    public boolean isProcessFinish() throws STVideoException {
        if (!checkProcessValid()) {
            throw new STVideoException("STVideoGridMergeProcessor is not initialized");
        }
        // Called after updateFrame steps to learn whether native processing has finished.
        return nativeIsProcessFinish(mNativeInstance);
    }

    public void release() {
        nativeDestroyProcessor(mNativeInstance);
    }

    private boolean checkProcessValid() {
        return mNativeInstance != 0;
    }

    private native long nativeCreateProcessor();

    private native int nativeGetSingleVideoConfig(long instance, VideoTemplateInfo.MaterialInfo gridInfo, long time_ms, String singleVideoConfig);

    private native int nativeInitWithGridVideo(long instance, VideoTemplateInfo.MaterialInfo gridInfo, boolean batteryConfig, VideoTemplateInfo.MaterialInfo audioInfo, String singleVideoConfig, String output_path);

    private native int nativeUpdateFrame(long instance, long time_ms, int singleShotClose);

    private native int nativeGetVideoMergeTextureId(long instance);

    private native int nativeGetProgress(long instance);

    private native boolean nativeIsProcessFinish(long instance);

    private native void nativeDestroyProcessor(long instance);
}

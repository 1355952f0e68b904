/*
 * Wraps one native filter processor behind a long handle. The constructor asks native code to
 * create the processor for a mode and an extra value, and each other method passes that handle
 * plus its own arguments to the matching native call. Subclasses choose the mode through the
 * protected constants. In the subclasses shown, initFilters runs straight after construction, and
 * any callbacks are registered after that. Per-frame work goes through passFilterChain, and
 * release destroys the native side.
 */
package com.lorrenia.stvideosdk.core.processor;

import com.lorrenia.stvideosdk.core.jni.IImageDataCallback;
import com.lorrenia.stvideosdk.core.jni.ITextureCallback;
import com.lorrenia.stvideosdk.core.utils.Logger;

public abstract class FilterProcessor implements IFilterProcessor {

    /**
     * Set once in the constructor. An object that was built without an exception starts with a
     * nonzero value, because zero makes the constructor throw.
     */
    private long mNativeInstance = 0;

    protected static final int MODE_VIDEO_EDIT = 5;

    protected static final int MODE_PREVIEW = 1;

    protected static final int MODE_PROCESS_MAGIC = 10;

    public FilterProcessor(int mode) {
        // With no extra value given, -1 is passed. The prefer-width constructors of the subclasses
        // also use -1 as their default.
        this(mode, -1);
    }

    public FilterProcessor(int mode, int extras) {
        mNativeInstance = nativeCreateProcessor(mode, extras);
        Logger.e("create()-->>" + mNativeInstance);
        // A zero handle means native creation failed. Throwing here means no method can ever run
        // with that handle.
        if (mNativeInstance == 0) {
            throw new IllegalArgumentException("Create native processor failed!");
        }
    }

    @Override
    public void initFilters() {
        nativeInitFilters(mNativeInstance);
    }

    @Override
    public void setImageTextureCallback(ITextureCallback callback) {
        nativeSetImageTextureCallback(mNativeInstance, callback);
    }

    @Override
    public void setImageDataCallback(IImageDataCallback callback) {
        nativeSetImageDataCallback(mNativeInstance, callback);
    }

    @Override
    public boolean setFilterEnable(int filterType, boolean enable) {
        Logger.e("setFilterEnable()-->>" + filterType + ", " + enable);

        return nativeSetFilterEnable(mNativeInstance, filterType, enable);
    }

    @Override
    public boolean setFilterArgs(int filterType, int argType, String args) {
        Logger.e("setFilterArgs()-->>" + filterType + ", " + argType + ", " + args);

        return nativeSetFilterArgs(mNativeInstance, filterType, argType, args);
    }

    @Override
    public int passFilterChain(int texture_id, int width, int height, int rotate_degree) {
        return nativePassFilterChain(mNativeInstance, texture_id, width, height, rotate_degree);
    }

    // 获取人脸参数列表
    public long getFaceResultManager() {
        // Returns a native-side value as a raw long. This method is not part of IFilterProcessor,
        // so callers must hold a FilterProcessor reference to reach it.
        return nativeGetFaceResultManager(mNativeInstance);
    }

    @Override
    public long getParamInstance(int filterType, int paramType) {
        return nativeGetParamInstance(mNativeInstance, filterType, paramType);
    }

    @Override
    public void release() {
        Logger.e("release()-->>" + mNativeInstance);
        // Should be the last call on this object, because mNativeInstance keeps its old value
        // after the native processor is destroyed.
        nativeDestroyProcessor(mNativeInstance);
    }

    /**
     * Every native method takes the handle as its first argument. All filter state lives on the
     * native side, and this class holds only the handle.
     */
    native long nativeCreateProcessor(int mode, int extra);

    native int nativeInitFilters(long instance);

    native void nativeSetImageTextureCallback(long instance, ITextureCallback textureCallback);

    native void nativeSetImageDataCallback(long instance, IImageDataCallback imageDataCallback);

    native boolean nativeSetFilterEnable(long instance, int filterType, boolean enable);

    native boolean nativeSetFilterArgs(long instance, int filterType, int argType, String args);

    native int nativePassFilterChain(long instance, int texture_id, int width, int height, int rotate_degree);

    native long nativeGetFaceResultManager(long instance);

    native long nativeGetParamInstance(long instance, int type, int subType);

    native void nativeDestroyProcessor(long instance);
}

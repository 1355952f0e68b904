/*
 * Wraps a native converter behind a long handle: the constructor creates it for a width and
 * height, init and process pass that handle on with the Y range, the UV start and the buffer, and
 * release destroys it.
 */
package com.lorrenia.stvideosdk.core.encoder;

import java.nio.ByteBuffer;

/**
 * 颜色格式转换工具
 */

public class ColorFormatConverter {
    /**
     * Handle returned by nativeCreateInstance; every native call in this class receives it.
     */
    private long mNativeInstance;

    public ColorFormatConverter(int width, int height) {
        mNativeInstance = nativeCreateInstance(width, height);
    }

    public void init() {
        nativeInit(mNativeInstance);
    }

    public void process(int yStartPos, int yEndPos, int uvStartPos, ByteBuffer byteBuffer) {
        nativeProcess(mNativeInstance, yStartPos, yEndPos, uvStartPos, byteBuffer);
    }

    public void release() {
        nativeDestroyInstance(mNativeInstance);
    }

    native long nativeCreateInstance(int width, int height);

    native void nativeDestroyInstance(long nativeInstance);

    native void nativeInit(long nativeInstance);

    native void nativeProcess(long nativeInstance, int yStartPos, int yEndPos, int uvStartPos, ByteBuffer byteBuffer);
}

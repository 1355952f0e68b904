/*
 * Drives a native grid clip processor through a long handle. initialize passes a VideoMultiGrid to
 * native init and then starts processing. After that, updateFrame moves to a playback position in
 * milliseconds, and getShowTextureId returns the texture to show. drawFrame draws a texture given
 * an aspect ratio and the screen and view sizes, and release destroys the native processor.
 */
package com.lorrenia.stvideosdk.core.processor;

import com.lorrenia.stvideosdk.core.common.VideoMultiGrid;
import com.lorrenia.stvideosdk.core.exception.STVideoException;

public class STVideoGridClipProcessor {

    private long mNativeInstance = 0;
    /**
     * Set before native init runs. After the first initialize call with a non-null grid, later
     * calls do nothing, even if that first call threw.
     */
    private boolean isInitialized = false;

    public STVideoGridClipProcessor() {
        mNativeInstance = nativeCreateProcessor();
    }

    public void initialize(VideoMultiGrid gridInfoIN) throws STVideoException {
        // A null grid is rejected before the flag changes, so a later call with a real grid still
        // initialises.
        if (gridInfoIN == null) {
            throw new STVideoException("STVideoGridClipProcessor init failed, VideoMultiGrid is null");
        }

        if (!isInitialized) {
            isInitialized = true;
            int errorCode = nativeInit(mNativeInstance, gridInfoIN);
            // A nonzero native result is put into the exception message, and start is not called.
            if (errorCode != 0) {
                throw new STVideoException("STVideoGridClipProcessor init failed, error code: " + errorCode);
            }
            start();
        }
    }

    private void start() throws STVideoException {
        // Only checks that the handle is nonzero. The constructor accepts a zero handle, so this
        // is where a failed create shows up.
        if (!checkProcessValid()) {
            throw new STVideoException("STVideoGridClipProcessor is not initialized");
        }
        nativeStart(mNativeInstance);
    }

    public int updateFrame(long timeMs) {
        return nativeUpdateFrame(mNativeInstance, timeMs);
    }

    public int getShowTextureId() {
        if (!checkProcessValid()) {
            // A zero handle gives -1 without calling native code.
            return -1;
        }
        return nativeGetShowTextureId(mNativeInstance);
    }

    /**
     * The aspect ratio comes as a numerator and denominator pair, for example 16 and 9, rather
     * than as a float.
     */
    public int drawFrame(int textureID, int ratio_num, int ratio_den, int screen_width, int screen_hight, int view_width, int view_hight) {
        return nativeDrawFrame(mNativeInstance, textureID, ratio_num, ratio_den, screen_width, screen_hight, view_width, view_hight);
    }

    public void release() {
        nativeDestroyProcessor(mNativeInstance);
    }

    private boolean checkProcessValid() {
        return mNativeInstance != 0;
    }

    native long nativeCreateProcessor();

    native int nativeInit(long instance, VideoMultiGrid gridInfoIN);

    native int nativeStart(long instance);

    native int nativeUpdateFrame(long instance, long current_position_ms);

    native int nativeGetShowTextureId(long instance);

    native int nativeDrawFrame(long instance, int textureID, int ratio_num, int ratio_den, int screen_width, int screen_hight, int view_width, int view_hight);
    
    native void nativeDestroyProcessor(long instance);
}

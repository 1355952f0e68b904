/*
 * Turns one bitmap, supplied at a requested size, into a direct pixel buffer and replays it to an
 * IDetectDataCallback as detection input. Call loadBitmap first. loadDetectData then delivers the
 * same buffer on each call until resetDetectData drops it, and release only signals the callback
 * to free its resources.
 */
package com.lorrenia.stvideosdk.core.detector;

import android.graphics.Bitmap;

import com.lorrenia.stvideosdk.core.callback.IBitmapCallback;

import java.nio.ByteBuffer;

public class STDetectDataFromBitmap {

    private static final int DETECT_IMAGE_COLOR_FORMAT = 5;
    private int width;
    private int height;

    private ByteBuffer mDataBuffer;
    private IDetectDataCallback detectDataCallback;

    public STDetectDataFromBitmap(IDetectDataCallback callback) {
        detectDataCallback = callback;
    }

    /**
     * Assumes four bytes per pixel at the requested size, e.g. 640×480 gives 1,228,800 bytes. If
     * the bitmap's pixels don't fit, copyPixelsToBuffer throws and the method returns false with
     * no buffer kept.
     */
    public boolean loadBitmap(IBitmapCallback bitmapCallback, int detectWidth, int detectHeight) {
        width = detectWidth;
        height = detectHeight;
        Bitmap bitmap = bitmapCallback.loadBitmap(detectWidth, detectHeight);
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        int size = detectWidth * detectHeight * 4;

        try {
            mDataBuffer = ByteBuffer.allocateDirect(size);
            bitmap.copyPixelsToBuffer(mDataBuffer);
            // The bitmap is recycled once copied, so the caller must not draw it afterwards.
            bitmap.recycle();
            return true;
        } catch (Exception e) {
            mDataBuffer = null;
            return false;
        }
    }

    public void loadDetectData(boolean isStop) {
        if (mDataBuffer != null && detectDataCallback != null) {
            detectDataCallback.onDetectData(mDataBuffer, width, height, DETECT_IMAGE_COLOR_FORMAT, 0);
            if (isStop) {
                detectDataCallback.onDetectDataStop();
            }
        }
    }

    public void resetDetectData() {
        if (mDataBuffer != null) {
            mDataBuffer.clear();
            mDataBuffer = null;
        }
    }

    public void release() {
        if (detectDataCallback != null) {
            detectDataCallback.onDetectDataRelease();
        }
    }
}

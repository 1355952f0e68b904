/*
 * Callback contract for a surface becoming available or changing size, and for it being destroyed.
 */
package com.lorrenia.stvideosdk.core.surface;

public interface ISurfaceCallback {
    void onSurfaceChanged(Object surface, int width, int height);

    void surfaceDestroyed(Object surface);
}

/*
 * Callback that is told when a surface and its width and height change, and when the surface is
 * destroyed.
 */
package com.lorrenia.stvideosdk.core.common;

public interface ISurfaceHandleCallback {
    void onHandleSurfaceUpdate(Object surface, int width, int height);

    void onHandleSurfaceDestroyed();
}

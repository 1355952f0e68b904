/*
 * Callback that receives the width and height once playback is ready.
 */
package com.lorrenia.stvideosdk.core.common;

public interface OnPlayReadyListener {
    void onPlayReady(int width, int height);
}

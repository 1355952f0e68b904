/*
 * Callback with no arguments that is invoked on a frame update.
 */
package com.lorrenia.stvideosdk.core.common;

public interface OnFrameUpdateListener {
    void onFrameUpdate();
}

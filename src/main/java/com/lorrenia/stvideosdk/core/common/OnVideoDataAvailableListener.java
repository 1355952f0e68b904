/*
 * Callback that receives a video data buffer together with its time in milliseconds.
 */
package com.lorrenia.stvideosdk.core.common;

import java.nio.ByteBuffer;

public interface OnVideoDataAvailableListener {
    void onDataAvailable(ByteBuffer videoData, long timeMillis);
}

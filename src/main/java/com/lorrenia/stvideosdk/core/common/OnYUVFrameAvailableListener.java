/*
 * Callback that receives each VideoYUVFrame as it becomes available.
 */
package com.lorrenia.stvideosdk.core.common;

public interface OnYUVFrameAvailableListener {
    void onYUVFrameAvailable(VideoYUVFrame videoYUVFrame);
}

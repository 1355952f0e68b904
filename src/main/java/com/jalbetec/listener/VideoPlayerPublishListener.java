/*
 * Told when a published video finishes playing or fails with code and detail.
 */
package com.jalbetec.listener;

public interface VideoPlayerPublishListener {
    void onVideoPlayEnd();

    void onVideoPlayError(int code, int detail);
}

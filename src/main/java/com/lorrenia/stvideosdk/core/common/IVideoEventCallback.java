/*
 * Callback that receives each VideoEvent as it is raised.
 */
package com.lorrenia.stvideosdk.core.common;

/**
 * Description : 视频事件回调
 */
public interface IVideoEventCallback {
    void onVideoEvent(VideoEvent videoEvent);
}

/*
 * Contract for a texture-driven encoder: start, feed each frame's texture, size, rectangles and
 * timestamp, stop, and report status, frame rate and events.
 */
package com.lorrenia.stvideosdk.core.controller;

import android.graphics.Rect;

import com.lorrenia.stvideosdk.core.common.IVideoEventCallback;

public interface IEncoderController {

    void  startEncode();
    void  encodeAFrame(int textureId,int width,int height,int total,Rect[] rects,long ts);
    void  stopEncode();
    void  setMaxFrameRate(int maxFps);
    int getCurrentStatus();
    float getEncodeFPS();

    void setVideoEventCallback(IVideoEventCallback pIVideoEventCallback);

}

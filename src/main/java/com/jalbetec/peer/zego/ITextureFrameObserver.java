package com.jalbetec.peer.zego;

/**
 * Receives the camera texture frames that the external video capture hands to the engine.
 */
public interface ITextureFrameObserver {
    void onFrameAvailable(int textureId, int width, int height);

    void onExternalVideoEGLRelease();
}

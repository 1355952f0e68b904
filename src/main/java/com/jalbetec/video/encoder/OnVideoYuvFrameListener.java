package com.jalbetec.video.encoder;

import java.nio.ByteBuffer;

/**
 * Receives a raw YUV frame with its width, height, face count and timestamp.
 */
public interface OnVideoYuvFrameListener {
    void onFrameAvailable(int width, int height, ByteBuffer buffer, int face, long timestamp);
}

package com.jalbetec.video.encoder;

import java.nio.ByteBuffer;

/**
 * Receives a raw YUV frame with rotation, camera facing, face count and timestamp.
 */
public interface OnVideoYuvFrameListener {
    void onFrameAvailable(int rotate, int facingId, ByteBuffer buffer, int face, long timestamp);
}

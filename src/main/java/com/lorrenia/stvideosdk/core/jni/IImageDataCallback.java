package com.lorrenia.stvideosdk.core.jni;

import java.nio.ByteBuffer;

/**
 * Asked by the native filter core to decode an image into pixels, which it then reads back.
 */
public interface IImageDataCallback {
    /**
     * Decodes the image at the path; false when it cannot be read.
     */
    boolean parseImageData(String path);

    ByteBuffer getImageDataBuffer();

    int getWidth();

    int getHeight();
}

/*
 * Plain mutable holder pairing an image's width and height with its pixel buffer.
 */
package com.lorrenia.stvideosdk.core.face_detect;

import java.nio.ByteBuffer;

public class STDetectImage {
    public int width;
    public int height;
    public ByteBuffer data;
}

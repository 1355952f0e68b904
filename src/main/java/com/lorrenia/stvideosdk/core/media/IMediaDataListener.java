/*
 * Receives encoder output: each data buffer together with its MediaCodec.BufferInfo.
 */
package com.lorrenia.stvideosdk.core.media;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * 编码器输出Listener
 */
public interface IMediaDataListener {
    void onDataAvailable(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);
}

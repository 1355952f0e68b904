/*
 * Encoder contract for raw YUV frames: it is configured by EncoderConfig and fed VideoYUVFrame
 * objects, with no Surface and no declared exceptions.
 */
package com.lorrenia.stvideosdk.core.encoder;

import com.lorrenia.stvideosdk.core.common.VideoYUVFrame;

/**
 * 输入yuv数据的编码器
 *
 */

public interface IVideoYUVEncoder {
    void setupEncoder(EncoderConfig encoderConfig);

    void hotConfigEncoder(EncoderConfig encoderConfig);

    void forceGenKeyFrame();

    void onFrameAvailable(VideoYUVFrame frame);

    void release();
}

/*
 * Control surface of a live encoder: error listener and frame callback, start and stop, and
 * runtime changes to bitrate, frame rate and key-frame interval, plus key frames on demand.
 */
package com.jalbetec.video.encoder;

/**
 * A live H.264 encoder as VideoRecordingController drives it.
 */
public interface LiveVideoEncoder {
    void setEncoderListener(IVideoEncoderListener listener);

    void setControlBitrate(int supported);

    void start();

    void stop();

    int getFaceNum();

    int getEncodeDataSource();

    int getEncoderManufacturer();

    void setVideoEncoderManufacturer(int manufacturer);

    void hotConfig(int bitrate, int fps, int iframeInterval);

    void forceKeyFrame();

    void setVideoFrameEncodeCallback(IMediaEncoder.VideoFrameEncodeCallback callback);
}

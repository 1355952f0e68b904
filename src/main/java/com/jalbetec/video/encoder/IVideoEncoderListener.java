/*
 * Receives encoder failures and switches between codecs.
 */
package com.jalbetec.video.encoder;

public interface IVideoEncoderListener {
    void onError(int status, boolean isEncoderStart, String msg);

    void onCodecChanged(int oldCodec, int newCodec);
}

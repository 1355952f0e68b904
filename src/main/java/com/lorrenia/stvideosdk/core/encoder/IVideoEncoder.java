/*
 * Contract for an encoder that takes frames as a camera texture and exposes an input Surface;
 * hotConfigEncoder returns a Surface and, like setupEncoder, can throw STVideoException.
 */
package com.lorrenia.stvideosdk.core.encoder;

import android.graphics.Rect;
import android.view.Surface;

import com.lorrenia.stvideosdk.core.exception.STVideoException;

public interface IVideoEncoder {

    Surface getInputSurface();

    Surface hotConfigEncoder(EncoderConfig encoderConfig) throws STVideoException;

    void setupEncoder(EncoderConfig encoderConfig) throws STVideoException;

    void forceGenKeyFrame();

    void onFrameAvailable(
            boolean updateTexImage,
            int cameraOESTextureId,
            int videoWidth,
            int videoHeight,
            Rect[] mFaceMaskRect,
            long timeStampNanos);

    void release();
}

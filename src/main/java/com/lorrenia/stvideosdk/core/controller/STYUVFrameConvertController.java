/*
 * Turns an OpenGL texture into YUV bytes each frame and passes them to a listener, along with face
 * data and a timestamp. Format and output size may be changed from other threads; processFrame
 * picks up those changes when it starts, and it does GL work, so it runs on the thread that owns
 * the GL context. When the output size differs from the input, the texture is first drawn into an
 * offscreen framebuffer with crop coordinates. The byte buffer, frame object and converter are
 * rebuilt only on a size or format change, so the listener receives the same frame object and
 * buffer from frame to frame.
 */
package com.lorrenia.stvideosdk.core.controller;

import android.graphics.Rect;

import com.lorrenia.stvideosdk.core.common.OnYUVFrameAvailableListener;
import com.lorrenia.stvideosdk.core.common.VideoYUVFrame;
import com.lorrenia.stvideosdk.core.encoder.ColorFormatConverter;
import com.lorrenia.stvideosdk.core.opengl.GLCoordsHelper;
import com.lorrenia.stvideosdk.core.opengl.STFrameBuffer;
import com.lorrenia.stvideosdk.core.opengl.TextureDrawer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class STYUVFrameConvertController {

    private OnYUVFrameAvailableListener mOnYUVFrameAvailableListener;

    private ColorFormatConverter mColorFormatConverter;
    private VideoYUVFrame mVideoYUVFrame;
    private ByteBuffer mYUVDataBuffer;
    private int mYUVDataBufferCapacity = 0;
    private int mYUVDataSize = 0;

    /**
     * The lock keeps the format pair and its changed flag consistent; the volatile flag lets
     * processFrame skip the lock when nothing changed.
     */
    private Object yuvFormatTypeLock = new Object();
    private int mYUVFormatType = 1;
    private int mYUVBTStandard = 0;
    private volatile boolean mYUVFormatTypeChanged = false;

    /**
     * Pending size from updateOutputSize, applied at the next processFrame.
     */
    private int mNewOutputWidth = 0;
    private int mNewOutputHeight = 0;

    /**
     * 输出的YUV数据宽
     */
    private int mOutputWidth = 0;

    /**
     * 输出的YUV数据高
     */
    private int mOutputHeight = 0;
    private volatile boolean mOutputSizeChanged = false;

    private int mInputWidth = 0;
    private int mInputHeight = 0;

    private TextureDrawer mSurfaceDrawer;
    private STFrameBuffer mEncodeFrameBuffer;
    private volatile boolean mIsNeedCrop = false;

    public STYUVFrameConvertController(int yuvFormatType, int yuvBTStandard) {
        mYUVFormatType = yuvFormatType;
        mYUVBTStandard = yuvBTStandard;
    }

    public STYUVFrameConvertController() {
    }

    public void setOnYUVFrameAvailableListener(OnYUVFrameAvailableListener onYUVFrameAvailableListener) {
        mOnYUVFrameAvailableListener = onYUVFrameAvailableListener;
    }

    public void updateYUVFormatType(int yuvFormatType, int yuvBTStandard) {
        // An unchanged pair returns without raising the flag, so the converter is not rebuilt.
        if (mYUVFormatType == yuvFormatType && mYUVBTStandard == yuvBTStandard) {
            return;
        }

        synchronized (yuvFormatTypeLock) {
            mYUVFormatType = yuvFormatType;
            mYUVBTStandard = yuvBTStandard;
            mYUVFormatTypeChanged = true;
        }
    }

    /**
     * 更新输出数据大小
     *
     * @param outputWidth
     * @param outputHeight
     */
    public void updateOutputSize(int outputWidth, int outputHeight) {
        if (mNewOutputWidth == outputWidth && mNewOutputHeight == outputHeight) {
            return;
        }

        mNewOutputWidth = outputWidth;
        mNewOutputHeight = outputHeight;
        mOutputSizeChanged = true;
    }

    public void processFrame(int textureID, int inputWidth, int inputHeight, int faceNum, Rect[] faceRects, long timestampMs) {
        boolean yuvFormatTypeChanged = false;
        // Read and clear happen under the lock, so an update that arrives after the clear raises
        // the flag again for the next frame.
        if (mYUVFormatTypeChanged) {
            synchronized (yuvFormatTypeLock) {
                yuvFormatTypeChanged = mYUVFormatTypeChanged;
                mYUVFormatTypeChanged = false;
            }
        }

        boolean outputSizeChanged = false;
        // An input size change also reapplies the pending output size and rebuilds everything that
        // depends on it.
        boolean inputSizeChanged = inputWidth != mInputWidth || inputHeight != mInputHeight;
        mInputWidth = inputWidth;
        mInputHeight = inputHeight;
        if (mOutputSizeChanged || inputSizeChanged) {
            mOutputWidth = mNewOutputWidth;
            mOutputHeight = mNewOutputHeight;
            mOutputSizeChanged = false;
            // For example, a 1280x720 input with a 720x720 output needs the crop pass, while
            // matching sizes go straight to the converter.
            if (mOutputWidth != inputWidth || mOutputHeight != inputHeight) {
                mIsNeedCrop = true;
            } else {
                mIsNeedCrop = false;
            }
            outputSizeChanged = true;
        }
        // A zero or negative output size falls back to the input size with no crop. The pending
        // size is left as it is, so the output follows a later input size change.
        if (mOutputWidth * mOutputHeight <= 0) {
            mOutputWidth = inputWidth;
            mOutputHeight = inputHeight;
            mIsNeedCrop = false;
            outputSizeChanged = true;
        }

        if (mIsNeedCrop) {
            // 如果输出宽高与输入宽高不一样，先离屏渲染，然后再输入到格式转换器
            if (mEncodeFrameBuffer == null) {
                mEncodeFrameBuffer = new STFrameBuffer();
            }
            if (mSurfaceDrawer == null) {
                mSurfaceDrawer = new TextureDrawer();
            }

            // The framebuffer and drawer are set up again only when the output or input size changes.
            if (outputSizeChanged) {
                mEncodeFrameBuffer.init(mOutputWidth, mOutputHeight);
                mSurfaceDrawer.initInGLThread();
                // Coordinates are computed from the input and output sizes with both flip flags
                // false.
                float[] textureCoords = GLCoordsHelper.getCenterCroppedTextureCoordinates(
                        inputWidth, inputHeight, mOutputWidth, mOutputHeight,
                        false, false);
                mSurfaceDrawer.updateTextureCoordinates(textureCoords);
            }

            mEncodeFrameBuffer.bindFrameBuffer();
            mSurfaceDrawer.drawFrame(textureID, mOutputWidth, mOutputHeight);
            mEncodeFrameBuffer.unbindFrameBuffer();
            // The converter then reads the cropped framebuffer texture instead of the input
            // texture.
            textureID = mEncodeFrameBuffer.mOutputTextureId;
        }

        // 1.5 bytes per pixel: a 720x720 output needs 777,600 bytes.
        mYUVDataSize = mOutputWidth * mOutputHeight * 3 / 2;
        // A new direct buffer and frame object are made, and the old converter is released before
        // the new one is created and initialized.
        if (outputSizeChanged || yuvFormatTypeChanged) {
            mYUVDataBufferCapacity = mYUVDataSize;
            mYUVDataBuffer = ByteBuffer.allocateDirect(mYUVDataBufferCapacity).order(ByteOrder.LITTLE_ENDIAN);
            mVideoYUVFrame = new VideoYUVFrame(mYUVDataBuffer, mOutputWidth, mOutputHeight);

            if (mColorFormatConverter != null) {
                mColorFormatConverter.release();
            }
            mColorFormatConverter = new ColorFormatConverter(mYUVFormatType, mYUVBTStandard);
            mColorFormatConverter.init();
        }

        // Face data and the timestamp are overwritten on the reused frame object every frame.
        mVideoYUVFrame.setFaceNum(faceNum);
        mVideoYUVFrame.setFaceRect(faceRects);
        mVideoYUVFrame.setTimestampMs(timestampMs);

        // Rewound before conversion; position 0 and the limit afterwards make the reader see
        // exactly mYUVDataSize bytes.
        mYUVDataBuffer.rewind();
        mColorFormatConverter.process(textureID, mOutputWidth, mOutputHeight, mYUVDataBuffer);
        mYUVDataBuffer.position(0);
        mYUVDataBuffer.limit(mYUVDataSize);

        if (mOnYUVFrameAvailableListener != null) {
            boolean isFrameFlipVertical = false;
            boolean isFrameFlipHorizontal = false;
            // Called only when a listener is set, with the input and output sizes of this frame
            // and the same face array just attached to the frame.
            GLCoordsHelper.convertFaceRectCoordinateFormCenterCroppedCoordinates(
                    inputWidth, inputHeight, mOutputWidth, mOutputHeight,
                    faceRects, isFrameFlipVertical, isFrameFlipHorizontal);

            mOnYUVFrameAvailableListener.onYUVFrameAvailable(mVideoYUVFrame);
        }
    }

    public void release() {
        // Releases GL objects, so it belongs on the GL thread; only the size fields are reset
        // here.
        if (mColorFormatConverter != null) {
            mColorFormatConverter.release();
        }

        if (mEncodeFrameBuffer != null) {
            mEncodeFrameBuffer.releaseFrameBuffer(true);
        }

        if (mSurfaceDrawer != null) {
            mSurfaceDrawer.release();
        }

        mYUVDataBufferCapacity = 0;
        mYUVDataSize = 0;
    }
}

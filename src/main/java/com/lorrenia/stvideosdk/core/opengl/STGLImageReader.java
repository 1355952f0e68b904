/*
 * Renders a texture into an offscreen framebuffer and reads its RGBA pixels into one of two direct
 * buffers, returning that buffer. With shouldSwitchBuffer the call alternates buffers, so the
 * caller can keep reading the previous frame while the next one is filled; without it the same
 * buffer is overwritten.
 */
package com.lorrenia.stvideosdk.core.opengl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 接受处理后的图片，可以获取CPU内存数据
 */
public class STGLImageReader {
    private ByteBuffer mReadDataBuffer;

    /**
     * 双缓冲：一个读，一个写
     */
    private ByteBuffer[] mDataBufferArr = new ByteBuffer[2];
    private int curIdx = 0;

    private STFrameBuffer mFrameBuffer = new STFrameBuffer();

    public ByteBuffer readData(TextureDrawer render, int texture, int width, int height,
                               boolean shouldSwitchBuffer) {

        // Four bytes per pixel; 1920x1080 needs 8,294,400 bytes.
        int dataSize = width * height * 4;

        if (shouldSwitchBuffer) {
            // Toggles the index: 0 becomes 1, 1 becomes 0.
            curIdx = (++curIdx) % 2;
        }

        mReadDataBuffer = mDataBufferArr[curIdx];

        // Any size change reallocates both buffers, so the buffer from the previous call is no
        // longer part of the pair.
        if (mReadDataBuffer == null || mReadDataBuffer.capacity() != dataSize) {
            for (int i = 0; i < 2; ++i) {
                mDataBufferArr[i] = ByteBuffer.allocateDirect(dataSize)
                        .order(ByteOrder.nativeOrder());
            }
            mReadDataBuffer = mDataBufferArr[curIdx];
        }

        // Must run on the GL thread that owns the framebuffer.
        mFrameBuffer.init(width, height);
        mFrameBuffer.bindFrameBuffer();

        //将输入画面合成到FrameBuffer Texture上
        render.drawFrame(texture, width, height);

        //获取纹理上的Bitmap数据
        GLES20.glReadPixels(0, 0, width, height,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mReadDataBuffer);

        mFrameBuffer.unbindFrameBuffer();

        // The caller receives the internal buffer itself; a later call with the same index
        // overwrites it.
        return mReadDataBuffer;
    }

    public void release() {
        mFrameBuffer.releaseFrameBuffer(true);
    }

}

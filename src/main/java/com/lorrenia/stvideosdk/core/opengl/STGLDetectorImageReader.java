/*
 * Renders a texture into an offscreen framebuffer and copies its RGBA pixels into a ring of ten
 * direct buffers, so a consumer can fetch frames later in the order they were written.
 * pushBufferData writes at the write index and drops the frame when ten written frames are still
 * unread. popBufferData hands out the oldest unread buffer without copying it. Both calls share
 * the two counters and the buffer array.
 */
package com.lorrenia.stvideosdk.core.opengl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 接受处理后的图片，可以获取CPU内存数据
 */
public class STGLDetectorImageReader {
    private ByteBuffer mReadDataBuffer;


    private STFrameBuffer mFrameBuffer = new STFrameBuffer();

    /**
     * Ring capacity: at most this many written frames can wait before new frames are dropped.
     */
    private int MAX_DATA_BUFFER_SIZE = 10;
    private int curWriteIndex = 0;
    private int curReadIndex = 0;
    private ByteBuffer[] mDataBufferArr = new ByteBuffer[MAX_DATA_BUFFER_SIZE];

    public void pushBufferData(TextureDrawer render, int texture, int width, int height) {
        // The ring is full when the writer is a whole capacity ahead; for example, read 3 and
        // write 13 gives 13 >= 13, so the frame is skipped.
        if (curWriteIndex >= MAX_DATA_BUFFER_SIZE + curReadIndex) {//未读取数据，丢失该帧
            return;
        }

        // Four bytes per pixel for RGBA; 1280x720 needs 3,686,400 bytes.
        int dataSize = width * height * 4;

        mReadDataBuffer = mDataBufferArr[curWriteIndex % MAX_DATA_BUFFER_SIZE];

        // A size change reallocates every slot and resets both counters, so unread frames at the
        // old size are discarded.
        if (mReadDataBuffer == null || mReadDataBuffer.capacity() != dataSize) {
            for (int i = 0; i < MAX_DATA_BUFFER_SIZE; ++i) {
                mDataBufferArr[i] = ByteBuffer.allocateDirect(dataSize)
                        .order(ByteOrder.nativeOrder());
            }
            //初始化为0
            curWriteIndex = 0;
            curReadIndex = 0;
            mReadDataBuffer = mDataBufferArr[0 % MAX_DATA_BUFFER_SIZE];
        }

        // Must run on the GL thread; the framebuffer is rebuilt only when the size changes.
        mFrameBuffer.init(width, height);
        mFrameBuffer.bindFrameBuffer();

        //将输入画面合成到FrameBuffer Texture上
        render.drawFrame(texture, width, height);

        //获取纹理上的Bitmap数据
        GLES20.glReadPixels(0, 0, width, height,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mReadDataBuffer);
        mFrameBuffer.unbindFrameBuffer();

        // The slot becomes readable only after glReadPixels has filled it.
        curWriteIndex++;
    }


    public ByteBuffer popBufferData() {

        if (curReadIndex < curWriteIndex) {//有数据写入
            // The returned buffer is not copied; its slot is written again once the writer wraps
            // around the ring to it.
            mReadDataBuffer = mDataBufferArr[curReadIndex % MAX_DATA_BUFFER_SIZE];
            ByteBuffer buffer = mReadDataBuffer;
            curReadIndex++;
            return buffer;
        }
        return null;
    }

    public void release() {
        mFrameBuffer.releaseFrameBuffer(true);
    }


}

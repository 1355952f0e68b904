/*
 * Wraps one OpenGL ES framebuffer whose color attachment is an RGBA texture of a given size, tied
 * to the thread that created it. init reuses the existing pair when the size matches on the same
 * thread and otherwise rebuilds it through createFrameBuffer. bindFrameBuffer and
 * unbindFrameBuffer switch the render target between this texture and the default framebuffer.
 * releaseFrameBuffer deletes both GL objects, while deleteFrameBuffer removes only the
 * framebuffer. lock and unlock expose a fair lock to callers.
 */
package com.lorrenia.stvideosdk.core.opengl;

import android.opengl.GLES20;

import com.lorrenia.stvideosdk.core.utils.Logger;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 封装 FBO
 */
public class STFrameBuffer {

    /**
     * OpenGL生成的纹理对象
     */
    public int mOutputTextureId = -1;

    /**
     * Size of the current texture, 0 when none exists; init compares it with the requested size to
     * decide on reuse.
     */
    public int mWidth = 0;
    public int mHeight = 0;

    /**
     * -1 means no framebuffer exists; deleteFrameBuffer only issues GL calls when this is set.
     */
    private int mFBO = -1;

    /**
     * 生成FrameBuffer的线程
     */
    private long mLastThreadID = 0;

    /**
     * Fair mode grants the lock to waiting threads in arrival order; within this class it is only
     * taken through lock and unlock.
     */
    private ReentrantLock mLock = new ReentrantLock(true);

    /**
     * 初始化
     */
    public boolean init(int width, int height) {
        long curID = Thread.currentThread().getId();
        // A stored id of 0 or less means no thread owns the objects, since delete and release
        // reset it to 0; such a call takes the same path as the owning thread.
        if (mLastThreadID == curID || mLastThreadID <= 0) {
            // Reuse needs both an equal size and an existing texture; for example, a second
            // init(1280, 720) returns true without any GL call.
            if (mWidth == width && mHeight == height && mOutputTextureId != -1) {
                return true;
            } else {
                // A size change deletes the old framebuffer and texture before new ones are
                // created below.
                releaseFrameBuffer(true);
            }
        } else {
            // Called from another thread: the old FBO and texture belong to the other thread's
            // context and are not deleted here; new ones are created for the calling thread.
            Logger.e("ERROR: FrameBuffer can't cross thread");
            mWidth = 0;
            mHeight = 0;
            mFBO = -1;
            mOutputTextureId = -1;
        }
        // Records the calling thread as owner so a later init from another thread is detected.
        mLastThreadID = curID;
        // createFrameBuffer always returns true, so init returns true on every path.
        return createFrameBuffer(width, height);
    }

    public void bindFrameBuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFBO);

    }

    public void unbindFrameBuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void lock() {
        mLock.lock();
    }

    public void unlock() {
        try {
            // isLocked is true when any thread holds the lock; an unlock from a thread that does
            // not hold it throws IllegalMonitorStateException, which the catch below prints.
            if (mLock.isLocked()) {
                mLock.unlock();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void deleteFrameBuffer() {
        // Detaches the texture and deletes only the framebuffer; mOutputTextureId and the size are
        // kept, so the texture stays usable afterwards.
        if (mFBO != -1) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFBO);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, 0, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glDeleteFramebuffers(1, new int[]{mFBO}, 0);
        }
        // Clearing the owner lets the next init run from any thread.
        mLastThreadID = 0;
        mFBO = -1;
    }

    /**
     * Builds the framebuffer and texture, attaches the texture as color attachment 0, and returns
     * with both bindings reset to 0 so no target stays bound.
     */
    private boolean createFrameBuffer(int width, int height) {
        int[] frameBuffers = new int[1];
        int[] frameBufferTextures = new int[1];

        //生成FRAMEBUFFER
        GLES20.glGenFramebuffers(1, frameBuffers, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);

        //生成纹理以及生成内存
        GLES20.glGenTextures(1, frameBufferTextures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTextures[0]);
        // Null data allocates width*height*4 bytes of storage without filling them; the content is
        // defined only after something is drawn into it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        //设置放大过滤参数为线性插值
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        //设置缩小过滤参数为线性插值
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        //设置环绕方向S，截取纹理坐标到[1/2n,1-1/2n]。将导致永远不会与border融合
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        //设置环绕方向T，截取纹理坐标到[1/2n,1-1/2n]。将导致永远不会与border融合
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // After this call, anything drawn while this framebuffer is bound lands in the texture.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, frameBufferTextures[0], 0);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // The ids are stored only after setup is complete.
        mFBO = frameBuffers[0];
        mOutputTextureId = frameBufferTextures[0];

        mWidth = width;
        mHeight = height;
        Logger.d("createFrameBuffer()--->>width = " + width + ", height = " + height + ", mFBO = " + mFBO + ", mOutputTextureId = " + mOutputTextureId);

        return true;
    }

    public void releaseFrameBuffer(boolean b) {
        Logger.d("FrameBuffer release FB: " + mFBO + ", Tex: " + mOutputTextureId + " (" + mWidth + ", " + mHeight + ")");

        // The framebuffer is deleted before the texture attached to it; all fields are then reset
        // so the next init creates fresh objects.
        deleteFrameBuffer();

        if (mOutputTextureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{mOutputTextureId}, 0);
        }
        mWidth = 0;
        mHeight = 0;
        mLastThreadID = 0;
        mFBO = -1;
        mOutputTextureId = -1;
    }
}

/*
 * Keeps one framebuffer that is created lazily. bindFBOAndTexture creates it on first use, binds
 * it and attaches the caller's texture as the color target. unbindFrameBuffer sends drawing back
 * to the default framebuffer. release deletes it, and the next bind then creates a fresh one.
 */
package com.lorrenia.stvideosdk.core.opengl;

import android.opengl.GLES20;

/**
 * A frame buffer without its own texture: the caller attaches the texture to draw into.
 */
public class SampleFrameBuffer {
    /**
     * A value of -1 means no framebuffer exists yet or it has been released.
     */
    private int mFBO = -1;

    public void checkInit() {
        if (mFBO == -1) {
            int[] frameBuffers = new int[1];
            GLES20.glGenFramebuffers(1, frameBuffers, 0);
            mFBO = frameBuffers[0];
        }
    }

    public void bindFBOAndTexture(int textureId) {
        checkInit();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFBO);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
    }

    public void unbindFrameBuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void release() {
        if (mFBO != -1) {
            GLES20.glDeleteFramebuffers(1, new int[]{mFBO}, 0);
            mFBO = -1;
        }
    }
}

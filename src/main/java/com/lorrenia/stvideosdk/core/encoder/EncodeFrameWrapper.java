/*
 * Renders an input texture into an offscreen framebuffer and returns that framebuffer's texture
 * for encoding, optionally mirrored. checkInit must run on the GL thread before drawFrame does
 * anything. Until checkInit succeeds, or while encoding is disabled, drawFrame returns the input
 * texture id unchanged. Toggling the mirror only sets flags, and the texture coordinates are
 * rebuilt on the next drawFrame call.
 */
package com.lorrenia.stvideosdk.core.encoder;

import android.opengl.GLES20;

import com.lorrenia.stvideosdk.core.opengl.GLCoordsHelper;
import com.lorrenia.stvideosdk.core.opengl.STFrameBuffer;
import com.lorrenia.stvideosdk.core.opengl.TextureDrawer;
import com.lorrenia.stvideosdk.core.utils.Logger;

public class EncodeFrameWrapper {
    private volatile boolean mInitSuccess = false;
    private volatile boolean isFrontCameraMirror = false;
    private volatile boolean isUpdateCoordinates = false;
    private volatile boolean isEnableLive = false;
    private final STFrameBuffer mEncodeFrameBuffer;
    private final TextureDrawer mSurfaceDrawer;

    public EncodeFrameWrapper() {
        mEncodeFrameBuffer = new STFrameBuffer();
        mSurfaceDrawer = new TextureDrawer();
        mSurfaceDrawer.updateTextureCoordinates(GLCoordsHelper.DEFAULT_TEXTURE_COORDS);
    }

    public void checkInit(int textureWidth, int textureHeight) {

        Logger.e("checkInit()-->>textureWidth = " + textureWidth + ", textureHeight = " + textureHeight);
        // Success requires both the framebuffer and the drawer to initialise; if the framebuffer
        // fails, the method returns early and the flag stays false.
        mInitSuccess = mEncodeFrameBuffer.init(textureWidth, textureHeight);
        if(!mInitSuccess) return;
        mInitSuccess = mSurfaceDrawer.initInGLThread();
    }

    public boolean switchFrontCameraMirror() {
        // Each call flips the mirror state, so two calls restore the original coordinates; the
        // second flag defers the coordinate rebuild to drawFrame.
        this.isFrontCameraMirror = !this.isFrontCameraMirror;
        this.isUpdateCoordinates = true;
        return true;
    }

    /**
     * 是否使能编码
     */
    public void enableEncode(boolean isEnableLive) {
        this.isEnableLive = isEnableLive;
    }

    /**
     * 获取是否使能的状态
     */
    public boolean isEnableEncode() {
        return this.isEnableLive;
    }

    public int drawFrame(int inputTextureId, int textureWidth, int textureHeight) {
        if(mInitSuccess && isEnableLive){
            if(isUpdateCoordinates){
                mSurfaceDrawer.updateTextureCoordinates(
                        GLCoordsHelper.flipTextureCoords(GLCoordsHelper.DEFAULT_TEXTURE_COORDS,
                                0, isFrontCameraMirror, false));
                isUpdateCoordinates = false;
            }
            mEncodeFrameBuffer.bindFrameBuffer();
            mSurfaceDrawer.drawFrame(inputTextureId, textureWidth, textureHeight);
            mEncodeFrameBuffer.unbindFrameBuffer();
            // Blocks until the GL commands finish, so the output texture is fully drawn before its
            // id is returned.
            GLES20.glFinish();
            return mEncodeFrameBuffer.mOutputTextureId;
        }
        return inputTextureId;
    }

    public void release() {
        mInitSuccess = false;
        isEnableLive = false;
        mEncodeFrameBuffer.releaseFrameBuffer(true);
        mSurfaceDrawer.release();
    }
}

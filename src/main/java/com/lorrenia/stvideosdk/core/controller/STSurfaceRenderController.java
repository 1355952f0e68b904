/*
 * Shows decoded video frames on a display surface through an STMainGLEngine that the constructor
 * creates, wires to two callbacks and sets up. When the engine is set up, it builds a frame
 * buffer, a preview texture and a surface renderer, and hands the preview texture's Surface to the
 * controller callback as the input surface. Each frame that arrives on that texture is drawn into
 * the frame buffer at the video size. Once a surface is ready, message 1003 is posted, and
 * handleGLMessage answers it by drawing the frame buffer's output texture to the viewport and
 * swapping buffers. Changes to scale type, video size or viewport only raise a flag, and
 * renderFrame recomputes texture coordinates lazily on its next pass.
 */
package com.lorrenia.stvideosdk.core.controller;

import android.opengl.GLES20;
import android.view.Surface;

import com.lorrenia.stvideosdk.core.common.ISurfaceHandleCallback;
import com.lorrenia.stvideosdk.core.common.STFrameTask;
import com.lorrenia.stvideosdk.core.common.STMessage;
import com.lorrenia.stvideosdk.core.engine.IGLEngineCallback;
import com.lorrenia.stvideosdk.core.engine.IGLMsgCallback;
import com.lorrenia.stvideosdk.core.engine.STMainGLEngine;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.opengl.ClzPreviewTexture;
import com.lorrenia.stvideosdk.core.opengl.EGLCoreWrapper;
import com.lorrenia.stvideosdk.core.opengl.GLCoordsHelper;
import com.lorrenia.stvideosdk.core.opengl.GlUtil;
import com.lorrenia.stvideosdk.core.opengl.STFrameBuffer;
import com.lorrenia.stvideosdk.core.opengl.SurfaceRender;
import com.lorrenia.stvideosdk.core.utils.Logger;

public class STSurfaceRenderController {

    private final STMainGLEngine mainEngine;
    private SurfaceRender mSurfaceRender;
    public STFrameBuffer mFrameBuffer;
    private ClzPreviewTexture mPreviewTexture;
    /**
     * In renderFrame, value 1 selects center-cropped texture coordinates, and any other value uses
     * GLCoordsHelper.DEFAULT_TEXTURE_COORDS.
     */
    private int scaleType = 0;
    /**
     * Volatile because setters on caller threads raise it while renderFrame reads and clears it.
     */
    private volatile boolean mIsNeedUpdateTextureCoordinates = false; // 是否需要更新Texture纹理坐标
    private volatile boolean mIsSurfaceReady = false; // Surface ready with the width and height
    private int mViewportWidth, mViewportHeight; // surface view 的width与height
    private int mVideoWidth = 0, mVideoHeight = 0; // 视频的width与height

    private IControllerCallback iControllerCallback;
    private ISurfaceHandleCallback mSurfaceHandleCallback;

    /**
     * Runs for every frame produced on the preview texture and copies it into mFrameBuffer, so the
     * last frame stays available for redraws.
     */
    private ClzPreviewTexture.WhenFrameAvailableListener mFrameAvailableListener = new ClzPreviewTexture.WhenFrameAvailableListener() {
        @Override
        public void whenFrameAvailable(ClzPreviewTexture clzPreviewTexture) {
            // A zero video size means setVideoSize has not been called yet, so the frame cannot be
            // sized and is dropped.
            if (mFrameBuffer == null || mVideoWidth == 0 || mVideoHeight == 0) {
                Logger.e("whenFrameAvailable()--->Illegal Arguments :" +
                        "!mIsSurfaceReady=" + !mIsSurfaceReady
                        + " ," + "(mFrameBuffer == null) = " + (mFrameBuffer == null)
                        + " ," + "w = " + mVideoWidth + ", h = " + mVideoHeight
                );
                clzPreviewTexture.updateTexImage(); // consume the pending frame without drawing it
                return;
            }
            clzPreviewTexture.drawFrame(mFrameBuffer, mVideoWidth, mVideoHeight, false, false);
            // With no surface, the frame still lands in the frame buffer; onSurfaceUpdate later
            // posts 1003 so that frame is shown.
            if (mIsSurfaceReady) {
                mainEngine.postGLMessage(new STMessage(1003));
            }
        }
    };

    private IGLEngineCallback mGLEngineCallback = new IGLEngineCallback() {
        @Override
        public void onEngineSetup() {
            Logger.e("handleRenderMsg()--->MSG_RENDER_INIT");
            // These objects exist only after engine setup, so the frame listener and renderFrame
            // see null until then.
            mFrameBuffer = new STFrameBuffer();
            mPreviewTexture = new ClzPreviewTexture(mFrameAvailableListener);
            mSurfaceRender = new SurfaceRender();
            // If no callback is set yet, setControllerCallback delivers the surface later, so
            // either call order works.
            if (iControllerCallback != null)
                iControllerCallback.onInputSurfaceReadied(mPreviewTexture.getSurface());
        }

        @Override
        public void onEngineRelease() {
            Logger.e("handleRenderMsg()--->release()");
            // Null checks let release tolerate a setup that never ran; the fields are cleared so
            // later callbacks see them as gone.
            if (mPreviewTexture != null) {
                mPreviewTexture.release();
                mPreviewTexture = null;
            }
            if (mSurfaceRender != null) {
                mSurfaceRender.release();
                mSurfaceRender = null;
            }
            mFrameBuffer.releaseFrameBuffer(true);
            mFrameBuffer = null;
        }

        @Override
        public void onEngineError(STVideoException ste) {
        }

        @Override
        public void onSurfaceUpdate(Object surface, int width, int height) {
            Logger.e("onSurfaceUpdate()--->w = " + width + ", h = " + height);
            // The viewport must match the new surface before any draw, otherwise the frame would
            // be scaled to the old size.
            GLES20.glViewport(0, 0, width, height);
            GlUtil.clearColor();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // Only a real size change forces new coordinates; for example, 1080x1920 rotating to
            // 1920x1080 changes the center crop.
            if (mViewportWidth != width || mViewportHeight != height) {
                mIsNeedUpdateTextureCoordinates = true;
            }
            mViewportWidth = width;
            mViewportHeight = height;
            mIsSurfaceReady = true;
            // Redraws the last buffered frame immediately so a new or resized surface is not left
            // blank until the next video frame.
            if (mFrameBuffer != null && mSurfaceRender != null) {
                mainEngine.postGLMessage(new STMessage(1003));
            }
            if (mSurfaceHandleCallback != null) {
                mSurfaceHandleCallback.onHandleSurfaceUpdate(surface, width, height);
            }
        }

        @Override
        public void onSurfaceDestroyed() {
            // Frames keep being drawn into the frame buffer, but no further 1003 render messages
            // are posted until the next surface update.
            mIsSurfaceReady = false;
            if (mSurfaceHandleCallback != null) {
                mSurfaceHandleCallback.onHandleSurfaceDestroyed();
            }
        }
    };

    private IGLMsgCallback mGLMsgCallback = new IGLMsgCallback() {
        @Override
        public void handleGLMessage(EGLCoreWrapper eglCoreWrapper, STMessage stMessage) {
            // Only message 1003 is handled here; other message codes are ignored.
            if (stMessage.msgWhat == 1003) {
                // Rendering needs a valid EGL context, while swapping also needs a window surface,
                // so an offscreen-only state renders without presenting.
                if (eglCoreWrapper.isEGLContextValid()) {
                    renderFrame();
                    if (eglCoreWrapper.isWindowSurfaceValid()) {
                        eglCoreWrapper.swapBuffers();
                    }
                } else {
                    Logger.e("handleRenderMsg()--->>EGLContextInvalid--->>>" + stMessage);
                    // With no usable context, an attached STFrameTask is handed back through
                    // returnRenderedFrameTask instead of being rendered.
                    STFrameTask obj = (STFrameTask) stMessage.msgObj;
                    if (obj != null) obj.returnRenderedFrameTask();
                }
            }
        }
    };

    /**
     * Covers a callback set after engine setup by delivering the existing input surface at once.
     */
    public void setControllerCallback(IControllerCallback iControllerCallback) {
        this.iControllerCallback = iControllerCallback;
        if (iControllerCallback != null && mPreviewTexture != null) {
            iControllerCallback.onInputSurfaceReadied(mPreviewTexture.getSurface());
        }
    }

    public void setSurfaceHandleCallback(ISurfaceHandleCallback callback) {
        this.mSurfaceHandleCallback = callback;
    }

    public interface IControllerCallback {
        void onInputSurfaceReadied(Surface inputSurface);
    }

    public STSurfaceRenderController() {
        mainEngine = new STMainGLEngine();
        mainEngine.setGLEngineCallback(mGLEngineCallback);
        mainEngine.setGLMsgCallback(mGLMsgCallback);
        mainEngine.setup();
    }

    /**
     * Only a real change raises the flag, so repeating the same value costs no coordinate
     * recompute.
     */
    public void setScaleType(int ty) {
        boolean changed = scaleType != ty;
        scaleType = ty;
        if (changed) {
            mIsNeedUpdateTextureCoordinates = true;
        }
    }

    /**
     * Sizes of 0 keep the frame listener dropping frames; a changed size forces new crop
     * coordinates on the next render.
     */
    public void setVideoSize(int w, int h) {
        boolean changed = mVideoWidth != w || mVideoHeight != h;
        mVideoWidth = w;
        mVideoHeight = h;
        if (changed) {
            mIsNeedUpdateTextureCoordinates = true;
        }
    }

    /**
     * Surface work is posted to the engine rather than done on the caller thread; its result
     * arrives in onSurfaceUpdate.
     */
    public void updateSurface(Surface surface, int width, int height) {
        mainEngine.postMsgToUpdateSurface(surface, width, height);
    }

    public void destroySurface() {
        mainEngine.postMsgToDestroySurface();
    }

    public void release() {
        mainEngine.postMsgToRelease();
    }

    /**
     * Recomputes coordinates at most once per flagged change, using the current video and viewport
     * sizes, then draws the frame buffer's output texture to fill the viewport.
     */
    private void renderFrame() {
        // Draw the texture.
        if (mIsNeedUpdateTextureCoordinates) {
            mIsNeedUpdateTextureCoordinates = false;
            if (scaleType == 1) {
                float[] textureCoordsArr = GLCoordsHelper.getCenterCroppedTextureCoordinates(mVideoWidth, mVideoHeight, mViewportWidth, mViewportHeight);
                mSurfaceRender.updateTextureCoordinates(textureCoordsArr);
            } else {
                mSurfaceRender.updateTextureCoordinates(GLCoordsHelper.DEFAULT_TEXTURE_COORDS);
            }
        }
        mSurfaceRender.drawFrame(mFrameBuffer.mOutputTextureId, mViewportWidth, mViewportHeight);

    }

}

/*
 * Connects an input Surface to an output window through a GL engine thread. The constructor sets
 * up STMainGLEngine; its setup callback creates the input framebuffer, the ClzPreviewTexture whose
 * Surface producers write into, and the output SurfaceRender, then releases the latch that the
 * getters wait on. Each available input frame is drawn into the input framebuffer and posts
 * message 1003, which the default message callback handles by calling drawFrame and swapping
 * buffers. drawFrame optionally passes the texture through a filter listener and draws it to the
 * viewport. Setters only raise a flag, and drawFrame recomputes texture coordinates when it next
 * runs.
 */
package com.lorrenia.stvideosdk.core.opengl;

import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.view.Surface;

import com.lorrenia.stvideosdk.core.common.STMessage;
import com.lorrenia.stvideosdk.core.engine.IGLEngineCallback;
import com.lorrenia.stvideosdk.core.engine.IGLMsgCallback;
import com.lorrenia.stvideosdk.core.engine.STMainGLEngine;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.utils.FrameRateMonitor;
import com.lorrenia.stvideosdk.core.utils.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 输入的纹理，进行传递到输出的介质中(例如MediaMuxer、SurfaceView等)
 */
public class STIOSurfaceProxy {

    /**
     * 输入Surface监听
     */
    private OnInputSurfaceListener mOnInputSurfaceListener;

    /**
     * 输出Surface监听
     */
    private OnOutputSurfaceListener mOnOutputSurfaceListener;

    /**
     * 1 selects center-crop coordinates in drawFrame; any other value uses the default
     * coordinates.
     */
    private int scaleType = 1;

    /**
     * Created on the GL thread during engine setup; input frames are drawn into its texture.
     */
    private STFrameBuffer mInputFrameBuffer;

    /**
     * A width or height of 0 makes every incoming frame be dropped.
     */
    private int mInputTextureWidth;
    private int mInputTextureHeight;
    private int mOutputTextureWidth;
    private int mOutputTextureHeight;
    /**
     * Size of the output window, set by onSurfaceUpdate and used both for the crop and for the
     * final draw.
     */
    private int mViewportWidth;
    private int mViewportHeight;
    private SurfaceRender mOutputSurfaceRender;
    private ClzPreviewTexture mInputSurfaceTexture;
    /**
     * Volatile because setters on other threads raise it and drawFrame on the GL thread clears it.
     */
    private volatile boolean mIsNeedUpdateTextureCoordinates = false;
    /**
     * Set when an output surface arrives and cleared when it is destroyed; frames arriving while
     * it is false are dropped.
     */
    private volatile boolean mIsSurfaceReady = false;

    private final ClzPreviewTexture.WhenFrameAvailableListener mFrameAvailableListener = new ClzPreviewTexture.WhenFrameAvailableListener() {
        @Override
        public void whenFrameAvailable(ClzPreviewTexture videoPreviewTexture) {
            boolean isNeedSkip = mFrameRateMonitor.isNeedSkip();

            // A frame is dropped when there is no output surface, when the rate monitor reports a
            // skip, or when the input size is unknown.
            if (!mIsSurfaceReady || isNeedSkip || mInputTextureWidth == 0 || mInputTextureHeight == 0) {
                Logger.d("whenFrameAvailable()--->Drop the frame : !mIsSurfaceReady=" + !mIsSurfaceReady
                        + ", isNeedSkip = " + isNeedSkip
                        + " ,w = " + mInputTextureWidth
                        + ", h = "+  mInputTextureHeight);
                // The dropped frame still goes through updateTexImage, but nothing is drawn or
                // posted and the rate monitor's count is not increased.
                videoPreviewTexture.updateTexImage();
                return;
            }

            // Draws the new frame into the input framebuffer first, so the posted message draws
            // the latest frame.
            videoPreviewTexture.drawFrame(mInputFrameBuffer, mInputTextureWidth, mInputTextureHeight, false, false);

            mMainGLEngine.postGLMessage(new STMessage(1003));
            // Counts only frames that were drawn, so the monitor paces accepted frames.
            mFrameRateMonitor.frameIncrease();
        }
    };

    private final IGLEngineCallback mGLEngineCallback = new IGLEngineCallback() {

        @Override
        public void onEngineSetup() {
            Logger.e("handleRenderMsg()--->MSG_RENDER_INIT");
            // Shares the proxy's lock with setOnInputSurfaceListener, so a listener set before or
            // after setup receives the created surface.
            synchronized (STIOSurfaceProxy.this) {
                mInputFrameBuffer = new STFrameBuffer();
                mInputSurfaceTexture = new ClzPreviewTexture(mFrameAvailableListener);
                mOutputSurfaceRender = new SurfaceRender();
                // Counting down before the listener call lets getInputSurface callers, which wait
                // up to 1000 ms, see the new objects.
                mCountDownLatch.countDown();
                if (mOnInputSurfaceListener != null) {
                    mOnInputSurfaceListener.onInputSurfaceCreated(mInputSurfaceTexture.getSurface());
                }
            }
        }

        @Override
        public void onEngineRelease() {
            Logger.e("handleRenderMsg()--->release()");
            // Releases in order: input texture, output renderer, input framebuffer, then notifies
            // the listener; each field is nulled so it is not released again.
            if (mInputSurfaceTexture != null) {
                mInputSurfaceTexture.release();
                mInputSurfaceTexture = null;
            }
            if (mOutputSurfaceRender != null) {
                mOutputSurfaceRender.release();
                mOutputSurfaceRender = null;
            }
            if (mInputFrameBuffer != null) {
                mInputFrameBuffer.releaseFrameBuffer(true);
                mInputFrameBuffer = null;
            }
            if (mOnInputSurfaceListener != null) {
                mOnInputSurfaceListener.onInputSurfaceDestroyed();
            }
        }

        @Override
        public void onSurfaceUpdate(Object windowSurface, int width, int height) {
            Logger.e("onSurfaceUpdate()--->w = " + width + ", h = " + height);
            // The viewport and a cleared frame are set at once, so the new surface shows the clear
            // color until the next frame is drawn.
            GLES20.glViewport(0, 0, width, height);
            GlUtil.clearColor();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            //更新Surface
            if (mViewportWidth != width || mViewportHeight != height) {
                mIsNeedUpdateTextureCoordinates = true;
            }
            mViewportWidth = width;
            mViewportHeight = height;
            // Frames are accepted from here on.
            mIsSurfaceReady = true;
            if (mOnOutputSurfaceListener != null) mOnOutputSurfaceListener.onOutputSurfaceUpdated(windowSurface, width, height);
        }

        @Override
        public void onSurfaceDestroyed() {
            mIsSurfaceReady = false;
            if (mOnOutputSurfaceListener != null) mOnOutputSurfaceListener.onOutputSurfaceDestroyed();
        }

        @Override
        public void onEngineError(STVideoException error) {
        }
    };

    /**
     * 默认的OpenGL消息回调
     */
    private final IGLMsgCallback mDefaultGLMsgCallback = new IGLMsgCallback() {

        @Override
        public void handleGLMessage(EGLCoreWrapper egl, STMessage message) {
            // Only code 1003 is handled; other messages are ignored by this callback.
            if (message.msgWhat == 1003) {
                // Drawing needs a valid context; swapping is skipped when there is no window
                // surface, so drawing still happens without output.
                if (egl.isEGLContextValid()) {
                    drawFrame();
                    if (egl.isWindowSurfaceValid()) egl.swapBuffers();
                }
            }
        }
    };

    private final CountDownLatch mCountDownLatch = new CountDownLatch(1);

    private OnPassFilterListener mOnPassFilterListener;

    /**
     * Constructed with 30; setMaxInputFPS changes the rate later.
     */
    private final FrameRateMonitor mFrameRateMonitor = new FrameRateMonitor(30);

    private final STMainGLEngine mMainGLEngine = new STMainGLEngine();

    public interface OnInputSurfaceListener {
        /**
         * 输入Surface创建回调
         */
        void onInputSurfaceCreated(Surface inputSurface);

        /**
         * 输入Surface销毁回调
         */
        void onInputSurfaceDestroyed();
    }

    public interface OnOutputSurfaceListener {
        void onOutputSurfaceUpdated(Object windowSurface, int width, int height);

        void onOutputSurfaceDestroyed();
    }

    public interface OnPassFilterListener {
        /**
         * 渲染回调
         */
        int onPassFilter(int textureId, int width, int height);
    }


    public STIOSurfaceProxy() {
        mMainGLEngine.setGLEngineCallback(mGLEngineCallback);
        mMainGLEngine.setGLMsgCallback(mDefaultGLMsgCallback);
        mMainGLEngine.setup();
    }

    /**
     * 设置Surface的回调
     */
    public void setOnInputSurfaceListener(OnInputSurfaceListener listener) {
        // Shares the lock with onEngineSetup: if setup already ran, the new listener is called
        // right away with the existing surface.
        synchronized (this) {
            if (listener != null && mInputSurfaceTexture != null)
                listener.onInputSurfaceCreated(mInputSurfaceTexture.getSurface());
            mOnInputSurfaceListener = listener;
        }
    }

    public void setOnOutputSurfaceListener(OnOutputSurfaceListener listener) {
        mOnOutputSurfaceListener = listener;
    }

    /**
     * 渲染回调
     */
    public void setOnPassFilterListener(STIOSurfaceProxy.OnPassFilterListener listener) {
        mOnPassFilterListener = listener;
    }

    public void setCustomIGLMsgCallback(IGLMsgCallback callback) {
        mMainGLEngine.setGLMsgCallback(callback);
    }

    public EGLContext getSharedEGLContext() {
        return mMainGLEngine.getEGLContext();
    }

    /**
     * 获取输入Surface
     *
     * @return Surface
     */
    public Surface getInputSurface() {
        try {
            // Waits at most 1000 ms for engine setup; on timeout the texture may still be null and
            // null is returned, and an interrupt also returns null.
            mCountDownLatch.await(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
        return mInputSurfaceTexture != null ? mInputSurfaceTexture.getSurface() : null;
    }

    /**
     * 获取输入流SurfaceTexture
     * @return ClzPreviewTexture
     */
    public ClzPreviewTexture getInputSurfaceTexture() {
        try {
            // Same wait as getInputSurface; the result is null on interrupt or when setup has not
            // finished.
            mCountDownLatch.await(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
        return mInputSurfaceTexture != null ? mInputSurfaceTexture : null;
    }

    public void setScaleType(int scaleType) {
        // Only an actual change marks the coordinates for recomputation.
        boolean changed = this.scaleType != scaleType;
        this.scaleType = scaleType;
        if (changed) {
            mIsNeedUpdateTextureCoordinates = true;
        }
    }

    public void setInputTextureSize(int width, int height) {
        // A change in either dimension marks the coordinates for recomputation.
        boolean changed = mInputTextureWidth != width || mInputTextureHeight != height;
        mInputTextureWidth = width;
        mInputTextureHeight = height;
        if (changed) {
            mIsNeedUpdateTextureCoordinates = true;
        }
    }

    public void setOutputTextureSize(int width, int height) {
        // The output size is the source size passed to the center-crop computation in drawFrame.
        boolean changed = mOutputTextureWidth != width || mOutputTextureHeight != height;
        mOutputTextureWidth = width;
        mOutputTextureHeight = height;
        if (changed) {
            mIsNeedUpdateTextureCoordinates = true;
        }
    }

    /**
     * 设置输出Surface
     */
    public void updateSurface(Surface surface, int width, int height) {
        mMainGLEngine.postMsgToUpdateSurface(surface, width, height);
    }

    public void setMaxInputFPS(int frameRate) {
        mFrameRateMonitor.setFrameRate(frameRate);
    }

    public void postGLMessage(STMessage message) {
        mMainGLEngine.postGLMessage(message);
    }

    /**
     * 强制刷新一帧
     */
    public void forceUpdateOneFrame() {
        // Posting is skipped until setup has created the renderer and an input size is known.
        if (mOutputSurfaceRender == null || mInputTextureWidth <= 0 || mInputTextureHeight <= 0) return;
        mMainGLEngine.postGLMessage(new STMessage(1003));
    }

    /**
     * 释放Surface
     */
    public void destroySurface() {
        mMainGLEngine.postMsgToDestroySurface();
    }

    /**
     * 释放
     */
    public void release() {
        mMainGLEngine.postMsgToRelease();
    }

    /**
     * 渲染画面
     */
    public void drawFrame() {
        // Coordinates are updated lazily here, after any number of setter changes. The flag is
        // cleared first, then the coordinates are computed.
        if (mIsNeedUpdateTextureCoordinates) {
            mIsNeedUpdateTextureCoordinates = false;
            // Center crop computes coordinates from the output texture size and the viewport size;
            // other scale types reset to the default coordinates.
            if (scaleType == 1) {
                // 居中裁剪填充
                float[] textureCoordinates = GLCoordsHelper.getCenterCroppedTextureCoordinates(mOutputTextureWidth, mOutputTextureHeight, mViewportWidth, mViewportHeight);
                mOutputSurfaceRender.updateTextureCoordinates(textureCoordinates);
            } else {
                mOutputSurfaceRender.updateTextureCoordinates(GLCoordsHelper.DEFAULT_TEXTURE_COORDS);
            }
        }

        // Starts from the texture the input frame was drawn into.
        int texture = mInputFrameBuffer.mOutputTextureId;

        //Pass
        if (mOnPassFilterListener != null) {
            // The filter receives the input size and returns the texture to show, which may be a
            // different id.
            texture = mOnPassFilterListener.onPassFilter(texture, mInputTextureWidth, mInputTextureHeight);
        }

        // The draw uses the viewport size, not the input size.
        mOutputSurfaceRender.drawFrame(texture, mViewportWidth, mViewportHeight);
    }
}

/*
 * Wraps one GL engine: surface changes, render messages and release are posted to it rather than
 * run directly, and the engine calls back here to carry them out. The constructor stores the
 * application context globally, registers this object as both the engine and message callback,
 * then calls setup. Error, scheduler and post-render callbacks are attached later through setters.
 * handleGLMessage treats message codes 1003 and 1005 specially and passes every other code
 * straight to the scheduler callback.
 */
package com.lorrenia.stvideosdk.core;

import android.content.Context;
import android.opengl.EGLContext;

import com.lorrenia.stvideosdk.app.APP;
import com.lorrenia.stvideosdk.core.common.IVideoErrorCallback;
import com.lorrenia.stvideosdk.core.common.STFrameTask;
import com.lorrenia.stvideosdk.core.common.STMessage;
import com.lorrenia.stvideosdk.core.engine.IGLEngineCallback;
import com.lorrenia.stvideosdk.core.engine.IGLMsgCallback;
import com.lorrenia.stvideosdk.core.engine.IGLSchedulerCallback;
import com.lorrenia.stvideosdk.core.engine.STMainGLEngine;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.opengl.EGLCoreWrapper;
import com.lorrenia.stvideosdk.core.utils.Logger;

public class STGLScheduler implements IGLMsgCallback, IGLEngineCallback {
    private STMainGLEngine mMainGLEngine;
    private IVideoErrorCallback mIVideoErrorCallback;
    private IGLSchedulerCallback schedulerCallback;
    private IPostRenderListener postRenderListener;

    public STGLScheduler(Context context) {
        //初始化全局上下文
        APP.INSTANCE.setContext(context.getApplicationContext());
        mMainGLEngine = new STMainGLEngine();
        // Both callbacks are registered before setup(), so anything the engine reports from setup
        // already has a receiver.
        mMainGLEngine.setGLEngineCallback(this);
        mMainGLEngine.setGLMsgCallback(this);
        mMainGLEngine.setup();
    }

    public void setIVideoErrorCallback(IVideoErrorCallback callback) {
        mIVideoErrorCallback = callback;
    }

    public void setSchedulerCallback(IGLSchedulerCallback callback) {
        schedulerCallback = callback;
    }

    public void setPostRenderListener(IPostRenderListener postRenderListener) {
        this.postRenderListener = postRenderListener;
    }

    public void updateSurface(Object previewSurface, int surfaceW, int surfaceH) {
        mMainGLEngine.postMsgToUpdateSurface(previewSurface, surfaceW, surfaceH);
    }

    public void destroySurface() {
        mMainGLEngine.postMsgToDestroySurface();
    }

    public STMainGLEngine getMainGLEngine() {
        return mMainGLEngine;
    }

    public EGLContext getSharedEGLContext() {
        return mMainGLEngine.getEGLContext();
    }

    public void postRenderMsg(STMessage msg) {
        mMainGLEngine.postGLMessage(msg);
    }

    /**
     * Release is only posted, but the error callback is cleared at once, so onEngineError drops
     * any error raised from now on, even while the posted release is still pending.
     */
    public void release() {
        mMainGLEngine.postMsgToRelease();
        mIVideoErrorCallback = null;
    }

    @Override
    public void handleGLMessage(EGLCoreWrapper coreWrapper, STMessage msg) {
        // For 1003 the scheduler renders first, then buffers are swapped only if a window surface
        // exists, and the post-render listener runs last, after the swap.
        if (msg.msgWhat == 1003) {
            if (coreWrapper.isEGLContextValid()) {
                if (schedulerCallback != null) {
                    schedulerCallback.handleRenderMsg(msg);
                }

                if (coreWrapper.isWindowSurfaceValid()) {
                    coreWrapper.swapBuffers();
                }

                if (postRenderListener != null) {
                    postRenderListener.onHandlePostRenderMsg(msg);
                }
            } else {
                Logger.e("handleRenderMsg()--->>EGLContextInvalid--->>>" + msg);
                //归还帧数据
                STFrameTask frameTask = (STFrameTask) msg.msgObj;
                if (frameTask != null) {
                    frameTask.returnRenderedFrameTask();
                }
            }
        } else if (msg.msgWhat == 1005) {
            //确保该Surface在当前线程生效
            if (coreWrapper.makeCurrent()) {

                if (schedulerCallback != null) {
                    schedulerCallback.handleRenderMsg(msg);
                }

                //设置时间戳
                long timeStamp = (long) msg.msgArg1 << 32 | msg.msgArg2 & 0xFFFFFFFFL;
                coreWrapper.setPresentationTime(timeStamp);
                coreWrapper.swapBuffers();

                if (postRenderListener != null) {
                    postRenderListener.onHandlePostRenderMsg(msg);
                }
            }
        } else {
            if (schedulerCallback != null) {
                schedulerCallback.handleRenderMsg(msg);
            }
        }
    }

    /**
     * Setup and release events need no handling here, so both hooks are left empty.
     */
    @Override
    public void onEngineSetup() {

    }

    @Override
    public void onEngineRelease() {

    }

    @Override
    public void onSurfaceUpdate(Object surface, int surfaceW, int surfaceH) {
        if (schedulerCallback != null) {
            schedulerCallback.onSurfaceUpdate(surface, surfaceW, surfaceH);
        }
    }

    @Override
    public void onSurfaceDestroyed() {
        if (schedulerCallback != null) {
            schedulerCallback.onSurfaceDestroyed();
        }
    }

    @Override
    public void onEngineError(STVideoException exception) {
        // If no error callback is set, or it was cleared by release(), the exception is dropped.
        if (mIVideoErrorCallback != null) {
            mIVideoErrorCallback.onVideoError(exception.getErrCode(), exception);
        }
    }

    /**
     * Called on the engine's message path after rendering and buffer swapping, for messages 1003
     * and 1005 only.
     */
    public interface IPostRenderListener {
        void onHandlePostRenderMsg(STMessage msg);
    }
}

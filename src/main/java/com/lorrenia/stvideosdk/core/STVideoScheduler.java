/*
 * Runs a render pipeline whose init, frame and finish steps travel as messages to an STGLScheduler
 * and come back through schedulerCallback to hooks that subclasses override. Filter changes made
 * before init are kept in a fixed array and replayed on the render thread once the
 * FilterController exists. Changes made after init run on a separate handler thread under this
 * object's monitor. The order is: the constructor, then initRenderEnv posts 1001, frames arrive as
 * 1003 and are handled only between init and finish, and postReleaseMsg posts 1004, which releases
 * the processor, the renderer and the GL scheduler and stops the filter thread.
 */
package com.lorrenia.stvideosdk.core;

import android.content.Context;
import android.opengl.GLES20;

import com.lorrenia.stvideosdk.app.APP;
import com.lorrenia.stvideosdk.core.common.IVideoEncodeCallback;
import com.lorrenia.stvideosdk.core.common.IVideoErrorCallback;
import com.lorrenia.stvideosdk.core.common.STMessage;
import com.lorrenia.stvideosdk.core.engine.IGLSchedulerCallback;
import com.lorrenia.stvideosdk.core.filter.FilterConfig;
import com.lorrenia.stvideosdk.core.filter.FilterController;
import com.lorrenia.stvideosdk.core.filter.FilterParam;
import com.lorrenia.stvideosdk.core.filter.IFilterArgChangeListener;
import com.lorrenia.stvideosdk.core.filter.OnSwitchPropsCompleteListener;
import com.lorrenia.stvideosdk.core.jni.JNICaller;
import com.lorrenia.stvideosdk.core.jni.STTextureCallback;
import com.lorrenia.stvideosdk.core.opengl.GLCoordsHelper;
import com.lorrenia.stvideosdk.core.opengl.GlUtil;
import com.lorrenia.stvideosdk.core.opengl.SurfaceRender;
import com.lorrenia.stvideosdk.core.processor.IFilterProcessor;
import com.lorrenia.stvideosdk.core.utils.FPSMonitor;
import com.lorrenia.stvideosdk.core.utils.Logger;
import com.lorrenia.stvideosdk.core.utils.OrientationChangeManager;
import com.lorrenia.stvideosdk.core.utils.STHandlerThread;

/**
 * 所有线程公用的全局变量和方法都放到这里
 */

public abstract class STVideoScheduler {

    /**
     * Only onHandleInitMsg creates this, and it does so under the monitor. While it is null,
     * changeFilter buffers requests instead of scheduling them.
     */
    protected FilterController mFilterController;
    protected SurfaceRender mSurfaceRender;

    protected IVideoErrorCallback mIVideoErrorCallback;
    protected IVideoEncodeCallback mEncodeCallback;

    /**
     * These flags are volatile because the render thread writes them and other threads read them.
     * mIsRenderFinished starts true, so a frame message that arrives before init falls through to
     * handleOtherMessage.
     */
    protected volatile boolean mIsSurfaceDestroyed = true;
    protected volatile boolean mIsRenderFinished = true;

    protected FPSMonitor mFPSMonitor = new FPSMonitor();

    protected boolean isDebug = false;

    protected STTextureCallback mTextureCallback;

    protected IFilterProcessor mFilterProcessor;

    /**
     * This is the buffer capacity. The constructor already fills two slots, so callers can queue
     * eight more filters before init.
     */
    protected static final int MAX_FILTER_NUM_SET_BEFORE_INIT = 10;

    protected int mFilterNumSetBeforeInit = 0;

    protected FilterParam mFilterParamSetBeforeInit[];

    protected STGLScheduler mGLScheduler;

    protected STHandlerThread mSetFilterThread;

    protected int mPropsTypeSetBeforeInit;

    /**
     * This flag is guarded by the monitor. Finish sets it before releasing the processor, so
     * filter tasks still queued on mSetFilterThread skip the controller call.
     */
    private boolean mFilterProcessorReleased = false;

    public STVideoScheduler(Context context) {
        APP.INSTANCE.setContext(context.getApplicationContext());
        mFilterParamSetBeforeInit = new FilterParam[MAX_FILTER_NUM_SET_BEFORE_INIT];
        mTextureCallback = new STTextureCallback();
        mGLScheduler = new STGLScheduler(context);
        mGLScheduler.setSchedulerCallback(schedulerCallback);
        // Two default original filter params fill the first slots, so init applies them before any
        // filter that callers queue.
        mFilterParamSetBeforeInit[mFilterNumSetBeforeInit++] = FilterConfig.getOriginalFilterParam(20001);
        mFilterParamSetBeforeInit[mFilterNumSetBeforeInit++] = FilterConfig.getOriginalFilterParam(30001);
        // Once the controller exists, filter switches run on this thread and not on the caller's
        // thread.
        mSetFilterThread = new STHandlerThread();
        mSetFilterThread.start();
    }

    public void setIVideoErrorCallback(IVideoErrorCallback iVideoErrorCallback) {
        mIVideoErrorCallback = iVideoErrorCallback;
        mGLScheduler.setIVideoErrorCallback(iVideoErrorCallback);
    }

    public void setVideoEncodeCallback(IVideoEncodeCallback encodeCallback) {
        mEncodeCallback = encodeCallback;
    }

    protected void initRenderEnv() {
        mGLScheduler.postRenderMsg(new STMessage(1001));
    }

    /**
     * 渲染帧率
     */
    public float getRenderFPS() {
        return mFPSMonitor.getFPS();
    }

    /**
     * 整体渲染帧率的平均值
     */
    public float getRenderAvgFPS() {
        return mFPSMonitor.getAvgFPS();
    }

    /**
     * The return value only reports whether the request was accepted. For example, after the
     * constructor the count is 2, eight more calls raise it to 10 and return true, and the next
     * call returns false. Once init has run, the method always returns true, and the real outcome
     * reaches the listener.
     */
    public boolean changeFilter(FilterParam filterParam, OnSwitchPropsCompleteListener listener) {
        synchronized (this) {
            if (mFilterController == null) {
                if (mFilterNumSetBeforeInit < MAX_FILTER_NUM_SET_BEFORE_INIT) {
                    mFilterParamSetBeforeInit[mFilterNumSetBeforeInit] = filterParam;
                    mFilterNumSetBeforeInit++;
                    return true;
                }
                return false;
            } else {
                mSetFilterThread.runTask(new Runnable() {
                    @Override
                    public void run() {
                        boolean result = false;
                        // Holding the monitor here keeps a switch from interleaving with the
                        // release in onHandleFinishMsg.
                        synchronized (STVideoScheduler.this) {
                            if (!mFilterProcessorReleased) {
                                result = mFilterController.changeFilter(filterParam);
                            }
                        }
                        // The listener is still called when a release skipped the switch, and in
                        // that case it gets false.
                        if (listener != null && filterParam != null) {
                            listener.onSwitchPropsComplete(filterParam.filterType, filterParam.path, result);
                        }
                    }
                });
                return true;
            }
        }
    }

    public void closeAllPropsFilter() {
        if (mFilterController != null) {
            mFilterController.closeAllPropsFilter();
        }
    }

    protected void updateSurface(Object surface, int width, int height) {
        mGLScheduler.updateSurface(surface, width, height);
    }

    protected void destroySurface() {
        mGLScheduler.destroySurface();
    }

    protected void postReleaseMsg() {
        // Only this class's reference to the error callback is cleared before the finish message
        // is queued.
        mIVideoErrorCallback = null;
        mGLScheduler.postRenderMsg(new STMessage(1004));
    }

    private IGLSchedulerCallback schedulerCallback = new IGLSchedulerCallback() {
        @Override
        public void onSurfaceUpdate(Object surface, int w, int h) {
            STVideoScheduler.this.onSurfaceUpdate(surface, w, h);
        }

        @Override
        public void onSurfaceDestroyed() {
            STVideoScheduler.this.onSurfaceDestroyed();
        }

        @Override
        public boolean handleRenderMsg(STMessage msg) {
            // A frame is processed and counted by the FPS monitor only between init and finish. At
            // other times it goes to handleOtherMessage.
            if (msg.msgWhat == 1003) {

                if (mIsRenderFinished) {
                    return handleOtherMessage(msg);
                }

                mFPSMonitor.frameIncrease();

                return onHandleRenderFrameMsg(msg);
            } else if (msg.msgWhat == 1004) {

                return onHandleFinishMsg(msg);
            } else if (msg.msgWhat == 1001) {

                return onHandleInitMsg(msg);
            } else {

                return handleOtherMessage(msg);
            }
        }
    };

    protected void onSurfaceUpdate(Object surface, int w, int h) {
        Logger.e("onSurfaceUpdate()--->w = " + w + ", h = " + h);
        // mSurfaceRender is created in onHandleInitMsg, so this step expects the init message to
        // have been handled already.
        GLES20.glViewport(0, 0, w, h);
        GlUtil.clearColor();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mIsSurfaceDestroyed = false;
        mSurfaceRender.updateViewSize(w, h);
    }

    protected void onSurfaceDestroyed() {
        mIsSurfaceDestroyed = true;
    }

    protected boolean onHandleInitMsg(STMessage msg) {
        Logger.e("handleRenderMsg()--->MSG_RENDER_INIT");
        // The processor is created outside the lock. Subclasses may return null, and then the
        // processor callback and the listener hookups are skipped.
        mFilterProcessor = createFilterProcessor();
        synchronized (this) {
            // The controller is built and the buffer is replayed under one lock. A concurrent
            // changeFilter call therefore either lands in the buffer before the replay or sees the
            // controller and schedules its change afterwards.
            mFilterController = new FilterController(getRegisteredFilters());
            mFilterProcessorReleased = false;

            if (mFilterProcessor != null) {
                mFilterProcessor.setImageTextureCallback(mTextureCallback);

                mFilterController.setFilterArgChangeListener(mFilterArgChangeListener);
                if (isDebug) {
                    JNICaller.registerFilterArgChangeListener(mFilterArgChangeListener);
                }
            }

            mSurfaceRender = new SurfaceRender();
            mSurfaceRender.updateTextureCoordinates(GLCoordsHelper.DEFAULT_TEXTURE_COORDS);
            handleFilterArgSetBeforeInit();
            OrientationChangeManager.startDetectOrientation(APP.INSTANCE.getContext());
        }
        // This is cleared only after every resource exists, so no frame is rendered against a
        // half-built setup.
        mIsRenderFinished = false;
        return true;
    }

    protected boolean onHandleFinishMsg(STMessage msg) {
        Logger.e("handleRenderMsg()--->MSG_RENDER_FINISH");
        // This is set first, so frame messages that are still queued after this point are diverted
        // away from onHandleRenderFrameMsg.
        mIsRenderFinished = true;
        if (isDebug) {
            JNICaller.unregisterFilterArgChangeListener(mFilterArgChangeListener);
        }
        mTextureCallback.releaseAll();
        synchronized (this) {
            mFilterProcessorReleased = true;
            if (mFilterProcessor != null) {
                mFilterProcessor.release();
            }
        }
        if (mSurfaceRender != null) {
            mSurfaceRender.release();
        }
        // The GL scheduler is released and then detached from its callback, so it routes no
        // further messages here. After that, orientation detection and the filter thread are
        // stopped.
        mGLScheduler.release();
        mGLScheduler.setSchedulerCallback(null);
        OrientationChangeManager.stopDetectOrientation();
        mSetFilterThread.stop();
        return true;
    }

    private void handleFilterArgSetBeforeInit() {
        if (mFilterNumSetBeforeInit > 0) {
            Logger.e("handleRenderMsg()--->MSG_RENDER_INIT--->>FilterNumSetBeforeInit = " + mFilterNumSetBeforeInit);
            for (int i = 0; i < mFilterNumSetBeforeInit; i++) {
                FilterParam filterParam = mFilterParamSetBeforeInit[i];
                if (filterParam != null) {
                    mFilterController.changeFilter(filterParam);
                }
            }
            // Resetting the count lets later slots be overwritten. The old entries are left in the
            // array but are no longer read.
            mFilterNumSetBeforeInit = 0;
        }
    }

    protected abstract IFilterProcessor createFilterProcessor();

    protected abstract int[] getRegisteredFilters();

    protected abstract boolean onHandleRenderFrameMsg(STMessage msg);

    /**
     * By default the message is consumed by returning true. Subclasses override this to handle
     * other message codes, or frames that arrive outside the active window.
     */
    protected boolean handleOtherMessage(STMessage msg) {
        return true;
    }

    /**
     * Forwards enable flags and argument changes from the controller to the processor. In debug
     * builds it also forwards them from JNICaller, whose registration is removed again at finish.
     */
    protected IFilterArgChangeListener mFilterArgChangeListener = new IFilterArgChangeListener() {
        @Override
        public void onFilterEnable(int filterId, boolean enable) {
            mFilterProcessor.setFilterEnable(filterId, enable);
        }

        @Override
        public void onFilterArgChange(int filterId, int filterArgId, String value) {
            mFilterProcessor.setFilterArgs(filterId, filterArgId, value);
        }

        @Override
        public long getParamInstance(int filterId, int filterArgId) {
            return mFilterProcessor.getParamInstance(filterId, filterArgId);
        }
    };
}

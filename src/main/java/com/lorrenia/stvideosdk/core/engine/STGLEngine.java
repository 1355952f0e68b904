/*
 * Runs OpenGL work on a dedicated HandlerThread that owns an EGLCoreWrapper, and lets callers on
 * any thread hand work to it. Each operation has two forms: a post form that only enqueues a
 * message, and a handle...InGLThread form that re-posts itself when called off that thread, so the
 * real work runs on the looper that GLEngineHandler dispatches. This class handles surface
 * creation, surface destruction, STMessage delivery and release itself; any other message code
 * goes to the subclass through handleMessageInGLThread. Results flow back through
 * IGLEngineCallback and IGLMsgCallback on the GL thread. Release clears the queue, frees EGL and
 * the ImageReader, and quits the looper.
 */
package com.lorrenia.stvideosdk.core.engine;

import android.graphics.SurfaceTexture;
import android.media.ImageReader;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.Surface;

import com.lorrenia.stvideosdk.core.common.STMessage;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.opengl.EGLCoreWrapper;
import com.lorrenia.stvideosdk.core.utils.Logger;

import java.lang.ref.WeakReference;

public abstract class STGLEngine {
    private static String TAG = "STGLEngine";

    /**
     * Codes 101 to 104 are taken here, so subclasses must pick other values, which then reach
     * handleMessageInGLThread.
     */
    private static final int MSG_UPDATE_SURFACE = 101;
    private static final int MSG_DESTROY_SURFACE = 102;
    private static final int MSG_FOR_GL_THREAD = 103;
    private static final int MSG_RELEASE = 104;

    //GL Thread param
    final Handler mHandler;

    final EGLCoreWrapper mEglCoreWrapper;

    /**
     * Set from any thread but read on the GL thread, so an event handled before the callback is
     * set is not reported.
     */
    IGLEngineCallback mGLEngineCallback;
    private IGLMsgCallback mGLMsgCallback;

    ImageReader mImageReader = null;
    SurfaceTexture mSurfaceTexture = null;
    Surface mMainEngineSurface = null;

    /**
     * The thread is named by getTag(), which runs before subclass instance fields are set, so
     * overrides return constants such as "STMainGLEngine". The handler binds to the new thread's
     * looper, so every message it receives runs there.
     */
    STGLEngine(EGLContext eglContext) {

        mEglCoreWrapper = new EGLCoreWrapper(eglContext);

        HandlerThread mGLThread = new HandlerThread(getTag(), Process.THREAD_PRIORITY_DISPLAY);
        mGLThread.start();
        mHandler = new GLEngineHandler(mGLThread.getLooper(), this);
    }

    public void setGLEngineCallback(IGLEngineCallback mGLEngineCallback) {
        this.mGLEngineCallback = mGLEngineCallback;
    }

    public void setGLMsgCallback(IGLMsgCallback mGLMsgCallback) {
        this.mGLMsgCallback = mGLMsgCallback;
    }

    /**
     * Runs on the calling thread, not the GL thread, and returns whatever context the wrapper
     * reports at that moment.
     */
    public EGLContext getEGLContext() {
        LOGE("getEGLContext()--->>>");
        return mEglCoreWrapper.getCurEGLContext();
    }

    public Looper getLooper() {
        return mHandler.getLooper();
    }

    /**
     * Looper.myLooper() is null on threads without a looper, which still compares unequal, so such
     * threads count as off the GL thread.
     */
    private boolean isNotInGLThread() {
        return Looper.myLooper() != mHandler.getLooper();
    }

    public void postMsgToRelease() {
        mHandler.sendEmptyMessage(MSG_RELEASE);
    }

    public void handleReleaseInGLThread() {
        if (isNotInGLThread()) {
            postMsgToRelease();
            return;
        }
        LOGE("handleReleaseInGLThread()--->>>");

        if (mGLEngineCallback != null) {
            mGLEngineCallback.onEngineRelease();
        }

        // Drops every pending message and runnable, including queued surface updates and
        // postGLRunnableWaitExecuted wrappers, whose callers then wait out their full timeout.
        mHandler.removeCallbacksAndMessages(null);
        mEglCoreWrapper.release();

        if (mImageReader != null) {
            mImageReader.close();
        }

        // The thread check above guarantees this is the GL looper; once it quits, later sends to
        // mHandler are not delivered.
        Looper curLooper = Looper.myLooper();
        if (curLooper != null) {
            curLooper.quit();
        }
    }

    public void postMsgToUpdateSurface(Object surface, int viewWidth, int viewHeight) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_SURFACE, viewWidth, viewHeight, surface));
    }

    public void handleUpdateSurfaceInGLThread(Object surface, int viewWidth, int viewHeight) {
        if (isNotInGLThread()) {
            postMsgToUpdateSurface(surface, viewWidth, viewHeight);
            return;
        }

        LOGE("UpdateSurfaceTask()--->>createSurface");

        // Objects that are not a Surface, such as a SurfaceTexture, are ignored, and no callback
        // is made.
        if (!(surface instanceof Surface)) {
            LOGE("UpdateSurfaceTask()--->>newSurface is not Surface!");
            return;
        }
        Surface newWindowSurface = (Surface) surface;
        if (!newWindowSurface.isValid()) {
            LOGE("UpdateSurfaceTask()--->>Surface is invalid");
            return;
        }

        // The current context is detached before the new surface is created, and the thread then
        // sleeps 30 ms, which delays every other queued GL message by that much.
        mEglCoreWrapper.makeNothingCurrent();

        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        boolean isSuccess = false;
        // A RuntimeException here is reported through onEngineError with status 4097 and ends the
        // update; a false return ends it silently with no callback.
        try {
            isSuccess = mEglCoreWrapper.createSurface(newWindowSurface);
        } catch (RuntimeException e) {
            LOGE("mEglCoreWrapper.createSurface() error", e);
            if (mGLEngineCallback != null) {
                mGLEngineCallback.onEngineError(new STVideoException(4097,
                        "mEglCoreWrapper.createSurface() error", e));
            }

            return;
        }

        if (!isSuccess) {
            return;
        }
        // makeCurrent is called inside this log string, so removing the log line also removes the
        // call.
        LOGE("UpdateSurfaceTask()--->>>makeCurrent = " + mEglCoreWrapper.makeCurrent());

        if (mGLEngineCallback != null) {

            mGLEngineCallback.onSurfaceUpdate(surface, viewWidth, viewHeight);
        }
    }

    public void postMsgToDestroySurface() {
        mHandler.sendEmptyMessage(MSG_DESTROY_SURFACE);
    }

    public void handleDestroySurfaceInGLThread() {
        if (isNotInGLThread()) {
            postMsgToDestroySurface();
            return;
        }
        LOGE("handleDestroySurfaceInGLThread()--->>");

        mEglCoreWrapper.destroyWindowSurface();

        if (mGLEngineCallback != null) {
            mGLEngineCallback.onSurfaceDestroyed();
        }
    }

    /**
     * The STMessage travels in obj; handleGLMessage drops it if it is null or if no IGLMsgCallback
     * is set when it arrives.
     */
    public void postGLMessage(STMessage msg) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_FOR_GL_THREAD, msg));
    }

    private void handleGLMessage(STMessage msg) {
        if (msg == null) {
            return;
        }

        if (mGLMsgCallback != null) {
            mGLMsgCallback.handleGLMessage(mEglCoreWrapper, msg);
        }
    }

    public void postGLRunnable(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * Blocks the caller for up to waitTimeMS, or until the runnable finishes on the GL thread. The
     * post happens while holding the wait runnable's own monitor, so its notifyAll cannot fire
     * before wait starts, and another caller's runnable finishing does not wake this caller.
     * Do not call this on the GL thread, because the runnable can only run after this method
     * returns.
     */
    public void postGLRunnableWaitExecuted(Runnable runnable, long waitTimeMS) {
        MyGLWaitRunnable waitRunnable = new MyGLWaitRunnable(this, runnable);
        synchronized (waitRunnable) {
            mHandler.post(waitRunnable);

            try {
                // On timeout this returns normally, giving no sign of whether the runnable ran; an
                // InterruptedException is logged and also ends the wait early.
                waitRunnable.wait(waitTimeMS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private static class MyGLWaitRunnable implements Runnable {

        private WeakReference<STGLEngine> weakGLEngine;
        private Runnable runnable;

        private MyGLWaitRunnable(STGLEngine glEngine, Runnable runnable) {
            this.weakGLEngine = new WeakReference<>(glEngine);
            this.runnable = runnable;
        }


        @Override
        public void run() {
            STGLEngine glEngine = weakGLEngine.get();
            // When the engine has been collected, the runnable is skipped and no notification is
            // sent, so the waiting caller sleeps until its timeout.
            if (glEngine == null) {
                return;
            }

            // If the runnable throws, notifyAll is never reached and the exception propagates on
            // the GL thread.
            runnable.run();
            synchronized (this) {
                notifyAll();
            }
        }
    }

    /**
     * Matches runnables by identity, so a runnable passed to postGLRunnableWaitExecuted, which is
     * wrapped, is not removed.
     */
    public void removeCallbacks(Runnable runnable) {
        mHandler.removeCallbacks(runnable);
    }

    protected abstract void handleMessageInGLThread(Message msg);

    protected String getTag() {
        return TAG;
    }

    protected void LOGE(String msg) {
        Logger.e(getTag() + "::" + msg);
    }

    protected void LOGE(String msg, Throwable error) {
        Logger.e(getTag() + "::" + msg, error);
    }

    /**
     * Holds the engine weakly so queued messages do not keep it reachable; messages arriving after
     * collection are dropped.
     */
    private static class GLEngineHandler extends Handler {

        private WeakReference<STGLEngine> weakMainGLEngine;

        private GLEngineHandler(Looper looper, STGLEngine glEngine) {
            super(looper);
            weakMainGLEngine = new WeakReference<>(glEngine);
        }

        @Override
        public void handleMessage(Message msg) {
            STGLEngine glEngine = weakMainGLEngine.get();
            if (glEngine == null) {
                return;
            }

            switch (msg.what) {
                case MSG_UPDATE_SURFACE:
                    glEngine.handleUpdateSurfaceInGLThread(msg.obj, msg.arg1, msg.arg2);
                    break;

                case MSG_DESTROY_SURFACE:
                    glEngine.handleDestroySurfaceInGLThread();
                    break;

                case MSG_FOR_GL_THREAD:
                    glEngine.handleGLMessage((STMessage) msg.obj);
                    break;

                case MSG_RELEASE:
                    glEngine.handleReleaseInGLThread();
                    break;

                // Codes not handled above, such as STMainGLEngine's setup code 201, go to the
                // subclass.
                default:
                    glEngine.handleMessageInGLThread(msg);
            }

        }
    }
}

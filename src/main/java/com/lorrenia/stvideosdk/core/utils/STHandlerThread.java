/*
 * Runs Runnables one after another on a single background HandlerThread named after the class.
 * start() must come first, because runTask drops any task posted before the handler exists.
 */
package com.lorrenia.stvideosdk.core.utils;

import android.os.Handler;
import android.os.HandlerThread;

public class STHandlerThread {

    private static final String TAG = STHandlerThread.class.getSimpleName();

    private final HandlerThread mHandlerThread;
    private Handler mHandler;

    public STHandlerThread() {
        mHandlerThread = new HandlerThread(TAG);
    }

    /**
     * Only the first call starts the thread; later calls see the handler and do nothing, since a
     * thread can't be started twice.
     */
    public void start() {
        if (mHandler == null) {
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }
    }

    public void runTask(Runnable runnable) {
        if (mHandler != null) {
            mHandler.post(runnable);
        }
    }

    public void stop() {
        try {
            mHandlerThread.quit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike stop(), this lets messages that are already due run before the looper ends.
     */
    public void stopSafely() {
        try {
            mHandlerThread.quitSafely();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

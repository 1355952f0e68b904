/*
 * Produces a periodic callback on the given looper. start posts an update message; each handled
 * update calls the listener and then, while running, reposts itself after the interval. Because
 * the delay begins after the listener returns, the real period is the listener's run time plus the
 * interval.
 */
package com.lorrenia.stvideosdk.core.controller;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorrenia.stvideosdk.core.common.OnFrameUpdateListener;

/**
 * STRenderDriver
 * 渲染时钟发生器，定时回调帧更新
 */
public class STRenderDriver implements Handler.Callback {

    private static final int MSG_UPDATE_FRAME = 257;

    private OnFrameUpdateListener mOnFrameUpdateListener;
    private int mTimeInterval;
    private Handler mHandler;
    private boolean mRunning;

    public STRenderDriver(Looper looper, int fps) {
        // Uses integer division: 30 fps gives 33 ms, and an fps of 0 throws ArithmeticException.
        mTimeInterval = 1000 / fps;
        mHandler = new Handler(looper, this);
    }

    public void setOnFrameUpdateListener(OnFrameUpdateListener listener) {
        this.mOnFrameUpdateListener = listener;
    }

    public void start() {
        synchronized (this) {
            mRunning = true;
            // Clearing first keeps a single self-reposting chain when start is called twice.
            mHandler.removeMessages(MSG_UPDATE_FRAME);
            mHandler.sendEmptyMessage(MSG_UPDATE_FRAME);
        }
    }

    public void stop() {
        synchronized (this) {
            mRunning = false;
            mHandler.removeMessages(MSG_UPDATE_FRAME);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_UPDATE_FRAME) {
            if (mOnFrameUpdateListener != null) {
                mOnFrameUpdateListener.onFrameUpdate();
            }
            synchronized (this) {
                if (mRunning) {
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_FRAME, mTimeInterval);
                }
            }
        }
        return true;
    }
}

package com.lorrenia.stvideosdk.core.utils;

import android.os.SystemClock;

/**
 * Counts frames: getFPS is the rate of the last whole second, getAvgFPS the rate since the first
 * frame after a reset. Frames come from a GL thread while the rates are read from others.
 */
public class FPSMonitor {
    private static final long WINDOW_MS = 1000;

    private long mStartTimeMs = -1;
    private long mTotalFrames = 0;
    private long mWindowStartMs = -1;
    private int mWindowFrames = 0;
    private float mFPS = 0;

    public synchronized void frameIncrease() {
        long now = SystemClock.elapsedRealtime();
        if (mStartTimeMs < 0) {
            mStartTimeMs = now;
            mWindowStartMs = now;
        }
        mTotalFrames++;
        mWindowFrames++;
        long elapsed = now - mWindowStartMs;
        if (elapsed >= WINDOW_MS) {
            mFPS = mWindowFrames * 1000f / elapsed;
            mWindowFrames = 0;
            mWindowStartMs = now;
        }
    }

    public synchronized float getFPS() {
        return mFPS;
    }

    public synchronized float getAvgFPS() {
        if (mStartTimeMs < 0) {
            return 0;
        }
        long elapsed = SystemClock.elapsedRealtime() - mStartTimeMs;
        return elapsed > 0 ? mTotalFrames * 1000f / elapsed : 0;
    }

    public synchronized void reset() {
        mStartTimeMs = -1;
        mTotalFrames = 0;
        mWindowStartMs = -1;
        mWindowFrames = 0;
        mFPS = 0;
    }
}

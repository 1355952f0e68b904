package com.jalbetec.utils;

import android.os.SystemClock;

/**
 * Throttles volume logs: the first value is logged, a repeated value never, and a changed value
 * only when intervalMs has passed since the last logged one.
 */
public class VolumeLogLimiter {
    private boolean logged = false;
    private int lastValue;
    private long lastLogTimeMs;

    public synchronized boolean shouldLog(int value, long intervalMs) {
        long now = SystemClock.elapsedRealtime();
        if (logged && (value == lastValue || now - lastLogTimeMs < intervalMs)) {
            return false;
        }
        logged = true;
        lastValue = value;
        lastLogTimeMs = now;
        return true;
    }
}

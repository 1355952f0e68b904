package com.jalbetec.qos;

import android.os.SystemClock;
import android.util.SparseArray;

/**
 * Named stopwatches keyed by int: reset starts one, get gives its start time (0 when not
 * running), elapsed the milliseconds since then (-1 when not running), clear stops it.
 */
public class TimeDelta {
    private final SparseArray<Long> starts = new SparseArray<>();

    public synchronized void reset(int key) {
        // elapsedRealtime is never 0 after boot, so 0 can stand for "not running"
        starts.put(key, Math.max(1L, SystemClock.elapsedRealtime()));
    }

    public synchronized long get(int key) {
        Long start = starts.get(key);
        return start == null ? 0 : start;
    }

    public synchronized long elapsed(int key) {
        Long start = starts.get(key);
        return start == null ? -1 : SystemClock.elapsedRealtime() - start;
    }

    public synchronized void clear(int key) {
        starts.remove(key);
    }
}

/*
 * Throttles repeated actions: isFast reports true while less than the interval has passed since
 * the last accepted call.
 */
package com.jalbetec.utils;

/**
 * @hide
 */
public class FastChecker {

    private long lastTimeMs = 0;
    private final long INTERNAL_MS = 3000;

    public boolean isFast() {
        return isFast(INTERNAL_MS);
    }

    /**
     * Only a false result moves lastTimeMs. With a 3000 ms interval, calls at t, t+1000 and t+3500
     * ms give false, true, false.
     */
    public boolean isFast(long intervalMs) {
        long current = System.currentTimeMillis();
        if (current - lastTimeMs < intervalMs) {
            return true;
        } else {
            lastTimeMs = current;
            return false;
        }
    }

    public void restLastTime()
    {
        lastTimeMs = System.currentTimeMillis();
    }
}

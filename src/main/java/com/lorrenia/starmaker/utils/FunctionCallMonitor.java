package com.lorrenia.starmaker.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the calls made through one executor.
 */
public class FunctionCallMonitor {
    private final AtomicLong callCount = new AtomicLong();

    public void functionCallIncrease() {
        callCount.incrementAndGet();
    }
}

/*
 * Gives the whole process one fair lock through static lock and unlock calls, so waiting threads
 * get it in arrival order; each lock needs its own unlock.
 */
package com.lorrenia.stvideosdk.core.utils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 全局共享的公平ReentrantLock
 */
public class STLock {

    private static final STLock sInstance = new STLock();
    private final Lock reentrantLock;

    private STLock() {
        reentrantLock = new ReentrantLock(true);
    }

    public static void lock() {
        sInstance.reentrantLock.lock();
    }

    public static void unlock() {
        sInstance.reentrantLock.unlock();
    }
}

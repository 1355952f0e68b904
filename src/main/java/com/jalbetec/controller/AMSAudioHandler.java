/*
 * Runs work on one shared background HandlerThread owned by the singleton INSTANCE, and runs it on
 * the caller's thread instead when that thread is absent or stopping. init starts or restarts the
 * thread, quit stops it at once, and unInit schedules quit on the main looper five seconds later.
 * Both init and quit cancel such a pending quit, so a quick unInit followed by init keeps the same
 * thread. post queues work without waiting, while submitGetResult blocks for a result with a
 * timeout. The lifecycle methods are synchronized, but post and submitGetResult read the volatile
 * flag and the handler without the lock.
 */
package com.jalbetec.controller;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.jalbetec.log.AMSLog;
import com.jalbetec.utils.AMS;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AMSAudioHandler {
    private static final String TAG = "AMSChatHandler";

    public static AMSAudioHandler INSTANCE = new AMSAudioHandler();

    private AMSAudioHandler() { }


    private Handler handlerChat;  // 聊天模块的线程
    private HandlerThread handlerChatThread;
    private Handler unInitHandler;

    /**
     * Cleared by quit before the thread is stopped, so callers racing with quit switch to inline
     * execution.
     */
    private volatile boolean handlerChatThreadValid = false;

    public synchronized void init(boolean enableHandlerThread) {
        AMSLog.i(TAG, "init enableHandlerThread:" + enableHandlerThread
                    + " handlerThread:" + AMS.HashCode(handlerChatThread)
                    + " isRunning:" + isRunning()
                    + " handlerChatThreadValid:" + handlerChatThreadValid
                    + " unInitHandler:" + AMS.HashCode(unInitHandler)
        );


        stopUnInitHandler();

        if (!enableHandlerThread) {
            quit();
            return;
        }

        // A thread that has died is torn down first, so the block below creates a fresh one.
        if (handlerChatThread != null && !handlerChatThread.isAlive()) {
            AMSLog.i(TAG, "init not alive");
            quit();
        }

        if (handlerChatThread == null) {
            handlerChatThread = new HandlerThread(TAG);
            handlerChatThread.start();
            handlerChat = new Handler(handlerChatThread.getLooper());
            handlerChatThreadValid = true;
            AMSLog.i(TAG, "init start");
        }

    }

    /**
     * unInit与quit方法都使用的是 {@link HandlerThread#quitSafely()}
     * 最大的区别就是 unInit 方法会延后退出
     */
    public synchronized void unInit() {
        AMSLog.i(TAG, "unInit unInitHandler:" + AMS.HashCode(unInitHandler) +
                " handlerChatThread:" + AMS.HashCode(handlerChatThread) +
                " handlerChatThreadValid:" + handlerChatThreadValid);

        stopUnInitHandler();

        // 延后一段时间才真正 quit
        unInitHandler = new Handler(Looper.getMainLooper());
        // The delayed quit runs on the main thread; a later init or quit removes it through
        // stopUnInitHandler.
        unInitHandler.postDelayed(this::quit, 5000);
    }

    private void stopUnInitHandler() {
        if (unInitHandler != null) {
            unInitHandler.removeCallbacksAndMessages(null);
            unInitHandler = null;
        }
    }


    public void post(Runnable runnable) {
        // Copied to a local so that quit nulling the field between the check and the post cannot
        // cause a null dereference.
        Handler handlerChat = this.handlerChat;
        if (handlerChatThreadValid && handlerChat != null) {
            // post returns false once the looper is quitting, and the task then runs inline rather
            // than being dropped.
            if (!handlerChat.post(runnable)) {
                runnable.run();
            }
        } else {
            runnable.run();
        }
    }

    public <T> T submitGetResult(Callable<T> callable, long timeout) {
        FutureTask<T> futureTask = new FutureTask<>(callable);
        Handler handlerChat = this.handlerChat;
        if (handlerChatThreadValid && handlerChat != null) {
            if (!handlerChat.post(futureTask)) {
                futureTask.run();
            }
        } else {
            futureTask.run();
        }
        T obj = null;
        try {
            long startTime = System.currentTimeMillis();
            // When the task ran inline this returns at once. On timeout, failure or interruption
            // the method returns null, the same as a null result, and a timed-out task stays
            // queued and may still run later. Calling this from the handler thread itself blocks
            // until the timeout, because the queued task cannot start before it returns.
            obj = futureTask.get(timeout, TimeUnit.MILLISECONDS);

            if(System.currentTimeMillis() - startTime > 100) {
                AMSLog.e(TAG, "submitGetResult timeout > 100ms");
            }
        } catch (ExecutionException e) {
            AMSLog.e(TAG, "submit_executionException:" + e.getMessage());
        } catch (InterruptedException e) {
            AMSLog.e(TAG, "submit_InterruptedException:" + e.getMessage());
        } catch (TimeoutException e) {
            AMSLog.e(TAG, "submit_TimeoutException:" + e.getMessage());
        }
        return obj;
    }

    public <T> T submitGetResult(Callable<T> callable) {
        return submitGetResult(callable, 1000L);
    }


    public synchronized boolean isRunning() {
        return handlerChatThread != null && handlerChatThread.isAlive();
    }

    public synchronized void quit() {
        AMSLog.i(TAG, "quit unInitHandler:" + AMS.HashCode(unInitHandler) +
                " handlerChatThread:" + AMS.HashCode(handlerChatThread) +
                " handlerChatThreadValid:" + handlerChatThreadValid);

        stopUnInitHandler();

        if (handlerChatThread != null) {
            handlerChatThreadValid = false;

            handlerChatThread.quitSafely();
            handlerChatThread = null;
            handlerChat = null;
        }
    }
}

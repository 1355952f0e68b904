/*
 * Runs audio tasks one at a time on a single worker thread, either waiting for a result or
 * fire-and-forget. executeSyncTask blocks the caller for at most MAX_WAIT_TIME_MS. It maps each
 * failure to an ExecuteExceptionListener code, reports it to the optional listener and returns
 * null. checkAndGetResult then turns that null, or a result carrying an error, into a thrown
 * SMAudioException. Because tasks share one thread, they run in the order they were submitted.
 */
package com.lorrenia.starmaker.audio.server;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.exception.SMAudioExecuteException;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.utils.FunctionCallMonitor;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 单线程线程池Executor
 *
 * 弊端：在单线程环境下，如果一个Task卡住，那么整个线程池都会被卡住。
 *
 */
public class SingleThreadExecutor {

    private FunctionCallMonitor callMonitor = new FunctionCallMonitor();

    /**
     * Upper bound on how long executeSyncTask blocks its caller.
     */
    private static final int MAX_WAIT_TIME_MS = 4000;

    protected ExecutorService mExecutorService;

    private SingleThreadExecutor.ExecuteExceptionListener mExecuteExceptionListener;

    public SingleThreadExecutor() {
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    /**
     * 执行同步任务，获取任务返回结果
     */
    public <T> SMAudioResult<T> executeSyncTask(Callable<SMAudioResult<T>> callable) {
        callMonitor.functionCallIncrease();

        SMAudioResult<T> result = null;
        SMAudioExecuteException exception = null;
        try {
            // On timeout the submitted task is not cancelled, so it can still run later on the
            // worker thread and delay every task queued behind it.
            result = mExecutorService.submit(callable).get(MAX_WAIT_TIME_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            exception = new SMAudioExecuteException(ExecuteExceptionListener.EXCEPTION_INTERRUPTED, e.getMessage());
        } catch (ExecutionException e) {
            e.printStackTrace();
            exception = new SMAudioExecuteException(ExecuteExceptionListener.EXCEPTION_EXECUTION, e.getMessage());
        } catch (TimeoutException e) {
            e.printStackTrace();
            exception = new SMAudioExecuteException(ExecuteExceptionListener.EXCEPTION_TIMEOUT, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            exception = new SMAudioExecuteException(ExecuteExceptionListener.EXCEPTION_OTHER, e.getMessage());
        }

        // Listener notification is optional; with no listener, the only sign of failure is the
        // null return.
        if (exception != null && mExecuteExceptionListener != null) {
            mExecuteExceptionListener.onException(exception);
        }

        return result;
    }

    /**
     * 执行异步任务，不关心任务的返回结果
     */
    public void executeAsyncTask(Runnable runnable) {
        try {
            // Exceptions thrown by the runnable itself are not seen here; only a failure to
            // enqueue is caught, and it is just printed.
            mExecutorService.execute(runnable);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Three outcomes: success returns the payload; a failed result with an error rethrows that
     * error unchanged; a null result, or a failure without an error, throws code 100005. For
     * example, a task that hit the 4000 ms timeout reaches here as null and ends as 100005.
     */
    public <T> T checkAndGetResult(SMAudioResult<T> result) throws SMAudioException {
        if (result != null) {
            if (result.isSuccess()) {
                return result.getResult();
            } else if (result.getError() != null) {
                throw result.getError();
            }
        }

        throw new SMAudioException(100005, "checkAndGetResult error!");
    }

    protected void shutdownNow() {
        // Interrupts the running task and drops queued ones; any later executeSyncTask returns
        // null.
        mExecutorService.shutdownNow();
    }

    public void setExecuteExceptionListener(SingleThreadExecutor.ExecuteExceptionListener executeExceptionListener) {
        mExecuteExceptionListener = executeExceptionListener;
    }

    /**
     * Codes carried by the SMAudioExecuteException that executeSyncTask builds for each kind of
     * failure.
     */
    public interface ExecuteExceptionListener {
        int EXCEPTION_INTERRUPTED = 1001;
        int EXCEPTION_EXECUTION = 1002;
        int EXCEPTION_TIMEOUT = 1003;
        int EXCEPTION_OTHER = 1004;

        void onException(SMAudioExecuteException exception);
    }
}

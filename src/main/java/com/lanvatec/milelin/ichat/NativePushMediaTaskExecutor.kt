/*
 * Runs media tasks on one background thread with at most four waiting. Once the thread is busy and
 * four tasks are queued, the next dispatch is rejected and returns false instead of throwing.
 */
package com.lanvatec.milelin.ichat

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

internal object NativePushMediaTaskExecutor {
    private const val MAX_PARALLEL_LOADS = 1
    private const val MAX_QUEUED_LOADS = 4
    private const val THREAD_KEEP_ALIVE_SECONDS = 30L
    private val threadNumber = AtomicInteger()

    private val executor = ThreadPoolExecutor(
        MAX_PARALLEL_LOADS,
        MAX_PARALLEL_LOADS,
        THREAD_KEEP_ALIVE_SECONDS,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(MAX_QUEUED_LOADS),
        ThreadFactory { runnable ->
            Thread(runnable, "native-push-media-${threadNumber.incrementAndGet()}")
        },
        ThreadPoolExecutor.AbortPolicy()
    ).apply {
        // The idle thread exits after 30 seconds, and the next dispatch starts a new one with the
        // next number.
        allowCoreThreadTimeOut(true)
    }

    fun dispatch(task: () -> Unit): Boolean =
        try {
            executor.execute { task() }
            true
        } catch (e: RejectedExecutionException) {
            // A false result means the task will never run.
            false
        }
}

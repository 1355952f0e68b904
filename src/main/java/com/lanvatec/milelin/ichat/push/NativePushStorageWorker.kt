/*
 * Runs deferred native-push storage work on one background daemon thread. replayPending queues a
 * task that checks for stored events and schedules analytics dispatch only when some exist.
 * Failures are reported as a startup_replay warning instead of being thrown.
 */
package com.lanvatec.milelin.ichat.push

import android.content.Context
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * One short-lived worker thread runs storage replay and analytics scheduling
 * in order, without keeping a permanent thread per application process.
 */
internal object NativePushStorageWorker {
    /**
     * Zero core threads, one maximum thread and an unbounded queue make tasks run one at a time in
     * submission order. The thread exits after 30 idle seconds.
     */
    val executor: Executor =
        ThreadPoolExecutor(
            0,
            1,
            30L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(),
            ThreadFactory { runnable ->
                Thread(runnable, "native-push-storage").apply { isDaemon = true }
            },
        )

    fun replayPending(
        context: Context,
        hasEvents: (Context) -> Boolean = { NativePushEventStore(it).hasNativeEvents() },
        schedule: (Context) -> Unit = NativePushAnalyticsDispatcher::schedule,
        worker: Executor = executor,
    ) {
        // The queued task captures the application context rather than the caller's context.
        val appContext = context.applicationContext
        // This outer runCatching covers execute itself throwing, such as a rejection. The inner
        // one covers the check and the scheduling on the worker thread.
        runCatching {
            worker.execute {
                runCatching {
                    if (hasEvents(appContext)) {
                        schedule(appContext)
                    }
                }.onFailure { reportReplayFailure(it) }
            }
        }.onFailure { reportReplayFailure(it) }
    }

    private fun reportReplayFailure(error: Throwable) {
        NativePushAnalyticsDiagnostics.warn(
            stage = "startup_replay",
            "result" to "failure",
            "error" to error::class.java.simpleName,
        )
    }
}

/*
 * Turns newly persisted push analytics events into uploads in two ways: an immediate drain on a
 * background thread, and a unique WorkManager job. A caller can block until that job is enqueued,
 * for at most two seconds, before the immediate drain is queued. Drains through this object are
 * serialized by one lock.
 */
package com.lanvatec.milelin.ichat.push

import android.content.Context
import android.os.Build
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object NativePushAnalyticsDispatcher {
    /**
     * Daemon thread, so it doesn't keep the process alive; queued drains run one at a time in
     * submission order.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "native-push-analytics").apply { isDaemon = true }
    }
    private val schedulerExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "native-push-analytics-scheduler").apply { isDaemon = true }
    }
    private val drainLock = Any()

    fun onEventsPersisted(
        context: Context,
        onDurableScheduleFinished: () -> Unit = {},
        waitForDurableSchedule: Boolean = false
    ) {
        val appContext = context.applicationContext
        NativePushAnalyticsDiagnostics.info("dispatch_requested", "source" to "event_persisted")
        // Blocking path: the caller's thread waits for the enqueue, at most the timeout, and only
        // then is the immediate drain queued.
        if (waitForDurableSchedule) {
            scheduleAndAwait(appContext, onDurableScheduleFinished)
            executor.execute { drain(appContext, "immediate") }
        } else {
            dispatchNativePushAnalyticsAsync(
                uploadExecutor = executor,
                schedulerExecutor = schedulerExecutor,
                upload = { drain(appContext, "immediate") },
                schedule = { schedule(appContext, onDurableScheduleFinished) }
            )
        }
    }

    fun schedule(context: Context, onDurableScheduleFinished: () -> Unit = {}) {
        val workRequest = buildNativePushAnalyticsWorkRequest()
        NativePushAnalyticsDiagnostics.info(
            "work_enqueue",
            "result" to "requested",
            "sdk" to Build.VERSION.SDK_INT,
            "expedited" to workRequest.workSpec.expedited
        )
        // A throw from getInstance or enqueue is logged, then the trailing onFailure runs the
        // callback, so a waiting caller is released at once instead of at the timeout.
        runCatching {
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(
                    UNIQUE_WORK_NAME,
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    workRequest
                )
        }.onFailure { error ->
            NativePushAnalyticsDiagnostics.warn(
                "work_enqueue",
                "result" to "failure",
                "error" to error.javaClass.simpleName
            )
        }.onSuccess { operation ->
            observeWorkEnqueueState(operation.state, onDurableScheduleFinished)
        }.onFailure {
            onDurableScheduleFinished()
        }
    }

    private fun scheduleAndAwait(context: Context, onDurableScheduleFinished: () -> Unit) {
        // The callback runs once, whether scheduling completes or the wait times out.
        val finished = AtomicBoolean(false)
        fun finish() {
            if (finished.compareAndSet(false, true)) {
                onDurableScheduleFinished()
            }
        }
        val awaited = awaitNativePushAnalyticsSchedule(timeoutMillis = DURABLE_SCHEDULE_TIMEOUT_MS) { completeWait ->
            schedule(context) {
                finish()
                completeWait()
            }
        }
        // On timeout the callback fires here; if the enqueue completes later, finish() does
        // nothing.
        if (!awaited) {
            NativePushAnalyticsDiagnostics.warn(
                "work_enqueue",
                "result" to "timed_out",
                "timeoutMs" to DURABLE_SCHEDULE_TIMEOUT_MS
            )
            finish()
        }
    }

    internal fun drain(context: Context, trigger: String): NativePushDrainResult =
        synchronized(drainLock) {
            NativePushAnalyticsUploader(
                contextStore = NativePushAnalyticsContextStore(context),
                eventStore = NativePushEventStore(context)
            ).drain(trigger = trigger)
        }

    private const val UNIQUE_WORK_NAME = "native_push_analytics_upload"
    private const val DURABLE_SCHEDULE_TIMEOUT_MS = 2_000L
}

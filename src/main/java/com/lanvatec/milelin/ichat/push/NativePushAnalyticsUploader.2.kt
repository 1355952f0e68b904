package com.lanvatec.milelin.ichat.push

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.OutOfQuotaPolicy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * Blocks the caller until schedule calls done or timeoutMillis passes. Returns false on timeout,
 * and also if the wait is interrupted, because runCatching turns that exception into false.
 */
internal fun awaitNativePushAnalyticsSchedule(
    timeoutMillis: Long,
    schedule: (done: () -> Unit) -> Unit,
): Boolean {
    val completed = CountDownLatch(1)
    // done may be called from any thread. The latch count is 1, so calls after the first do
    // nothing.
    schedule(completed::countDown)
    return runCatching { completed.await(timeoutMillis, TimeUnit.MILLISECONDS) }
        .getOrDefault(false)
}

internal fun observeWorkEnqueueState(state: LiveData<Operation.State>, onDurableScheduleFinished: () -> Unit) {
    // lateinit lets the observer remove itself once a terminal state arrives. States other than
    // SUCCESS and FAILURE are ignored and leave it attached.
    lateinit var observer: Observer<Operation.State>
    observer = Observer { workState ->
        when (workState) {
            is Operation.State.SUCCESS -> {
                state.removeObserver(observer)
                NativePushAnalyticsDiagnostics.info("work_enqueue", "result" to "persisted")
                onDurableScheduleFinished()
            }
            is Operation.State.FAILURE -> {
                state.removeObserver(observer)
                NativePushAnalyticsDiagnostics.warn(
                    "work_enqueue",
                    "result" to "failure",
                    "error" to workState.throwable.javaClass.simpleName,
                )
                onDurableScheduleFinished()
            }
        }
    }
    // LiveData observers must be attached on the main thread.
    val attach: () -> Unit = {
        runCatching { state.observeForever(observer) }.onFailure { error ->
            NativePushAnalyticsDiagnostics.warn(
                "work_enqueue",
                "result" to "observe_failure",
                "error" to error.javaClass.simpleName,
            )
            onDurableScheduleFinished()
        }
    }

    if (Looper.myLooper() == Looper.getMainLooper()) {
        attach()
    } else if (!Handler(Looper.getMainLooper()).post(attach)) {
        NativePushAnalyticsDiagnostics.warn(
            "work_enqueue",
            "result" to "observer_post_rejected",
        )
        onDurableScheduleFinished()
    }
}

internal fun dispatchNativePushAnalyticsAsync(
    uploadExecutor: Executor,
    schedulerExecutor: Executor,
    upload: () -> Unit,
    schedule: () -> Unit,
) {
    // With two executors, schedule does not queue behind a slow upload.
    uploadExecutor.execute(upload)
    schedulerExecutor.execute(schedule)
}

internal fun buildNativePushAnalyticsWorkRequest(sdkInt: Int = Build.VERSION.SDK_INT): OneTimeWorkRequest {
    val request = OneTimeWorkRequest.Builder(NativePushAnalyticsWorker::class.java)
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build(),
        )
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
    // setExpedited is applied only from API 31. When expedited quota is used up, the request runs
    // as normal work instead of being rejected.
    if (sdkInt >= 31) {
        request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
    }
    return request.build()
}

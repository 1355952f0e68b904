/*
 * Runs one analytics drain through NativePushAnalyticsDispatcher with trigger "worker" and maps
 * its outcome onto WorkManager results: DRAINED becomes success, and RETRY becomes retry, so
 * WorkManager schedules another attempt. The start log records runAttemptCount, and each finish
 * log records which of the two outcomes happened.
 */
package com.lanvatec.milelin.ichat.push

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

internal class NativePushAnalyticsWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
) : Worker(appContext, workerParameters) {
    override fun doWork(): Result {
        NativePushAnalyticsDiagnostics.info(
            "worker_start",
            "attempt" to runAttemptCount,
        )
        val result = NativePushAnalyticsDispatcher.drain(applicationContext, trigger = "worker")
        return when (result) {
            NativePushDrainResult.DRAINED -> {
                NativePushAnalyticsDiagnostics.info("worker_finish", "result" to "success")
                Result.success()
            }

            NativePushDrainResult.RETRY -> {
                NativePushAnalyticsDiagnostics.info("worker_finish", "result" to "retry")
                Result.retry()
            }
        }
    }
}

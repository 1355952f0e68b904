package com.lanvatec.milelin.ichat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.lanvatec.milelin.ichat.push.NativePushAnalyticsDiagnostics
import com.lanvatec.milelin.ichat.push.NativePushAnalyticsDispatcher
import com.lanvatec.milelin.ichat.push.NativePushAppState
import com.lanvatec.milelin.ichat.push.NativePushStorageWorker
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Compatibility listener for the legacy FCM RECEIVE broadcast.
 *
 * It copies the extras, keeps the broadcast alive with [goAsync] and records the
 * observation on [storageExecutor]; the pending result is finished once that work
 * completes or fails.
 */
internal class NativePushNotificationAnalyticsReceiver(
    private val observeNotification:
        (
            ((
                Context,
                Map<String, String?>,
                String?,
                NativePushNotificationEnvelope?
            ) -> NativePushNotificationObservationResult)?
        ) = null,
    private val startAsync: (() -> NativePushBroadcastPendingResult?)? = null,
    private val dispatchNativeAnalytics: (Context, () -> Unit) -> Unit =
        { context, onDurableScheduleFinished ->
            NativePushAnalyticsDispatcher.onEventsPersisted(
                context.applicationContext,
                onDurableSchedule = onDurableScheduleFinished
            )
        },
    private val storageExecutor: Executor = NativePushStorageWorker.executor
) : BroadcastReceiver() {

    private companion object {
        /**
         * Only this action string is matched; other broadcasts are ignored.
         */
        @Deprecated("Legacy C2DM receive action")
        const val ACTION_C2DM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_C2DM_RECEIVE) return
        // The extras are copied so the background task reads its own Bundle. A broadcast without
        // extras returns before async work starts.
        val source = intent.extras?.let { Bundle(it) } ?: return
        val applicationContext = context.applicationContext
        // Foreground state is captured at receipt and passed to the default observer as a fixed
        // value, so it does not change by the time the executor runs.
        val appInForeground = NativePushAppState.isForeground()
        // If the async start fails there is no pending result to finish, so the broadcast is
        // dropped.
        val pending =
            runCatching { beginAsync() }
                .onFailure {
                    NativePushAnalyticsDiagnostics.warn(
                        "compat_broadcast_async",
                        "result" to "start_failure",
                        "error" to it.javaClass.simpleName
                    )
                }
                .getOrNull() ?: return
        // The dispatcher callback and each failure path may all call finish, so this guard lets
        // pending.finish run at most once.
        val completed = AtomicBoolean(false)
        val finish = {
            if (completed.compareAndSet(false, true)) pending.finish()
        }
        // If the executor rejects the task, the pending result is finished here so the broadcast
        // is not held open.
        runCatching {
            storageExecutor.execute {
                runCatching {
                    val message = RemoteMessage(source)
                    val notification =
                        message.notification?.let { notification ->
                            NativePushNotificationEnvelope(
                                title = notification.title,
                                body = notification.body,
                                imageUrl = notification.imageUrl?.toString(),
                                channelId = notification.channelId
                            )
                        }
                    // An injected observer takes precedence; otherwise a default observer is built
                    // for each message.
                    val result =
                        observeNotification?.invoke(
                            applicationContext,
                            message.data,
                            message.messageId,
                            notification
                        )
                            ?: NativePushNotificationAnalyticsObserver(
                                context = applicationContext,
                                appState = { appInForeground }
                            )
                                .observe(message.data, message.messageId, notification)
                    // Only RECORDED results schedule dispatch, and the dispatcher's callback does
                    // the finishing.
                    if (result == NativePushNotificationObservationResult.RECORDED) {
                        // The dispatcher calls finish once its scheduling is done.
                        dispatchNativeAnalytics(applicationContext, finish)
                    } else {
                        finish()
                    }
                }.onFailure {
                    // Failures in parsing, observing or dispatching still finish the broadcast.
                    NativePushAnalyticsDiagnostics.warn(
                        "compat_broadcast_async",
                        "result" to "observer_or_schedule_failure",
                        "error" to it.javaClass.simpleName
                    )
                    finish()
                }
            }
        }.onFailure {
            NativePushAnalyticsDiagnostics.warn(
                "compat_broadcast_async",
                "result" to "dispatch_failure",
                "error" to it.javaClass.simpleName
            )
            finish()
        }
    }

    private fun beginAsync(): NativePushBroadcastPendingResult {
        // An injected start function replaces goAsync; the default wraps the platform pending
        // result.
        startAsync?.invoke()?.let { return it }
        val pending = goAsync()
        return NativePushBroadcastPendingResult { pending.finish() }
    }
}

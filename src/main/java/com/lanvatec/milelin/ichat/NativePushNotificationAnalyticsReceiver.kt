/*
 * Listens for the legacy RECEIVE broadcast, keeps it alive and moves the observation work onto a
 * storage executor. This file also holds the helpers that resolve which channel Firebase would use
 * and whether its automatic display can be assumed. onReceive filters the action, copies the
 * extras, captures the foreground state and starts async. On the executor it rebuilds a
 * RemoteMessage, builds the envelope and runs the injected or default observer. A RECORDED result
 * hands finishing to the analytics dispatcher. Every path, success or failure, ends in one guarded
 * finish.
 */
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
import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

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
                onDurableScheduleFinished = onDurableScheduleFinished
            )
        },
    private val storageExecutor: Executor = NativePushStorageWorker.executor
) : BroadcastReceiver() {

    private companion object {
        /**
         * The literal is still the action Firebase delivers, so it is matched directly.
         */
        @Deprecated("Legacy C2DM receive action")
        const val ACTION_C2DM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_C2DM_RECEIVE) return
        // The extras are copied into a new Bundle for the executor; a broadcast without extras is
        // ignored.
        val source = intent.extras?.let { Bundle(it) } ?: return
        val applicationContext = context.applicationContext
        // Read on the broadcast thread before the executor hop, so the default observer judges
        // foreground state as it was when the broadcast arrived.
        val appInForeground = NativePushAppState.isForeground
        // If starting async throws, there is nothing to finish, so the broadcast returns without
        // recording anything.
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
        val completed = AtomicBoolean(false)
        // finish can be reached from the dispatcher callback and from both failure handlers;
        // compareAndSet makes pending.finish run at most once.
        val finish = {
            if (completed.compareAndSet(false, true)) pending.finish()
        }
        // This outer catch covers execute itself throwing, such as on rejection, so the pending
        // result is still finished.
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
                    // The injected observer wins when present; otherwise a default observer gets a
                    // fixed appState built from the captured value.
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
                    // Only RECORDED means new rows exist to dispatch.
                    if (result == NativePushNotificationObservationResult.RECORDED) {
                        // The dispatcher calls finish once its scheduling is done.
                        dispatchNativeAnalytics(applicationContext, finish)
                    } else {
                        finish()
                    }
                }.onFailure {
                    NativePushAnalyticsDiagnostics.warn(
                        "compat_broadcast_async",
                        "result" to "observer_or_schedule_failure",
                        "error" to it.javaClass.simpleName
                    )
                    // Catches failures from rebuilding the message, from the observer and from a
                    // dispatcher that throws synchronously.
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

    // A non-null result from the injected startAsync is used first; otherwise goAsync is wrapped.
    private fun beginAsync(): NativePushBroadcastPendingResult {
        startAsync?.invoke()?.let { return it }
        val pending = goAsync()
        return NativePushBroadcastPendingResult { pending.finish() }
    }
}

/**
 * Manifest meta-data key that names the default channel Firebase uses.
 */
private const val FIREBASE_DEFAULT_CHANNEL_METADATA =
    "com.google.firebase.messaging.default_notification_channel_id"

internal const val FIREBASE_FALLBACK_CHANNEL_ID = "fcm_fallback_notification_channel"

/**
 * Returns true only when notifications are permitted and the resolved channel is not blocked; any
 * exception yields false.
 */
internal fun canAssumeFirebaseAutoDisplay(
    context: Context,
    requestedChannelId: String?,
): Boolean {
    return runCatching {
        // From API 33, posting needs the runtime POST_NOTIFICATIONS grant.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return@runCatching false
        }
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return@runCatching false
        }
        // Below API 26 there are no channels, so app-level enablement is enough.
        if (Build.VERSION.SDK_INT < 26) return@runCatching true

        val manager = context.getSystemService(NotificationManager::class.java)
            ?: return@runCatching false
        val channelId = resolveFirebaseNotificationChannelId(
            context,
            requestedChannelId,
        )
            ?: return@runCatching false
        // A channel that does not exist returns null, and null differs from IMPORTANCE_NONE. For
        // example, an uncreated fallback channel still gives true.
        manager.getNotificationChannel(channelId)?.importance !=
            NotificationManager.IMPORTANCE_NONE
    }.getOrDefault(false)
}

@SuppressLint("PackageManagerGetMetaData")
internal fun resolveFirebaseNotificationChannelId(
    context: Context,
    requestedChannelId: String?,
): String? {
    // Below API 26 there is no channel to resolve, so null is returned.
    if (Build.VERSION.SDK_INT < 26) return null
    return runCatching {
        val manager = context.getSystemService(NotificationManager::class.java)
            ?: return@runCatching null
        // The lookup order is the trimmed requested id if that channel exists, then the manifest
        // default if that channel exists, then the fallback constant. For example, " news " with
        // an existing "news" channel resolves to "news". A missing "promo" with no meta-data
        // resolves to the fallback.
        requestedChannelId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.takeIf { manager.getNotificationChannel(it) != null }
            ?: context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData
                ?.getString(FIREBASE_DEFAULT_CHANNEL_METADATA)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.takeIf { manager.getNotificationChannel(it) != null }
            ?: FIREBASE_FALLBACK_CHANNEL_ID
    }
        .onFailure {
            // Any lookup failure is logged and becomes null, which callers treat as no channel.
            NativePushAnalyticsDiagnostics.warn(
                "notification_channel_unavailable",
                "error" to it.javaClass.simpleName,
            )
        }
        .getOrNull()
}

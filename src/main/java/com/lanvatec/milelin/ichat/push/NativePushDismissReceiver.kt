/*
 * Handles notification dismiss broadcasts and offers a direct cancel path. On a dismissal it
 * queues a top-refresh removal. When the intent carries no group key, it only invalidates the
 * conversation aggregation. Otherwise it keeps the broadcast alive and runs grouped-notification
 * cleanup on the storage executor. A main-thread timeout and the worker both try to finish the
 * pending result, and an atomic flag lets only the first succeed. invalidateAndCancel tries
 * grouped handling first and otherwise cancels one notification only if its idempotency key still
 * matches.
 */
package com.lanvatec.milelin.ichat.push

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.lanvatec.milelin.ichat.NativePushBroadcastPendingResult
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * With startAsync null, onReceive wraps goAsync itself; a supplied startAsync is used instead, and
 * the executor decides where cleanup runs.
 */
class NativePushDismissReceiver internal constructor(
    private val storageExecutor: Executor = NativePushStorageWorker.executor,
    private val startAsync: (() -> NativePushBroadcastPendingResult?)? = null,
) : BroadcastReceiver() {
    private val handler = Handler(Looper.getMainLooper())

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != ACTION_DISMISS) {
            return
        }
        // Works on a copy of the incoming intent, and that copy is what the executor task
        // receives.
        val action = Intent(intent)
        NativePushTopRefreshRuntime.enqueueRemoval(action)
        val groupKey = action.getStringExtra("native_chat_group_key")
        if (groupKey == null) {
            invalidate(action)
            return
        }
        val applicationContext = context.applicationContext
        // If starting async work throws, the failure is logged and the grouped cleanup does not
        // run.
        val pendingResult = runCatching {
            startAsync?.invoke() ?: goAsync().let { broadcastResult ->
                NativePushBroadcastPendingResult { broadcastResult.finish() }
            }
        }.getOrElse { error ->
            Log.w("NativePushDismiss", "dismiss_async_start_failed", error)
            return
        }
        val completed = AtomicBoolean(false)

        // Finishes the pending broadcast at most once, whether by timeout or by cleanup.
        fun finish() {
            if (completed.compareAndSet(false, true)) {
                pendingResult.finish()
            }
        }

        val timeout = Runnable { finish() }
        // Finishes the broadcast after 8 seconds even if cleanup has not returned; the cleanup may
        // still run after that.
        handler.postDelayed(timeout, 8_000L)
        try {
            storageExecutor.execute {
                try {
                    NativeGroupedChatNotifications.handleAction(
                        context = applicationContext,
                        intent = action,
                        swiped = true,
                    )
                } catch (error: Exception) {
                    Log.w("NativePushDismiss", "dismiss_cleanup_failed", error)
                } finally {
                    // Removes the pending timeout first; finish does nothing if the timeout has
                    // already fired.
                    handler.removeCallbacks(timeout)
                    finish()
                }
            }
        } catch (error: Throwable) {
            handler.removeCallbacks(timeout)
            finish()
            Log.w("NativePushDismiss", "dismiss_dispatch_failed", error)
        }
    }

    companion object {
        internal const val ACTION_DISMISS = "com.lanvatec.milelin.ichat.push.DISMISS"

        internal const val EXTRA_AGGREGATION_KEY = "native_push_aggregation_key"

        internal const val EXTRA_NOTIFICATION_TAG = "native_push_notification_tag"

        internal const val EXTRA_NOTIFICATION_ID = "native_push_notification_id"

        fun invalidate(intent: Intent?) {
            NativePushConversationAggregation.invalidate(
                intent?.getStringExtra(EXTRA_AGGREGATION_KEY),
            )
        }

        fun invalidateAndCancel(
            context: Context,
            intent: Intent?,
        ) {
            NativePushTopRefreshRuntime.enqueueRemoval(intent)
            // A true result means grouped handling took care of the intent, so the
            // single-notification path is skipped.
            if (NativeGroupedChatNotifications.handleAction(
                    context = context,
                    intent = intent,
                    swiped = false,
                )
            ) {
                return
            }
            val aggregationKey = intent
                ?.getStringExtra(EXTRA_AGGREGATION_KEY)
                ?: return
            NativePushConversationAggregation.invalidate(aggregationKey)
            val tag = intent.getStringExtra(EXTRA_NOTIFICATION_TAG) ?: return
            // Int.MIN_VALUE marks a missing id, so an intent whose id really is Int.MIN_VALUE also
            // stops here.
            val id = intent.getIntExtra(
                EXTRA_NOTIFICATION_ID,
                Int.MIN_VALUE,
            )
            if (id == Int.MIN_VALUE) {
                return
            }
            val expectedIdempotency =
                intent.getStringExtra(
                    "ichat.native_push.idempotency_key",
                )
                    ?: return
            val notificationManager =
                context.getSystemService(NotificationManager::class.java)
                    ?: return
            // Lookup and cancel run under the shared mutation lock; if reading active
            // notifications throws, nothing is cancelled.
            NativeNotificationMutation.withLock {
                val active = try {
                    notificationManager.activeNotifications.firstOrNull { notification ->
                        notification.tag == tag &&
                                notification.id == id
                    }
                } catch (error: Exception) {
                    null
                } ?: return@withLock
                val activeKey =
                    active.notification.extras?.getString(
                        "ichat.native_push.idempotency_key",
                    )
                // A notification with the same tag and id but a different idempotency key, such as
                // one posted later, is left in place.
                if (activeKey != expectedIdempotency) {
                    return@withLock
                }
                notificationManager.cancel(tag, id)
            }
        }
    }
}

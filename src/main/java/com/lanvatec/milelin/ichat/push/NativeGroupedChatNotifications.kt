/*
 * Keeps one group summary notification per chat conversation in step with the child notifications
 * posted under that conversation's group key. Posting a child and every summary rebuild run under
 * one lock held in the companion object, so rebuilds, posts and notification actions in this
 * process happen one at a time. The summary is rebuilt from scratch each time from the active
 * notifications: its title, channel, intents and extras come from the newest child, ranked by the
 * receive order that nextOrder hands out. handleAction serves taps and dismissals: it cancels the
 * affected children first, then rebuilds the summary.
 */
package com.lanvatec.milelin.ichat.push

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import com.lanvatec.milelin.ichat.R
import java.util.concurrent.atomic.AtomicLong

internal class NativeGroupedChatNotifications(
    private val context: Context,
    private val gateway: NativeNotificationGateway =
        AndroidNativeNotificationGateway(context),
    private val summaryText: (Int) -> String =
        NativePushStrings(context)::conversationNewMessages,
) {
    /**
     * The caller's postChild does the actual posting of the child.
     */
    fun show(
        input: NativeNotificationInput,
        postChild: (NativeNotificationInput) -> NativeNotificationResult,
    ): NativeNotificationResult = withLock {
        // This listing only checks that active notifications can be read. If it throws, no summary
        // could be built, so the child is posted with its group key cleared.
        try {
            gateway.activeNotifications()
        } catch (_: Exception) {
            return@withLock postChild(input.copy(conversationGroupKey = null))
        }
        // The summary is rebuilt only after the child is shown, so the count and the newest
        // message include it.
        val result = postChild(input)
        if (result is NativeNotificationResult.Shown) {
            try {
                // A null group key throws IllegalArgumentException here. That lands in the
                // Exception branch and is reported as groupSummaryError, not thrown.
                rebuildLocked(requireNotNull(input.conversationGroupKey))
            } catch (e: Exception) {
                // The child stays shown; a failed summary is only reported alongside the result.
                return@withLock result.copy(groupSummaryError = e)
            } catch (_: OutOfMemoryError) {
                // Retry the summary without media when the rich version runs out of memory.
                try {
                    rebuildLocked(
                        requireNotNull(input.conversationGroupKey),
                        includeMedia = false,
                    )
                } catch (_: Exception) {
                    // The result is marked degraded whether the text-only retry fails or succeeds.
                    return@withLock result.copy(groupSummaryDegraded = true)
                } catch (_: OutOfMemoryError) {
                    return@withLock result.copy(groupSummaryDegraded = true)
                }
                return@withLock result.copy(groupSummaryDegraded = true)
            }
        }
        // A result other than Shown is returned unchanged, without touching the summary.
        result
    }

    /**
     * The public entry point for rebuilding, which takes the shared lock first.
     */
    fun rebuild(groupKey: String) = withLock { rebuildLocked(groupKey) }

    /**
     * Callers must already hold the lock.
     */
    private fun rebuildLocked(groupKey: String, includeMedia: Boolean = true) {
        // Children are matched by the group key stored in their extras. Anything flagged
        // FLAG_GROUP_SUMMARY is skipped, so the summary never counts itself.
        val active = gateway.activeNotifications()
            .filter {
                it.notification?.extras?.getString(EXTRA_GROUP_KEY) == groupKey &&
                    !it.notification.isSummary()
            }
        val identity = summaryIdentity(groupKey)
        // Once the last child is gone, the orphaned summary is removed.
        if (active.isEmpty()) {
            gateway.cancel(identity)
            return
        }
        // A missing receive order reads as 0. For children with orders 3, 7 and 5, the one with
        // order 7 supplies the summary's data.
        val newest = active.maxBy { it.notification!!.extras.getLong(EXTRA_RECEIVE_ORDER) }
        val extras = requireNotNull(newest.notification).extras
        val style = NotificationCompat.MessagingStyle
            .extractMessagingStyleFromNotification(newest.notification)
        val latest = style?.messages?.lastOrNull()
        // Without media, the person keeps only a name, taken from the message sender or else the
        // child's title. Any other person data is not copied.
        val latestPerson = if (includeMedia) latest?.person else Person.Builder()
            .setName(latest?.person?.name ?: extras.getCharSequence(NotificationCompat.EXTRA_TITLE))
            .build()
        val summary = summaryText(active.size)
        // On API 26 and up the summary reuses the newest child's channel. Older versions take the
        // first channel in the factory's list.
        val channel = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> newest.notification!!.channelId
            else -> NativeNotificationFactory.CHANNELS.first().id
        }
        // The summary is silent and alerts once, and GROUP_ALERT_CHILDREN leaves alerting to the
        // children. Its extras copy the newest child's bundle plus the child count, so the child's
        // own bundle is left unchanged.
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(NativeNotificationIconPolicy.select().resourceId)
            .setColor(ContextCompat.getColor(context, R.color.notification_accent))
            .setContentTitle(extras.getCharSequence(NotificationCompat.EXTRA_TITLE))
            .setContentText(summary)
            .setGroup(groupKey)
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(extras.pendingIntent(EXTRA_SUMMARY_CONTENT))
            .setDeleteIntent(extras.pendingIntent(EXTRA_SUMMARY_DELETE))
            .setExtras(Bundle(extras).apply { putInt("native_push_aggregation_count", active.size) })
            .setStyle(
                NotificationCompat.MessagingStyle(
                    Person.Builder().setName(context.applicationInfo.loadLabel(context.packageManager)).build()
                ).addMessage(
                    NotificationCompat.MessagingStyle.Message(
                        summary,
                        latest?.timestamp ?: newest.notification.`when`,
                        latestPerson,
                    ),
                ),
            )
        // A reply action is added only if the newest child carries a summary reply intent.
        extras.pendingIntent(EXTRA_SUMMARY_REPLY)?.let {
            builder.addAction(
                NotificationCompat.Action.Builder(0, "Reply", it).build(),
            )
        }
        // Posting under the fixed summary identity replaces any earlier summary for this group.
        gateway.notify(identity, builder.build())
    }

    companion object {
        /**
         * These keys are read from notification extras and action intents.
         */
        const val EXTRA_GROUP_KEY = "native_chat_group_key"
        const val EXTRA_GROUP_SUMMARY = "native_chat_group_summary"
        const val EXTRA_RECEIVE_ORDER = "native_chat_receive_order"
        const val EXTRA_SUMMARY_CONTENT = "native_chat_summary_content"
        const val EXTRA_SUMMARY_REPLY = "native_chat_summary_reply"
        const val EXTRA_SUMMARY_DELETE = "native_chat_summary_delete"

        /**
         * Because the lock and counter live in the companion, every instance and handleAction
         * share them.
         */
        private val lock = Any()
        private val order = AtomicLong()

        fun <T> withLock(block: () -> T): T = synchronized(lock, block)

        /**
         * The floor keeps new orders above those already shown, even when the counter is behind.
         * With the counter at 0 and a shown maximum of 12, this returns 13. With the counter at
         * 20, it returns 21.
         */
        fun nextOrder(activeNotifications: () -> List<NativeActiveNotification>): Long {
            val floor = activeNotifications().maxOfOrNull {
                it.notification?.extras?.getLong(EXTRA_RECEIVE_ORDER) ?: 0L
            } ?: 0L
            return order.updateAndGet { current -> maxOf(current, floor) + 1L }
        }

        /**
         * The tag is the group key plus "_summary", and the id is always 0.
         */
        fun summaryIdentity(groupKey: String) =
            NativeNotificationIdentity("${groupKey}_summary", 0)

        private fun Notification?.isSummary() =
            this != null && (flags and Notification.FLAG_GROUP_SUMMARY) != 0

        private fun Bundle.pendingIntent(key: String): PendingIntent? =
            getParcelable(key)

        /**
         * This returns false only when the intent carries no group key. Otherwise it returns true,
         * even if nothing could be done.
         */
        fun handleAction(context: Context, intent: Intent?, swiped: Boolean): Boolean {
            val groupKey = intent?.getStringExtra(EXTRA_GROUP_KEY) ?: return false
            withLock {
                val gateway = AndroidNativeNotificationGateway(context)
                val active = try {
                    gateway.activeNotifications()
                } catch (_: Exception) {
                    // If active notifications cannot be read, nothing is cancelled or rebuilt.
                    return@withLock
                }
                // A summary action cancels only the children that were not newer than the summary.
                // With a summary order of 5, children 3 and 5 are cancelled and 6 is kept. A
                // missing order reads as 0.
                if (intent.getBooleanExtra(EXTRA_GROUP_SUMMARY, false)) {
                    val summaryOrder = intent.getLongExtra(EXTRA_RECEIVE_ORDER, 0L)
                    active.filter {
                        it.notification?.extras?.getString(EXTRA_GROUP_KEY) == groupKey &&
                            !it.notification.isSummary() &&
                            it.notification.extras.getLong(EXTRA_RECEIVE_ORDER) <= summaryOrder
                    }.forEach { gateway.cancel(it.identity) }
                } else if (!swiped) {
                    // A missing id reads as Int.MIN_VALUE.
                    val identity = NativeNotificationIdentity(
                        tag = intent.getStringExtra("native_push_notification_tag"),
                        id = intent.getIntExtra(
                            "native_push_notification_id",
                            Int.MIN_VALUE,
                        ),
                    )
                    val idempotencyKey = intent.getStringExtra("ichat.native_push.idempotency_key")
                    // The child is cancelled only if both its identity and its idempotency key
                    // match the intent.
                    active.firstOrNull {
                        it.identity == identity &&
                            it.notification?.extras?.getString("ichat.native_push.idempotency_key") == idempotencyKey
                    }?.let { gateway.cancel(it.identity) }
                }
                try {
                    // The rebuild reuses this gateway, and the new instance falls back to the
                    // default summary text.
                    NativeGroupedChatNotifications(context, gateway).rebuildLocked(groupKey)
                } catch (_: Exception) {
                    // Best effort only after the user action has completed.
                } catch (_: OutOfMemoryError) {
                    try {
                        // The same text-only retry that show uses when the rich summary runs out
                        // of memory.
                        NativeGroupedChatNotifications(context, gateway).rebuildLocked(groupKey, includeMedia = false)
                    } catch (_: Exception) {
                        // Best effort only after the user action has completed.
                    } catch (_: OutOfMemoryError) {
                        // Best effort only after the user action has completed.
                    }
                }
            }
            return true
        }

        /**
         * Resets the shared order counter to 0.
         */
        internal fun resetForTest() = order.set(0L)
    }
}

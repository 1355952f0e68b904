/*
 * Reports how one attempt to post a notification ended: shown, permission denied, blocked for a
 * reason, or failed at a named stage. Shown and Failed both carry any removed notification id and
 * any show-limit exception, so these side effects are reported even when posting fails.
 */
package com.lanvatec.milelin.ichat.push

sealed interface NativeNotificationResult {
    data class Shown(
        val notificationId: Int,
        val notificationTag: String? = null,
        val groupKey: String,
        val channelId: String,
        val hasReplyAction: Boolean,
        val removedNotificationId: Int?,
        val removedNotificationTag: String? = null,
        val removedAggregationKey: String? = null,
        val showLimitFailure: Exception?,
        val richMediaFallback: Boolean,
        val groupSummaryError: Exception? = null,
        val groupSummaryDegraded: Boolean = false
    ) : NativeNotificationResult

    data object PermissionDenied : NativeNotificationResult

    data class Blocked(val reason: NativeNotificationBlockReason) : NativeNotificationResult

    data class Failed(
        val stage: String,
        val cause: Throwable,
        val removedNotificationId: Int?,
        val showLimitFailure: Exception?
    ) : NativeNotificationResult {
        /**
         * Set once at construction from the runtime class of cause, so it never tracks later
         * changes.
         */
        val exceptionType: String = cause::class.java.simpleName
    }
}

/*
 * Decides whether a notification-bearing push seen on the broadcast path should be recorded as an
 * analytics receive and, possibly, a show event. observe returns early for messages without a
 * notification block or while the app is in the foreground. Otherwise it merges the notification
 * fields into the data, parses a payload and records a receive observation in the event store. A
 * show event is enqueued only when the payload's uiType is nonzero and system display can be
 * assumed. The constructor lambdas let the foreground check, the store and the display check be
 * replaced, and the result is RECORDED only when one of the two writes persisted.
 */
package com.lanvatec.milelin.ichat

import android.content.Context
import com.lanvatec.milelin.ichat.push.NativeNotificationFactory
import com.lanvatec.milelin.ichat.push.NativePushAnalyticsDiagnostics
import com.lanvatec.milelin.ichat.push.NativePushAppState
import com.lanvatec.milelin.ichat.push.NativePushDecision
import com.lanvatec.milelin.ichat.push.NativePushEventEnqueueOnceResult
import com.lanvatec.milelin.ichat.push.NativePushEventStore
import com.lanvatec.milelin.ichat.push.NativePushPayload
import com.lanvatec.milelin.ichat.push.NativePushReceiveObservationResult
import com.lanvatec.milelin.ichat.push.toEventCommon
import java.util.Locale

/** Observes direct FCM notifications on the compatibility broadcast path without owning notification display. */
internal class NativePushNotificationAnalyticsObserver(
    context: Context,
    private val appState: () -> Boolean = NativePushAppState::isForeground,
    private val eventStore: NativePushEventStore = NativePushEventStore(context.applicationContext),
    private val canAssumeSystemDisplay: (String?) -> Boolean = { channelId ->
        canAssumeFirebaseAutoDisplay(context.applicationContext, channelId)
    }
) {
    private val applicationContext: Context = context.applicationContext

    fun observe(
        data: Map<String, String>,
        messageId: String?,
        notification: NativePushNotificationEnvelope?
    ): NativePushNotificationObservationResult {
        // A null envelope means there is no notification block, so the message is reported as
        // data-only and nothing is written.
        if (notification == null) return NativePushNotificationObservationResult.IGNORED_DATA_ONLY
        // appState is read on each call; a foreground result skips all storage.
        if (appState()) return NativePushNotificationObservationResult.IGNORED_FOREGROUND

        NativePushAnalyticsDiagnostics.info(
            "compat_broadcast_received",
            "notificationPayload" to "present",
            "dataFields" to data.size,
            "messageId" to if (messageId.isNullOrBlank()) "missing" else "present"
        )
        // The notification's title, body and image URL are passed alongside the data, so parsing
        // can see them.
        val normalizedData = normalizeNativePushData(
            data,
            notification.title,
            notification.body,
            notification.imageUrl
        )
        val payload =
            when (
                val decision =
                    NativePushPayload.parse(
                        data = normalizedData,
                        messageId = messageId
                    )
            ) {
                is NativePushDecision.Accepted -> decision.payload
                is NativePushDecision.Dropped -> {
                    NativePushAnalyticsDiagnostics.warn(
                        "compat_broadcast_drop",
                        "reason" to decision.reason.name.lowercase(Locale.ROOT)
                    )
                    return NativePushNotificationObservationResult.DROPPED
                }
            }
        val common = payload.toEventCommon()
        // A uiType of 0 uses the app's own channel chosen by sound. Any other uiType uses the
        // channel Firebase would resolve, which is null below API 26.
        val channelId =
            if (payload.uiType == 0) {
                NativeNotificationFactory.channelFor(payload.sound).id
            } else {
                resolveFirebaseNotificationChannelId(
                    applicationContext,
                    notification.channelId
                )
            }
        // foreground is always false here because the foreground case already returned above.
        val receive = eventStore.recordReceiveObservation(
            common = common,
            foreground = false,
            idempotencyKey = payload.idempotencyKey,
            transportMessageId = messageId,
            knownDuplicate = null,
            notificationChannelId = channelId
        )
        var persisted = receive.eventPersisted
        // A show is recorded only when the receive was neither a duplicate nor a storage failure,
        // uiType is nonzero and the requested channel can be assumed to display.
        val show =
            if (
                receive != NativePushReceiveObservationResult.DUPLICATE_INSERTED &&
                receive != NativePushReceiveObservationResult.STORAGE_FAILURE &&
                payload.uiType != 0 &&
                canAssumeSystemDisplay(notification.channelId)
            ) {
                // Keyed on the idempotency key, so repeat calls insert at most once; an INSERTED
                // result also counts as persisted.
                eventStore.enqueueShowOnce(common, false, payload.idempotencyKey).also {
                    persisted = persisted || it == NativePushEventEnqueueOnceResult.INSERTED
                }
            } else {
                null
            }
        NativePushAnalyticsDiagnostics.info(
            "compat_broadcast_result",
            "receive" to receive.name.lowercase(Locale.ROOT),
            "show" to (show?.name?.lowercase(Locale.ROOT) ?: "not_recorded")
        )
        // ALREADY_OBSERVED covers the case where neither write inserted, such as a duplicate
        // receive with no new show.
        return if (persisted) NativePushNotificationObservationResult.RECORDED
        else NativePushNotificationObservationResult.ALREADY_OBSERVED
    }

}

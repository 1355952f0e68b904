/*
 * Turns an incoming push data map into a posted chat notification, with analytics and diagnostic
 * records. process parses the payload and deduplicates it by idempotency key. For FCM sources it
 * also records a receive observation. It then reserves a notification identity under the current
 * merge settings, retrying if those settings change mid-reservation. Media is loaded on a separate
 * executor or inline before displayNotification re-checks the settings snapshot and the
 * reservation. displayCurrentNotification then builds the pending intents and calls
 * showNotification, and its result drives show/remove analytics, top-refresh registration and
 * reservation invalidation, with a diagnostic event at each exit.
 */
package com.lanvatec.milelin.ichat

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock

import com.lanvatec.milelin.ichat.push.NativeActiveNotification
import com.lanvatec.milelin.ichat.push.NativeGroupedChatNotifications
import com.lanvatec.milelin.ichat.push.NativeNotificationFactory
import com.lanvatec.milelin.ichat.push.NativeNotificationIdentity
import com.lanvatec.milelin.ichat.push.NativeNotificationInput
import com.lanvatec.milelin.ichat.push.NativeNotificationResult
import com.lanvatec.milelin.ichat.push.NativePushAnalyticsContextStore
import com.lanvatec.milelin.ichat.push.NativePushAnalyticsDispatcher
import com.lanvatec.milelin.ichat.push.NativePushAnalyticsIdentity
import com.lanvatec.milelin.ichat.push.NativePushAppState
import com.lanvatec.milelin.ichat.push.NativePushConversationAggregation
import com.lanvatec.milelin.ichat.push.NativePushConversationIdentity
import com.lanvatec.milelin.ichat.push.NativePushConversationReservation
import com.lanvatec.milelin.ichat.push.NativePushDecision
import com.lanvatec.milelin.ichat.push.NativePushDedupResult
import com.lanvatec.milelin.ichat.push.NativePushDedupStore
import com.lanvatec.milelin.ichat.push.NativePushDismissReceiver
import com.lanvatec.milelin.ichat.push.NativePushEventCommon
import com.lanvatec.milelin.ichat.push.NativePushEventEnqueueOnceResult
import com.lanvatec.milelin.ichat.push.NativePushEventStore
import com.lanvatec.milelin.ichat.push.toEventCommon
import com.lanvatec.milelin.ichat.push.NativePushImageLoadPolicy
import com.lanvatec.milelin.ichat.push.NativePushImageLoader
import com.lanvatec.milelin.ichat.push.NativePushImageResult
import com.lanvatec.milelin.ichat.push.NativePushImageTarget
import com.lanvatec.milelin.ichat.push.NativePushMergeMode
import com.lanvatec.milelin.ichat.push.NativePushMergeSettings
import com.lanvatec.milelin.ichat.push.NativePushPayload
import com.lanvatec.milelin.ichat.push.NativePushReservationState
import com.lanvatec.milelin.ichat.push.NativePushTopRefreshPrepared
import com.lanvatec.milelin.ichat.push.NativePushTopRefreshRuntime
import com.lanvatec.milelin.ichat.push.NativePushTopRefreshStamp

import org.json.JSONObject

/**
 * Each constructor parameter is a replaceable function or store, and the defaults bind them to the
 * application context. One notificationFactory backs the defaults of both showNotification and
 * activeNotifications. When dispatchMediaTask returns false, the media task counts as rejected,
 * and process logs media_executor_saturated. dispatchNotificationTask runs the display step inline
 * by default, so it lands on whichever thread ran the media task.
 */
internal class NativePushMessageProcessor(
    context: Context,
    private val appState: () -> Boolean = NativePushAppState::isForeground,
    private val source: NativeNotificationSource = NativeNotificationSource.FCM,
    private val deduplicate: (String) -> NativePushDedupResult =
        { key -> NativePushDedupStore(context.applicationContext).checkAndMark(key) },
    private val eventStore: NativePushEventStore =
        NativePushEventStore(context.applicationContext),
    private val notificationFactory: NativeNotificationFactory =
        NativeNotificationFactory(context.applicationContext),
    private val showNotification: (NativeNotificationInput) -> NativeNotificationResult =
        notificationFactory::show,
    private val activeNotifications: () -> List<NativeActiveNotification> =
        notificationFactory::activeNotifications,
    private val currentIdentity: () -> NativePushAnalyticsIdentity? = {
        NativePushAnalyticsContextStore(context.applicationContext).currentIdentity()
    },
    private val imageLoader: (
        String,
        NativePushImageTarget,
        NativePushImageLoadPolicy,
        Long
    ) -> NativePushImageResult = NativePushImageLoader()::load,
    private val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() },
    private val currentTimeMillis: () -> Long = { System.currentTimeMillis() },
    private val notifyNativeAnalytics: () -> Unit = {
        NativePushAnalyticsDispatcher.onEventsPersisted(
            context.applicationContext,
            waitForDurableSchedule = true
        )
    },
    private val dispatchMediaTask: ((() -> Unit) -> Boolean) = NativePushMediaTaskExecutor::dispatch,
    private val dispatchNotificationTask: ((() -> Unit) -> Unit) = { task -> task() }
) {
    // PendingIntents, the top-refresh runtime and every default collaborator use this application
    // context rather than the caller's context.
    private val applicationContext = context.applicationContext
    // Read once per processor. Each snapshot taken from it is later checked with runIfCurrent or
    // by equality to detect a settings change between reserving and displaying.
    private val mergeSettings = NativePushMergeSettings.get(applicationContext)

    // Single entry point. messageId is the transport id and only reaches analytics. When
    // identityOverride is given, it replaces currentIdentity() for building conversation
    // identities.
    fun process(
        data: Map<String, String>,
        messageId: String?,
        identityOverride: NativePushAnalyticsIdentity? = null
    ) {
        // Monotonic start time. Every diagnostic below reports elapsedMs as the difference from
        // this value, so wall-clock changes do not skew it.
        val startedAt = elapsedRealtime()
        // Sampled once, so media policy, analytics and display all see the same foreground state
        // even if the app changes state during processing.
        val foreground = appState()
        val decision = NativePushPayload.parse(data, messageId, currentTimeMillis())
        if (decision !is NativePushDecision.Accepted) {
            // Any decision that is not Accepted is handled as Dropped. Its reason's enum name,
            // lowercased, becomes the diagnostic result, and the schema comes from the dropped
            // decision because no payload exists.
            val dropped = decision as NativePushDecision.Dropped
            diagnostic(
                event = "native_push_parse_error",
                schema = dropped.schemaVersion,
                foreground = foreground,
                result = dropped.reason.name.lowercase(),
                elapsedMs = elapsedRealtime() - startedAt
            )
            // Dropped payloads end here, with no dedup mark, no analytics record and no
            // notification.
            return
        }

        // From here the smart cast makes decision an Accepted value.
        val payload = decision.payload
        // Built once and shared by the receive, show and remove analytics records and by
        // top-refresh registration.
        val analyticsEvent = payload.toEventCommon()
        // The dedup call is made exactly once per processed payload. New continues to display,
        // Duplicate only records analytics, and any other result only logs a fallback named after
        // its class.
        when (val dedupResult = deduplicate(payload.idempotencyKey)) {
            NativePushDedupResult.New -> {
                // Only FCM-sourced messages write a receive observation, so LOCAL_IM messages
                // leave no receive analytics. The channel id comes from the payload's sound, so
                // the record names the channel the notification will use.
                val observation = if (source == NativeNotificationSource.FCM) {
                    eventStore.recordReceiveObservation(
                        common = analyticsEvent,
                        foreground = foreground,
                        idempotencyKey = payload.idempotencyKey,
                        transportMessageId = messageId,
                        knownDuplicate = false,
                        notificationChannelId = NativeNotificationFactory.channelFor(payload.sound).id
                    )
                } else null
                // The analytics dispatcher is woken only when the store reports that an event was
                // actually persisted.
                if (observation?.eventPersisted == true) {
                    notifyNativeAnalytics()
                }
                // Logged before any reservation, so accepted here means the message passed parsing
                // and dedup, not that a notification was shown.
                diagnostic(
                    event = "native_push_receive",
                    payload = payload,
                    foreground = foreground,
                    result = "accepted",
                    elapsedMs = elapsedRealtime() - startedAt
                )
                // Retry the reservation while the merge settings change between snapshot and use.
                lateinit var plan: NativeChatDisplayPlan
                // Runs at most three attempts, numbered 0, 1 and 2. plan is assigned only just
                // before a break, and a failure on attempt 2 returns, so plan is always set once
                // the loop exits normally.
                for (attempt in 0 until 3) {
                    // Only uiType 0 takes part in merging. Any other uiType gets a null snapshot,
                    // which turns off conversation identity, grouping and the settings guard for
                    // this message.
                    val snapshot = if (payload.uiType == 0) mergeSettings.snapshot() else null
                    // The analytics identity is fetched only when a snapshot exists, and the
                    // override wins over the stored identity.
                    val identity = snapshot?.let { identityOverride ?: currentIdentity() }
                    val conversationId = payload.conversationId?.takeIf { snapshot != null }
                    val notificationIdentity = conversationId?.let {
                        // requireNotNull throws if a snapshot and a conversation id exist but no
                        // analytics identity is available.
                        NativePushConversationIdentity.create(requireNotNull(identity), it)
                    }
                    // The group key is the conversation tag, and only in GROUP mode. SINGLE mode
                    // and unmerged messages keep groupKey null.
                    var groupKey = notificationIdentity?.tag?.takeIf {
                        snapshot?.mode == NativePushMergeMode.GROUP
                    }
                    // In group mode, the receive order is the next order computed from the
                    // currently active notifications. If reading them throws, this message loses
                    // its group key and uses order 0, so it is shown ungrouped rather than
                    // dropped.
                    val receiveOrder = if (groupKey != null) {
                        try {
                            NativeGroupedChatNotifications.nextOrder(activeNotifications)
                        } catch (e: Exception) {
                            groupKey = null
                            0L
                        }
                    } else 0L
                    // Written only inside update. When runIfCurrent declines to run update, value
                    // stays null and the attempt counts as failed.
                    var value: NativePushConversationReservation? = null
                    // Chooses between the shared per-conversation reservation and an independent
                    // one, then reports the resulting aggregation key, which may be null, to the
                    // merge settings.
                    val update: () -> Unit = {
                        value = if (snapshot?.mode == NativePushMergeMode.SINGLE &&
                            notificationIdentity != null
                        ) {
                            // SINGLE mode with a conversation reserves the conversation's shared
                            // slot. Active notifications are passed as a lambda, so aggregation
                            // reads them only when it needs to.
                            NativePushConversationAggregation.reserve(notificationIdentity) {
                                activeNotifications()
                            }
                        } else {
                            // With a snapshot, plus either a non-SINGLE mode or a LOCAL_IM source,
                            // the message gets its own identity built from "message:<key>". For
                            // example, an FCM message with key k1 in GROUP mode is created from
                            // message:k1, and its id is then replaced by resolvedNotificationId.
                            // All other cases use a tagless identity with the payload's
                            // notification id.
                            val independentIdentity = if (
                                snapshot != null &&
                                (snapshot.mode != NativePushMergeMode.SINGLE ||
                                    source == NativeNotificationSource.LOCAL_IM)
                            ) {
                                NativePushConversationIdentity.create(
                                    requireNotNull(identity),
                                    "message:${payload.idempotencyKey}"
                                ).let {
                                    if (source == NativeNotificationSource.FCM) {
                                        it.copy(id = payload.resolvedNotificationId)
                                    } else it
                                }
                            } else {
                                NativeNotificationIdentity(
                                    tag = null,
                                    id = payload.resolvedNotificationId
                                )
                            }
                            // Without a snapshot, the payload's own count passes through. With
                            // one, an independent message always counts as 1.
                            NativePushConversationAggregation.independent(
                                identity = independentIdentity,
                                count = if (snapshot == null) payload.count else 1
                            )
                        }
                        mergeSettings.trackAggregationKey(value?.aggregationKey)
                    }
                    // With a snapshot, update runs only while the settings still equal it, and ran
                    // reports whether it did. Without a snapshot, update always runs.
                    val ran = if (snapshot != null) {
                        mergeSettings.runIfCurrent(snapshot, update)
                    } else {
                        update()
                        true
                    }
                    val resolved = if (ran) value else null
                    // A non-null reservation ends the retry loop. The plan carries the snapshot,
                    // the reservation and a display policy built from the snapshot, group key and
                    // order, for the media and display steps.
                    if (resolved != null) {
                        plan = NativeChatDisplayPlan(
                            snapshot = snapshot,
                            reservation = resolved,
                            chatPolicy = NativeChatDisplayPolicy(snapshot, groupKey, receiveOrder)
                        )
                        break
                    }
                    // After three refused attempts the message is abandoned with a fallback
                    // diagnostic, and no notification is posted.
                    if (attempt == 2) {
                        diagnostic(
                            event = "native_push_fallback",
                            payload = payload,
                            foreground = foreground,
                            result = "aggregation_settings_changed",
                            elapsedMs = elapsedRealtime() - startedAt
                        )
                        return
                    }
                }
                val snapshot = plan.snapshot
                val reservation = plan.reservation
                val chatPolicy = plan.chatPolicy
                // A reservation flagged recoveryFailed is only reported. Display still proceeds
                // with it.
                if (reservation.recoveryFailed) {
                    diagnostic(
                        event = "native_push_fallback",
                        payload = payload,
                        foreground = foreground,
                        result = "aggregation_recovery",
                        elapsedMs = elapsedRealtime() - startedAt
                    )
                }
                // Async media path: taken when the app is in the foreground or the source is
                // LOCAL_IM, and the payload wants media for the current foreground state.
                if ((foreground || source == NativeNotificationSource.LOCAL_IM) &&
                    payload.shouldLoadMedia(foreground)
                ) {
                    // This task runs later on the media executor. If the settings no longer match
                    // the snapshot, it completes the reservation without displaying. If
                    // aggregation already reports the reservation SUPERSEDED, it only logs
                    // stale_media_task and skips loading.
                    val mediaTask: () -> Unit = {
                        if (snapshot == null || mergeSettings.snapshot() == snapshot) {
                            if (NativePushConversationAggregation
                                    .stateOf(reservation) == NativePushReservationState.SUPERSEDED
                            ) {
                                diagnostic(
                                    event = "native_push_fallback",
                                    payload = payload,
                                    foreground = foreground,
                                    result = "stale_media_task",
                                    elapsedMs = elapsedRealtime() - startedAt
                                )
                                Unit
                            } else {
                                // Images load on the media thread. The display step is then handed
                                // to dispatchNotificationTask, whose default runs it immediately
                                // on that same thread.
                                val media = loadNativePushMedia(
                                    payload,
                                    foreground,
                                    startedAt,
                                    imageLoader
                                )
                                dispatchNotificationTask {
                                    displayNotification(
                                        payload,
                                        analyticsEvent,
                                        foreground,
                                        startedAt,
                                        media,
                                        reservation,
                                        chatPolicy
                                    )
                                }
                            }
                        } else {
                            NativePushConversationAggregation.complete(reservation)
                            Unit
                        }
                    }
                    // If the executor accepted the task, the task now owns display and process
                    // returns. Otherwise saturation is logged and execution falls through to the
                    // synchronous paths below.
                    if (dispatchMediaTask(mediaTask)) return
                    diagnostic(
                        event = "native_push_fallback",
                        payload = payload,
                        foreground = foreground,
                        result = "media_executor_saturated",
                        elapsedMs = elapsedRealtime() - startedAt
                    )
                }
                // Background FCM messages with media load images inline, using the background
                // policy, and then display. Trace a rejected foreground task: foreground is true,
                // so this branch is skipped and the text-only display below runs. A rejected
                // background LOCAL_IM task is not FCM, so it also ends text-only.
                if (!foreground && source == NativeNotificationSource.FCM &&
                    payload.shouldLoadMedia(false)
                ) {
                    val media = loadNativePushMedia(payload, false, startedAt, imageLoader)
                    displayNotification(
                        payload,
                        analyticsEvent,
                        false,
                        startedAt,
                        media,
                        reservation,
                        chatPolicy
                    )
                    return
                }
                // Text-only display with empty media, so there are no bitmaps to recycle on any
                // later path.
                displayNotification(
                    payload,
                    analyticsEvent,
                    foreground,
                    startedAt,
                    NativePushLoadedMedia(null, null, emptyList()),
                    reservation,
                    chatPolicy
                )
            }

            // Duplicates write the same receive observation with knownDuplicate set to true, log
            // duplicate, and never post a notification.
            NativePushDedupResult.Duplicate -> {
                val observation = if (source == NativeNotificationSource.FCM) {
                    eventStore.recordReceiveObservation(
                        common = analyticsEvent,
                        foreground = foreground,
                        idempotencyKey = payload.idempotencyKey,
                        transportMessageId = messageId,
                        knownDuplicate = true,
                        notificationChannelId = NativeNotificationFactory.channelFor(payload.sound).id
                    )
                } else null
                if (observation?.eventPersisted == true) {
                    notifyNativeAnalytics()
                }
                diagnostic(
                    event = "native_push_receive",
                    payload = payload,
                    foreground = foreground,
                    result = "duplicate",
                    elapsedMs = elapsedRealtime() - startedAt
                )
            }

            else -> diagnostic(
                event = "native_push_fallback",
                payload = payload,
                foreground = foreground,
                result = "dedup_${dedupResult::class.java.simpleName}",
                elapsedMs = elapsedRealtime() - startedAt
            )
        }
    }

    // Posts the notification under two guards: the merge snapshot, if any, and the reservation's
    // currency. It then settles the reservation. The media bitmaps are recycled here on every path
    // that does not pass them to a display. allowInvalidatedRetry limits the invalidated-slot
    // retry to a single recursive call.
    private fun displayNotification(
        payload: NativePushPayload,
        analyticsEvent: NativePushEventCommon,
        foreground: Boolean,
        startedAt: Long,
        media: NativePushLoadedMedia,
        reservation: NativePushConversationReservation,
        chatPolicy: NativeChatDisplayPolicy,
        allowInvalidatedRetry: Boolean = true
    ) {
        // Overwritten whenever updateNotification runs. If the settings guard refuses, the early
        // return below means this initial value is never read.
        var state = NativePushReservationState.SUPERSEDED
        // The state returned by the reservation's runIfCurrent decides the cleanup below.
        // displayCurrentNotification is the block it guards.
        val updateNotification: () -> Unit = {
            state = NativePushConversationAggregation.runIfCurrent(reservation) {
                displayCurrentNotification(
                    payload,
                    analyticsEvent,
                    foreground,
                    startedAt,
                    media,
                    reservation,
                    chatPolicy
                )
            }
        }
        // With a snapshot, the update runs only while the settings are unchanged. Without one, it
        // always runs and ran is true.
        val ran = chatPolicy.snapshot?.let { mergeSettings.runIfCurrent(it, updateNotification) } ?: run {
            updateNotification()
            true
        }
        // The settings changed before display: the bitmaps are freed and the reservation is
        // completed with nothing shown.
        if (!ran) {
            recycle(media)
            NativePushConversationAggregation.complete(reservation)
            return
        }
        when (state) {
            // The notification was handled under a current reservation, so the reservation is
            // released.
            NativePushReservationState.CURRENT ->
                NativePushConversationAggregation.complete(reservation)

            // On the first INVALIDATED result, aggregation is asked for a cleared replacement, and
            // display recurses with retries disabled. Media passes to the retry unrecycled. If
            // there is no replacement, or this is already the retry, the media is recycled and the
            // failure logged.
            NativePushReservationState.INVALIDATED -> {
                val replacement = if (allowInvalidatedRetry) {
                    NativePushConversationAggregation.reserveCleared(reservation)
                } else null
                if (replacement == null) {
                    recycle(media)
                    diagnostic(
                        event = "native_push_fallback",
                        payload = payload,
                        foreground = foreground,
                        result = "invalidated_notification_update",
                        elapsedMs = elapsedRealtime() - startedAt
                    )
                } else {
                    displayNotification(
                        payload,
                        analyticsEvent,
                        foreground,
                        startedAt,
                        media,
                        replacement,
                        chatPolicy,
                        allowInvalidatedRetry = false
                    )
                }
            }

            // Another reservation has taken over this slot, so the media is dropped and the update
            // is logged as stale.
            NativePushReservationState.SUPERSEDED -> {
                recycle(media)
                diagnostic(
                    event = "native_push_fallback",
                    payload = payload,
                    foreground = foreground,
                    result = "stale_notification_update",
                    elapsedMs = elapsedRealtime() - startedAt
                )
            }
        }
    }

    // Called only from inside the reservation guard. It logs media failures, builds the click,
    // reply and dismiss intents, posts through showNotification, and turns the result into
    // analytics, top-refresh registration and diagnostics.
    private fun displayCurrentNotification(
        payload: NativePushPayload,
        analyticsEvent: NativePushEventCommon,
        foreground: Boolean,
        startedAt: Long,
        media: NativePushLoadedMedia,
        reservation: NativePushConversationReservation,
        chatPolicy: NativeChatDisplayPolicy
    ) {
        // Each media failure is logged as target_reason, both lowercased enum names. For example,
        // a target named ICON with reason TIMEOUT would log icon_timeout.
        media.failures.forEach { failure ->
            diagnostic(
                event = "native_push_fallback",
                payload = payload,
                foreground = foreground,
                result = "${failure.target.name.lowercase()}_${failure.reason.name.lowercase()}",
                elapsedMs = elapsedRealtime() - startedAt
            )
        }
        // The raw payload map is serialized to JSON once and reused as an extra on every intent
        // built below.
        val rawData = JSONObject(payload.rawData).toString()
        val contentIntent = clickPendingIntent(
            reservation,
            payload.idempotencyKey,
            rawData,
            reply = false,
            groupKey = chatPolicy.groupKey,
            receiveOrder = chatPolicy.receiveOrder
        )
        // uiType 1 gets no reply intent. Every other uiType gets one with its own request code.
        val replyIntent = if (payload.uiType == 1) null
        else clickPendingIntent(
            reservation,
            payload.idempotencyKey,
            rawData,
            reply = true,
            groupKey = chatPolicy.groupKey,
            receiveOrder = chatPolicy.receiveOrder
        )
        // Id and tag come from the reservation. The count shown is the reservation's count when an
        // aggregation key exists, and the payload count otherwise. The message timestamp falls
        // back to the current time when the payload has no sent time.
        val result = showNotification(
            NativeNotificationInput(
                notificationId = reservation.identity.id,
                notificationTag = reservation.identity.tag,
                aggregationKey = reservation.aggregationKey,
                aggregationCount = reservation.count,
                conversationGroupKey = chatPolicy.groupKey,
                groupReceiveOrder = chatPolicy.receiveOrder,
                groupContentIntent = chatPolicy.groupKey?.let {
                    // Summary click intent. groupSummary gives it the derived summary identity, so
                    // its request code and data URI differ from the child notification's.
                    clickPendingIntent(
                        reservation,
                        payload.idempotencyKey,
                        rawData,
                        reply = false,
                        groupKey = it,
                        receiveOrder = chatPolicy.receiveOrder,
                        groupSummary = true
                    )
                },
                groupReplyIntent = chatPolicy.groupKey?.let {
                    clickPendingIntent(
                        reservation,
                        payload.idempotencyKey,
                        rawData,
                        reply = true,
                        groupKey = it,
                        receiveOrder = chatPolicy.receiveOrder,
                        groupSummary = true
                    )
                },
                groupDeleteIntent = chatPolicy.groupKey?.let {
                    // The group delete intent targets the summary identity. Because groupKey is
                    // non-null here, dismissPendingIntent always returns an intent for it.
                    dismissPendingIntent(
                        reservation,
                        groupKey = it,
                        receiveOrder = chatPolicy.receiveOrder,
                        groupSummary = true
                    )
                },
                displayToken = payload.idempotencyKey,
                title = payload.title,
                body = payload.body,
                messageTimestampMs = payload.sentTimeMs ?: currentTimeMillis(),
                sound = payload.sound,
                count = reservation.aggregationKey?.let { reservation.count }
                    ?: payload.count,
                uiType = payload.uiType,
                pushShowLimit = payload.pushShowLimit,
                isForeground = foreground,
                contentIntent = contentIntent,
                deleteIntent = dismissPendingIntent(
                    reservation = reservation,
                    groupKey = chatPolicy.groupKey,
                    receiveOrder = chatPolicy.receiveOrder,
                    displayToken = payload.idempotencyKey,
                    trackTopRefresh = source == NativeNotificationSource.FCM &&
                        payload.topRefresh != null
                ),
                replyIntent = replyIntent,
                largeIcon = media.largeIcon,
                bigPicture = media.bigPicture
            )
        )
        // The when covers the four result kinds. Only Shown triggers analytics writes and
        // top-refresh registration.
        when (result) {
            is NativeNotificationResult.Shown -> {
                // Registers the shown notification with the top-refresh runtime. Its content is
                // the payload's topRefresh only for FCM sources. The prepare callback builds fresh
                // intents stamped with refresh data. Each created PendingIntent is collected so
                // that it can be cancelled by the returned cleanup, or immediately if preparation
                // throws.
                NativePushTopRefreshRuntime.enqueueDisplayed(
                    context = applicationContext,
                    identity = NativeNotificationIdentity(
                        tag = result.notificationTag,
                        id = result.notificationId
                    ),
                    token = payload.idempotencyKey,
                    channelId = result.channelId,
                    content = payload.topRefresh.takeIf { source == NativeNotificationSource.FCM },
                    common = analyticsEvent,
                    displayedAtMs = currentTimeMillis(),
                    prepare = { prepared, stamp ->
                        val taskPendingIntents = mutableListOf<PendingIntent>()
                        try {
                            // Same content intent as before, but the stamp adds query parameters
                            // to its data URI. Android compares data when matching PendingIntents,
                            // so this produces a separate intent even with the same request code.
                            val preparedContentIntent = clickPendingIntent(
                                reservation = reservation,
                                idempotencyKey = payload.idempotencyKey,
                                rawDataJson = rawData,
                                reply = false,
                                groupKey = chatPolicy.groupKey,
                                receiveOrder = chatPolicy.receiveOrder,
                                groupSummary = false,
                                topRefreshStamp = stamp
                            )
                            taskPendingIntents.add(preparedContentIntent)
                            prepared.contentIntent = preparedContentIntent
                            if (replyIntent != null) {
                                val preparedReplyIntent = clickPendingIntent(
                                    reservation = reservation,
                                    idempotencyKey = payload.idempotencyKey,
                                    rawDataJson = rawData,
                                    reply = true,
                                    groupKey = chatPolicy.groupKey,
                                    receiveOrder = chatPolicy.receiveOrder,
                                    groupSummary = false,
                                    topRefreshStamp = stamp
                                )
                                taskPendingIntents.add(preparedReplyIntent)
                                // Swaps in the stamped reply intent on the action that used the
                                // original reply intent, or on one tagged TOP_REFRESH_REPLY_ACTION
                                // by an earlier refresh. The tag lets later refreshes still find
                                // the action after its intent has been replaced. Remote inputs are
                                // copied so inline reply keeps working, and other actions stay
                                // unchanged.
                                prepared.actions = prepared.actions?.map { action ->
                                    if (action.actionIntent == replyIntent ||
                                        action.extras.getBoolean(TOP_REFRESH_REPLY_ACTION, false)
                                    ) {
                                        val preparedAction =
                                            Notification.Action.Builder(
                                                action.getIcon(),
                                                action.title,
                                                preparedReplyIntent
                                            ).addExtras(
                                                Bundle(action.extras).apply {
                                                    putBoolean(TOP_REFRESH_REPLY_ACTION, true)
                                                }
                                            )
                                        action.remoteInputs?.forEach(preparedAction::addRemoteInput)
                                        preparedAction.build()
                                    } else action
                                }?.toTypedArray()
                            }
                            // The cleanup lambda cancels every intent created for this
                            // preparation.
                            NativePushTopRefreshPrepared(prepared) {
                                taskPendingIntents.forEach(PendingIntent::cancel)
                            }
                        } catch (error: Exception) {
                            // Cancel any intents already created, so a failed preparation leaves
                            // no stray PendingIntents, and then rethrow.
                            taskPendingIntents.forEach(PendingIntent::cancel)
                            throw error
                        }
                    }
                )
                // For FCM, a show event is enqueued at most once per idempotency key. mutated
                // becomes true only on a fresh insert.
                var mutated = if (
                    source == NativeNotificationSource.FCM &&
                    eventStore.enqueueShowOnce(
                        common = analyticsEvent,
                        foreground = foreground,
                        idempotencyKey = payload.idempotencyKey
                    ) == NativePushEventEnqueueOnceResult.INSERTED
                ) true else false
                // When posting displaced another notification, FCM records a remove event, and the
                // displaced aggregation key is invalidated in the aggregation state. enqueueRemove
                // is written first so it runs even when mutated is already true.
                if (result.removedNotificationId != null) {
                    if (source == NativeNotificationSource.FCM) {
                        mutated = eventStore.enqueueRemove(analyticsEvent) || mutated
                    }
                    NativePushConversationAggregation.invalidate(result.removedAggregationKey)
                }
                // One analytics wake-up covers both the show and the remove writes.
                if (mutated) notifyNativeAnalytics()
                diagnostic(
                    event = "native_push_display_result",
                    payload = payload,
                    foreground = foreground,
                    result = "shown",
                    elapsedMs = elapsedRealtime() - startedAt
                )
                // A shown notification can still have degraded. If both flags apply, rich_media is
                // reported instead of show_limit.
                if (result.richMediaFallback || result.showLimitFailure != null) {
                    diagnostic(
                        event = "native_push_fallback",
                        payload = payload,
                        foreground = foreground,
                        result = if (result.richMediaFallback) "rich_media" else "show_limit",
                        elapsedMs = elapsedRealtime() - startedAt
                    )
                }
            }

            is NativeNotificationResult.Failed -> {
                // A SecurityException cause is passed to rethrowUnlessCrossUser, which may throw
                // out of processing. Any other cause is only logged with its failure stage.
                val error = result.cause as? SecurityException
                if (error != null) {
                    SafeFirebaseMessagingService.rethrowUnlessCrossUser(error)
                }
                diagnostic(
                    event = "native_push_display_result",
                    payload = payload,
                    foreground = foreground,
                    result = "failed",
                    failureStage = result.stage,
                    elapsedMs = elapsedRealtime() - startedAt
                )
            }

            is NativeNotificationResult.Blocked -> {
                diagnostic(
                    event = "native_push_display_result",
                    payload = payload,
                    foreground = foreground,
                    result = result.reason.name.lowercase(),
                    elapsedMs = elapsedRealtime() - startedAt
                )
            }

            NativeNotificationResult.PermissionDenied -> {
                diagnostic(
                    event = "native_push_display_result",
                    payload = payload,
                    foreground = foreground,
                    result = "permission_denied",
                    elapsedMs = elapsedRealtime() - startedAt
                )
            }
        }
    }

    // Builds an open or reply PendingIntent for a notification or for its group summary. For id
    // 42, open uses request code 42 and reply uses 42 xor 2^29 = 536870954. The summary identity
    // is 42 xor 0x10000000 = 268435498, and the summary reply uses 805306410.
    private fun clickPendingIntent(
        reservation: NativePushConversationReservation,
        idempotencyKey: String?,
        rawDataJson: String,
        reply: Boolean,
        groupKey: String? = null,
        receiveOrder: Long = 0L,
        groupSummary: Boolean = false,
        topRefreshStamp: NativePushTopRefreshStamp? = null
    ): PendingIntent {
        val identity = if (groupSummary) {
            NativeNotificationIdentity(
                tag = "${reservation.identity.tag}_summary",
                id = reservation.identity.id xor 0x10000000
            )
        } else reservation.identity
        // Reply intents get their own request code so they do not replace the open intent.
        val requestCode = identity.id xor if (reply) REPLY_REQUEST_CODE_MASK else 0
        // Targets MainActivity with an action and data URI unique to the identity and to open
        // versus reply. A tagless identity uses id-<id> as its path. CLEAR_TOP with SINGLE_TOP
        // delivers to an existing top instance instead of stacking a new one.
        val intent = Intent(applicationContext, MainActivity::class.java)
            .setAction(
                if (reply) "ichat.native_push.REPLY"
                else "ichat.native_push.OPEN"
            )
            .setData(
                Uri.parse(
                    "linky-native-push://notification/" +
                        "${identity.tag ?: "id-${identity.id}"}/${if (reply) "reply" else "open"}"
                )
            )
            .putExtra("ichat.native_push.raw_data", rawDataJson)
            .putExtra(
                "ichat.native_push.idempotency_key",
                idempotencyKey
            )
            .putExtra("native_chat_group_key", groupKey)
            .putExtra("native_chat_receive_order", receiveOrder)
            .putExtra("native_chat_group_summary", groupSummary)
            .putExtra("native_push_aggregation_key", reservation.aggregationKey)
            .putExtra("native_push_notification_tag", identity.tag)
            .putExtra("native_push_notification_id", identity.id)
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        // A stamped intent gains token, refresh time and refresh count query parameters, plus the
        // stamp as JSON. data is non-null here because setData was called above.
        topRefreshStamp?.let { stamp ->
            intent.setData(
                intent.data!!.buildUpon()
                    .appendQueryParameter("token", idempotencyKey)
                    .appendQueryParameter("refresh", stamp.lastRefreshTimeMs.toString())
                    .appendQueryParameter("count", stamp.refreshCount.toString())
                    .build()
            )
            intent.putExtra("native_push_top_refresh_click", stamp.toJson())
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
        // re-posting the same identity refreshes its payload. FLAG_IMMUTABLE prevents the receiver
        // from filling in the intent.
        return PendingIntent.getActivity(
            applicationContext,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE
        )
    }

    // Builds the broadcast sent to NativePushDismissReceiver when the notification or its summary
    // is swiped away.
    private fun dismissPendingIntent(
        reservation: NativePushConversationReservation,
        groupKey: String? = null,
        receiveOrder: Long = 0L,
        groupSummary: Boolean = false,
        displayToken: String? = null,
        trackTopRefresh: Boolean = false
    ): PendingIntent? {
        // Returns null when there is nothing to track on dismiss: no aggregation key, no group and
        // no top-refresh tracking.
        if (reservation.aggregationKey == null && groupKey == null && !trackTopRefresh) return null
        val identity = if (groupSummary) {
            NativeNotificationIdentity(
                tag = "${reservation.identity.tag}_summary",
                id = reservation.identity.id xor 0x10000000
            )
        } else reservation.identity
        // The request code comes from the dismiss mask, so for id 42 it is 42 xor 2^30 =
        // 1073741866. This differs from the click codes for the same id.
        return PendingIntent.getBroadcast(
            applicationContext,
            identity.id xor DISMISS_REQUEST_CODE_MASK,
            Intent(applicationContext, NativePushDismissReceiver::class.java)
                .setAction("com.lanvatec.milelin.ichat.push.DISMISS")
                .setData(Uri.parse("linky-native-push://notification/${identity.tag}/dismiss"))
                .putExtra("native_push_aggregation_key", reservation.aggregationKey)
                .putExtra("native_chat_group_key", groupKey)
                .putExtra("native_chat_receive_order", receiveOrder)
                .putExtra("native_chat_group_summary", groupSummary)
                .putExtra("native_push_notification_tag", identity.tag)
                .putExtra("native_push_notification_id", identity.id)
                .putExtra("ichat.native_push.idempotency_key", displayToken),
            PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE
        )
    }

    // Skips bitmaps that are already recycled. bigPicture is also skipped when it is the same
    // object as largeIcon, so a shared bitmap is recycled only once.
    private fun recycle(media: NativePushLoadedMedia) {
        media.largeIcon?.takeIf { !it.isRecycled }?.recycle()
        media.bigPicture
            ?.takeIf { it !== media.largeIcon && !it.isRecycled }
            ?.recycle()
    }

    // The schema defaults to the payload's schema version when a payload is given. All arguments
    // are forwarded unchanged to logNativePushDiagnostic.
    private fun diagnostic(
        event: String,
        payload: NativePushPayload? = null,
        schema: String? = payload?.schemaVersion?.toString(),
        foreground: Boolean? = null,
        result: String,
        failureStage: String? = null,
        elapsedMs: Long? = null
    ) {
        logNativePushDiagnostic(
            event,
            payload,
            schema,
            foreground,
            result,
            failureStage,
            elapsedMs
        )
    }

    private companion object {
        /**
         * Sets bit 29 of the request code to separate reply intents from open intents.
         */
        const val REPLY_REQUEST_CODE_MASK = 1 shl 29
        /**
         * Sets bit 30 of the request code for dismiss broadcasts.
         */
        const val DISMISS_REQUEST_CODE_MASK = 1 shl 30
        /**
         * Extra flag stored on a rebuilt reply action so later top refreshes can find it again.
         */
        const val TOP_REFRESH_REPLY_ACTION = "native_top_refresh_reply"
    }
}

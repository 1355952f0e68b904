/*
 * Keeps a persistent queue of push analytics events in private SharedPreferences, stored as JSON
 * records that carry an owner (native or Flutter), the user identity and timestamps. Producers
 * append through enqueue, enqueueOnce or recordReceiveObservation. Consumers take records with a
 * timed lease through claimEvents, then either ack them (the event is deleted and a receipt is
 * stored) or release them so they can be claimed again. Every public operation holds
 * NativePushStorageLock.lock. Each one reads the whole state, changes it in memory, then writes
 * the events, the observations and the receipt ledger back in a single commit. Observation keys
 * record which receive and show notices have already been stored, so redelivered pushes are not
 * counted twice.
 */
package com.lanvatec.milelin.ichat.push

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.UUID
import org.json.JSONObject
import org.json.JSONArray

/**
 * The commit, identity and clock functions are constructor parameters with production defaults.
 * The identity is looked up each time an event is appended, not once at construction.
 */
@Suppress("TooManyFunctions")
internal class NativePushEventStore(
    context: Context,
    private val commit: (SharedPreferences.Editor) -> Boolean = { it.commit() },
    private val identityProvider: () -> NativePushAnalyticsIdentity = {
        NativePushAnalyticsContextStore(context.applicationContext).currentIdentity()
    },
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val applicationContext = context.applicationContext
    // Every store instance opens the same preferences file, so all instances share one queue, and
    // the shared lock serializes their read-modify-write cycles.
    private val preferences = applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    // Appends a receive event with no de-duplication. When no channel is given, the id of the
    // channel for NativePushSound.DEFAULT is used.
    fun enqueueReceive(
        common: NativePushEventCommon,
        foreground: Boolean,
        notificationChannelId: String? =
            NativeNotificationFactory.channelFor(NativePushSound.DEFAULT).id,
    ): Boolean {
        return enqueue(EVENT_RECEIVE, common, receiveParameters(foreground, notificationChannelId))
    }

    fun enqueueDuplicate(
        common: NativePushEventCommon,
        foreground: Boolean,
        notificationChannelId: String? =
            NativeNotificationFactory.channelFor(NativePushSound.DEFAULT).id,
    ): Boolean {
        return enqueue(
            EVENT_RECEIVE_DUPLICATE,
            common,
            receiveParameters(foreground, notificationChannelId),
        )
    }

    // Every value is a string. The app-wide notification state is written under two keys with the
    // same value, and a null channel id is stored as an empty string.
    private fun receiveParameters(
        foreground: Boolean,
        notificationChannelId: String?,
    ): Map<String, String> {
        val notificationClosed = isNotificationClosed()
        return mapOf(
            "receive_type" to receiveType(foreground),
            "is_notification_closed" to notificationClosed,
            "is_app_notification_closed" to notificationClosed,
            "is_notification_channel_closed" to isNotificationChannelClosed(notificationChannelId),
            "notification_channel_id" to notificationChannelId.orEmpty(),
        )
    }

    fun enqueueShow(
        common: NativePushEventCommon,
        foreground: Boolean,
    ): Boolean {
        return enqueue(
            EVENT_SHOW,
            common,
            mapOf("receive_type" to receiveType(foreground)),
        )
    }

    fun enqueueClick(
        common: NativePushEventCommon,
        coldStart: Boolean,
    ): Boolean {
        return enqueue(
            EVENT_CLICK,
            common,
            mapOf("is_cold_start" to coldStart.toString()),
        )
    }

    fun enqueueInAppClick(common: NativePushEventCommon): Boolean {
        return enqueue(EVENT_IN_APP_CLICK, common)
    }

    // Throws IllegalArgumentException unless the name starts with "notification_top_". That prefix
    // also makes ownerForEvent assign the record to the native owner. A null common is replaced by
    // four empty fields.
    fun enqueueTopRefresh(
        name: String,
        common: NativePushEventCommon?,
        parameters: Map<String, String>,
    ): Boolean {
        require(name.startsWith("notification_top_"))
        return enqueue(
            name,
            common ?: NativePushEventCommon("", "", "", ""),
            parameters,
        )
    }

    fun enqueueRemove(common: NativePushEventCommon): Boolean {
        return enqueue(EVENT_REMOVE, common)
    }

    // Uses two observation keys: one per trimmed idempotency key, and one per idempotency key plus
    // transport message id, where a blank id becomes "missing". A known transport key means the
    // same delivery again. A known receive key with knownDuplicate == false records only the new
    // transport key and adds no event. Otherwise a receive or duplicate event is stored. For
    // example, with knownDuplicate null, a repeated idempotency key with a new transport id yields
    // DUPLICATE_INSERTED.
    fun recordReceiveObservation(
        common: NativePushEventCommon,
        foreground: Boolean,
        idempotencyKey: String,
        transportMessageId: String?,
        knownDuplicate: Boolean?,
        notificationChannelId: String? =
            NativeNotificationFactory.channelFor(NativePushSound.DEFAULT).id,
    ): NativePushReceiveObservationResult = synchronized(NativePushStorageLock.lock) {
        val key = idempotencyKey.trim()
        // A blank key cannot form an observation key, so it is reported as a storage failure
        // before anything is read.
        if (key.isEmpty()) return NativePushReceiveObservationResult.STORAGE_FAILURE
        val now = clock()
        val state = readState(now)
        val receiveObservationKey = observationKey("receive", key)
        val deliveryObservationKey = observationKey(
            "transport",
            key,
            transportMessageId?.trim()?.takeIf { it.isNotEmpty() } ?: "missing",
        )
        if (state.observations.has(deliveryObservationKey)) {
            // Writes back pruned or repaired data even though nothing new is recorded. The outcome
            // of that write does not change the result.
            if (state.needsRepair) persist(state)
            return NativePushReceiveObservationResult.SAME_DELIVERY
        }

        val recordedReceive = state.observations.has(receiveObservationKey)
        if (recordedReceive && knownDuplicate == false) {
            state.observations.put(deliveryObservationKey, now)
            trimOldestEntries(state.observations, MAX_OBSERVATIONS)
            return if (persist(state)) {
                NativePushReceiveObservationResult.SAME_DELIVERY
            } else {
                NativePushReceiveObservationResult.STORAGE_FAILURE
            }
        }

        // An explicit knownDuplicate takes precedence. Only when it is null does an earlier
        // receive observation decide.
        val duplicate = knownDuplicate ?: recordedReceive
        val eventName = if (duplicate) EVENT_RECEIVE_DUPLICATE else EVENT_RECEIVE
        val parameters = receiveParameters(foreground, notificationChannelId)
        appendNativePushEvent(
            state,
            eventName,
            common,
            parameters,
            NativePushEventOwner.NATIVE,
            identityProvider(),
            now,
        )
        // Both keys go into the same commit as the event, so a retry after a successful write
        // returns SAME_DELIVERY instead of adding a second event.
        state.observations
            .put(receiveObservationKey, now)
            .put(deliveryObservationKey, now)
        // Caps observations at MAX_OBSERVATIONS (1500) by dropping the entries with the oldest
        // timestamps.
        trimOldestEntries(state.observations, MAX_OBSERVATIONS)
        val success = persist(state)
        logEventPersist(eventName, success, state.events.length())
        if (!success) {
            return NativePushReceiveObservationResult.STORAGE_FAILURE
        }
        return if (duplicate) {
            NativePushReceiveObservationResult.DUPLICATE_INSERTED
        } else {
            NativePushReceiveObservationResult.RECEIVE_INSERTED
        }
    }

    // A blank idempotency key makes observationKey return "", which enqueueOnce reports as
    // STORAGE_FAILURE.
    fun enqueueShowOnce(
        common: NativePushEventCommon,
        foreground: Boolean,
        idempotencyKey: String,
    ): NativePushEventEnqueueOnceResult {
        return enqueueOnce(
            EVENT_SHOW,
            common,
            mapOf("receive_type" to receiveType(foreground)),
            observationKey("show", idempotencyKey.trim()),
        )
    }

    // Flutter-owned events, at most 50 per call. A negative limit is clamped to 0, which claims
    // nothing but can still write back repaired state.
    fun claimEvents(limit: Int = CLAIM_LIMIT): List<NativePushEventClaim> =
        claimEvents(
            owner = NativePushEventOwner.FLUTTER,
            limit = limit.coerceIn(0, CLAIM_LIMIT),
            sameIdentityOnly = false,
        )

    // Native-owned events, at most 10 per call, and every event in one batch shares a single
    // identity.
    fun claimNativeEvents(limit: Int = NATIVE_CLAIM_LIMIT): List<NativePushEventClaim> =
        claimEvents(
            owner = NativePushEventOwner.NATIVE,
            limit = limit.coerceIn(0, NATIVE_CLAIM_LIMIT),
            sameIdentityOnly = true,
        )

    // The sorted list holds the same JSONObject instances as state.events, so adding tokens,
    // owners and identities to a record changes the state that persist writes. sortedBy is stable,
    // so records with equal createdAtMs keep their stored order.
    private fun claimEvents(
        owner: NativePushEventOwner,
        limit: Int,
        sameIdentityOnly: Boolean,
    ): List<NativePushEventClaim> = synchronized(NativePushStorageLock.lock) {
        val now = clock()
        val state = readState(now)
        val claims = mutableListOf<NativePushEventClaim>()
        var changed = state.needsRepair
        var batchIdentity: NativePushAnalyticsIdentity? = null
        val records = buildList {
            for (index in 0 until state.events.length()) {
                state.events.optJSONObject(index)?.let(::add)
            }
        }.sortedBy { it.optLong("createdAtMs") }

        for (record in records) {
            if (claims.size >= limit) break
            val recordOwner = migrateOwner(record)
            // KEY_MIGRATED is only an in-memory flag set by the migrate helpers. It is read, then
            // removed before persisting, so it is never stored.
            changed = changed || record.optBoolean(KEY_MIGRATED)
            record.remove(KEY_MIGRATED)
            if (recordOwner != owner) continue
            val identity = migrateIdentity(record)
            changed = changed || record.optBoolean(KEY_MIGRATED)
            record.remove(KEY_MIGRATED)
            // A same-identity batch stops at the first record of another identity or under lease.
            if (sameIdentityOnly && batchIdentity != null && batchIdentity != identity) break
            // A record that has never been leased has no leaseUntilMs, reads as 0 and can be
            // claimed.
            val lease = record.optLong("leaseUntilMs", 0L)
            if (lease > now) {
                // In same-identity mode, a record under lease ends the batch instead of being
                // skipped, so a later record is never claimed ahead of an earlier leased one.
                if (sameIdentityOnly) break
                continue
            }
            if (sameIdentityOnly && batchIdentity == null) {
                batchIdentity = identity
            }
            // Each claim gets a fresh token and a lease of now + 60000 ms. Both are written into
            // the record so ack and release can match them later.
            val claimToken = UUID.randomUUID().toString()
            val leaseUntil = now + LEASE_MS
            record.put("claimToken", claimToken).put("leaseUntilMs", leaseUntil)
            claims += NativePushEventClaim(
                recordId = record.getString("recordId"),
                generation = record.getString("generation"),
                claimToken = claimToken,
                createdAtMs = record.getLong("createdAtMs"),
                leaseUntilMs = leaseUntil,
                eventName = record.getString("eventName"),
                page = PAGE,
                parameters = record.optJSONObject(KEY_PARAMETERS).toStringMap(),
                owner = recordOwner,
                identity = identity,
            )
            changed = true
        }
        // If the new tokens cannot be stored, no claims are returned, so callers never hold a
        // token that was not saved.
        if (changed && !persist(state)) emptyList() else claims
    }

    // For each receipt the result is ALREADY_ACKED if the receipt ledger already has it, STALE if
    // no stored event matches, and otherwise ACKED, which removes the event and records the
    // receipt. A write is attempted only when something was acked. If that write fails, every
    // ACKED result is reported as STALE instead.
    fun ackEvents(receipts: List<NativePushReceipt>): List<NativePushAckResult> =
        synchronized(NativePushStorageLock.lock) {
            val now = clock()
            val state = readState(now)
            val results = mutableListOf<NativePushAckResult>()
            for (receipt in receipts) {
                if (state.receipts.hasReceipt(receipt)) {
                    results += NativePushAckResult(
                        receipt = receipt,
                        status = NativePushAckStatus.ALREADY_ACKED,
                    )
                    continue
                }
                val index = state.events.findMatching(receipt, now, false)
                if (index < 0) {
                    results += NativePushAckResult(
                        receipt = receipt,
                        status = NativePushAckStatus.STALE,
                    )
                    continue
                }
                // Removing by index is safe because findMatching searches the shifted array again
                // for the next receipt.
                state.events.remove(index)
                state.receipts.addReceipt(receipt, now)
                results += NativePushAckResult(
                    receipt = receipt,
                    status = NativePushAckStatus.ACKED,
                )
            }
            val finalResults = if (
                results.any { it.status == NativePushAckStatus.ACKED } && !persist(state)
            ) {
                results.map {
                    if (it.status == NativePushAckStatus.ACKED) {
                        it.copy(status = NativePushAckStatus.STALE)
                    } else {
                        it
                    }
                }
            } else {
                results
            }
            finalResults
        }

    // Clears the token and lease of each matched event so a later claim can take it again.
    // Unmatched receipts are ignored. The result is true when nothing changed or the write
    // succeeded.
    fun releaseEvents(receipts: List<NativePushReceipt>): Boolean =
        synchronized(NativePushStorageLock.lock) {
            if (receipts.isEmpty()) return@synchronized true
            val state = readState(clock())
            var changed = state.needsRepair
            for (receipt in receipts) {
                val index = state.events.findMatching(receipt, clock(), false)
                if (index < 0) continue
                val record = state.events.optJSONObject(index)
                record?.remove("claimToken")
                record?.remove("leaseUntilMs")
                changed = true
            }
            !changed || persist(state)
        }

    // Read-only check. It infers owners without migrating records and never persists.
    fun hasNativeEvents(): Boolean = synchronized(NativePushStorageLock.lock) {
        val state = readState(clock())
        buildList {
            for (index in 0 until state.events.length()) {
                state.events.optJSONObject(index)?.let(::add)
            }
        }.any { inferredOwner(it) == NativePushEventOwner.NATIVE }
    }

    internal fun sizeForTest(): Int = synchronized(NativePushStorageLock.lock) {
        readState(clock()).events.length()
    }

    // The owner comes from the event name, and the identity is the one current at enqueue time.
    private fun enqueue(
        eventName: String,
        common: NativePushEventCommon,
        extensions: Map<String, String> = emptyMap(),
    ): Boolean = synchronized(NativePushStorageLock.lock) {
        val now = clock()
        val state = readState(now)
        val owner = ownerForEvent(eventName)
        val identity = identityProvider()
        appendNativePushEvent(state, eventName, common, extensions, owner, identity, now)
        val success = persist(state)
        logEventPersist(eventName, success, state.events.length(), owner)
        return success
    }

    private fun enqueueOnce(
        eventName: String,
        common: NativePushEventCommon,
        extensions: Map<String, String>,
        observationKey: String,
    ): NativePushEventEnqueueOnceResult = synchronized(NativePushStorageLock.lock) {
        // An empty key comes from observationKey when an input part is blank. It is treated as a
        // failure and nothing is recorded.
        if (observationKey.isEmpty()) {
            return NativePushEventEnqueueOnceResult.STORAGE_FAILURE
        }
        val now = clock()
        val state = readState(now)
        if (state.observations.has(observationKey)) {
            if (state.needsRepair) persist(state)
            return NativePushEventEnqueueOnceResult.ALREADY_RECORDED
        }
        appendNativePushEvent(
            state,
            eventName,
            common,
            extensions,
            ownerForEvent(eventName),
            identityProvider(),
            now,
        )
        state.observations.put(observationKey, now)
        trimOldestEntries(state.observations, MAX_OBSERVATIONS)
        val success = persist(state)
        logEventPersist(eventName, success, state.events.length())
        return if (success) {
            NativePushEventEnqueueOnceResult.INSERTED
        } else {
            NativePushEventEnqueueOnceResult.STORAGE_FAILURE
        }
    }

    // A record that already has an owner field still goes through inferredOwner, so an
    // unrecognised stored value falls back to the rule based on the event name.
    private fun migrateOwner(record: JSONObject): NativePushEventOwner {
        if (record.has(KEY_OWNER)) return inferredOwner(record)
        val inferred = inferredOwner(record)
        record.put(KEY_OWNER, inferred.wireValue)
        record.put(KEY_MIGRATED, true)
        return inferred
    }

    // Only a record with all three identity fields keeps its own identity. Any other record is
    // stamped with the current identity and marked as migrated.
    private fun migrateIdentity(record: JSONObject): NativePushAnalyticsIdentity {
        if (record.has(KEY_UID) && record.has(KEY_SID) && record.has(KEY_IS_GUEST)) {
            return identityFrom(record)
        }
        val identity = identityProvider()
        record.put(KEY_UID, identity.uid)
        record.put(KEY_SID, identity.sid)
        record.put(KEY_IS_GUEST, identity.isGuest)
        record.put(KEY_MIGRATED, true)
        return identity
    }

    // For example, a record with no owner field named "notification_top_x" is treated as native,
    // and one named "app_push_notice_click" as Flutter.
    private fun inferredOwner(record: JSONObject): NativePushEventOwner {
        val stored = record.optString(KEY_OWNER)
        if (stored == NativePushEventOwner.NATIVE.wireValue) {
            return NativePushEventOwner.NATIVE
        }
        if (stored == NativePushEventOwner.FLUTTER.wireValue) {
            return NativePushEventOwner.FLUTTER
        }
        val eventName = record.optString(KEY_EVENT_NAME)
        return ownerForEvent(eventName)
    }

    // Missing or non-numeric values read as uid 0, sid 0 and isGuest false.
    private fun identityFrom(record: JSONObject): NativePushAnalyticsIdentity =
        NativePushAnalyticsIdentity(
            uid = record.optLong(KEY_UID),
            sid = record.optLong(KEY_SID),
            isGuest = record.optBoolean(KEY_IS_GUEST),
        )

    // Clicks are handed to Flutter. Receive, duplicate, remove, show and "notification_top_"
    // events stay native, and any other name goes to Flutter.
    private fun ownerForEvent(eventName: String): NativePushEventOwner = when (eventName) {
        EVENT_CLICK,
        EVENT_IN_APP_CLICK,
        -> NativePushEventOwner.FLUTTER
        EVENT_RECEIVE,
        EVENT_RECEIVE_DUPLICATE,
        EVENT_REMOVE,
        EVENT_SHOW,
        -> NativePushEventOwner.NATIVE
        else -> {
            if (eventName.startsWith("notification_top_")) {
                NativePushEventOwner.NATIVE
            } else {
                NativePushEventOwner.FLUTTER
            }
        }
    }

    private fun readState(now: Long): NativePushEventState {
        return readNativePushEventState(preferences, now)
    }

    private fun logEventPersist(
        eventName: String,
        success: Boolean,
        queueSize: Int,
        owner: NativePushEventOwner = ownerForEvent(eventName),
    ) {
        val fields = arrayOf(
            "result" to if (success) "success" else "failure",
            "event" to eventName,
            "owner" to owner.wireValue,
            "queueSize" to queueSize,
        )
        if (success) {
            NativePushAnalyticsDiagnostics.info("event_persist", *fields)
        } else {
            NativePushAnalyticsDiagnostics.warn("event_persist", *fields)
        }
    }

    // The event state and the receipt ledger are written together through the rollback helper
    // under both keys, so they are committed as one edit.
    private fun persist(state: NativePushEventState): Boolean {
        val success = commitNativePushPreferencesWithRollback(
            preferences = preferences,
            keys = setOf(STATE_KEY, "receipt_ledger_v1"),
            commit = commit,
        ) { editor ->
            editor.putString(STATE_KEY, serializeNativePushEventState(state))
                .putString(
                    "receipt_ledger_v1",
                    state.receipts.toString(),
                )
        }
        if (!success) {
            Log.w(TAG, "native_push_event_store_write_failed")
        }
        return success
    }

    private fun receiveType(foreground: Boolean): String = if (foreground) {
        "foreground"
    } else {
        "background"
    }

    // Returns "true", "false" or "unknown". From API 33, a missing POST_NOTIFICATIONS grant counts
    // as closed even if app notifications are enabled. Any exception thrown while reading the
    // settings gives "unknown".
    private fun isNotificationClosed(): String = try {
        (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) ||
            !NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()
    } catch (error: Throwable) {
        Log.w(TAG, "native_push_notification_settings_unavailable", error)
        "unknown"
    }.toString()

    // Before API 26 channels do not exist, so the result is "false". A blank id, a missing
    // NotificationManager or an unknown channel gives "unknown". A channel whose importance is
    // IMPORTANCE_NONE gives "true".
    private fun isNotificationChannelClosed(channelId: String?): String = try {
        when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O -> false
            channelId.isNullOrBlank() -> "unknown"
            else -> applicationContext.getSystemService(NotificationManager::class.java)
                ?.let { manager ->
                    manager.getNotificationChannel(channelId)
                        ?.let { it.importance == NotificationManager.IMPORTANCE_NONE }
                }
                ?: "unknown"
        }
    } catch (error: Throwable) {
        Log.w(TAG, "native_push_notification_channel_unavailable", error)
        "unknown"
    }.toString()

    companion object {
        const val PREFERENCES_NAME = "native_push_delivery"
        const val STATE_KEY = "event_state_v1"
        const val CLAIM_LIMIT = 50
        const val NATIVE_CLAIM_LIMIT = 10
        const val MAX_EVENTS = 500
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
        const val TTL_MS = 24 * 60 * 60 * 1000L
        const val LEASE_MS = 60_000L
        const val EVENT_RECEIVE = "app_push_notice_receive"
        const val EVENT_RECEIVE_DUPLICATE = "app_push_notice_receive_duplicate"
        const val EVENT_CLICK = "app_push_notice_click"
        const val EVENT_IN_APP_CLICK = "app_push_notice_in_app_click"
        const val EVENT_SHOW = "app_push_notice_show"
        const val EVENT_REMOVE = "app_push_notice_remove"
        const val PAGE = "push"
        const val KEY_EVENT_NAME = "eventName"
        const val KEY_PARAMETERS = "parameters"
        const val KEY_OWNER = "owner"
        const val KEY_UID = "uid"
        const val KEY_SID = "sid"
        const val KEY_IS_GUEST = "isGuest"
        const val KEY_EVENTS = "events"
        const val KEY_OBSERVATIONS = "observations"
        // 500 * 3 = 1500 observation keys.
        private const val MAX_OBSERVATIONS = MAX_EVENTS * 3
        private const val KEY_MIGRATED = "_migrated"
        private const val TAG = "NativePushEvents"
    }
}

/**
 * Null action URL and category become empty strings. The analytics payload objects are flattened
 * to Dart-style strings.
 */
internal fun NativePushPayload.toEventCommon(): NativePushEventCommon = NativePushEventCommon(
    uniqueId = analyticsUniqueId,
    rInfo = rInfo.toLegacyEventString(),
    logTraceExt = logTraceExt.toLegacyEventString(),
    actionUrl = actionUrl.orEmpty(),
    pushId = legacyTopRefreshPushId,
    category = topRefresh?.category.orEmpty()
)

/**
 * A top-level null or JSON null becomes an empty string. Nested nulls are rendered as "null".
 */
fun Any?.toLegacyEventString(): String =
    if (this == null || this == JSONObject.NULL) "" else toDartDynamicString()

// Renders JSON values in the same shape as Dart's toString() for maps and lists.
private fun Any?.toDartDynamicString(): String {
    if (this == null || this == JSONObject.NULL) return "null"
    // For example, {"a":1,"b":[true,null]} becomes "{a: 1, b: [true, null]}". Strings are left
    // unquoted, and keys follow JSONObject iteration order.
    return when (this) {
        is JSONObject -> keys().asSequence().joinToString(prefix = "{", postfix = "}") { key ->
            "$key: ${opt(key).toDartDynamicString()}"
        }
        is JSONArray -> (0 until length()).joinToString(prefix = "[", postfix = "]") { index ->
            opt(index).toDartDynamicString()
        }
        else -> toString()
    }
}

/**
 * When sharedReceipts is given, that ledger is used in place of the stored one and is never
 * counted as malformed.
 */
internal fun readNativePushEventState(
    preferences: SharedPreferences,
    now: Long,
    sharedReceipts: JSONObject? = null
): NativePushEventState {
    val events = preferences.getString("event_state_v1", null).parseObject()
    val eventState = events.value.optJSONArray("events") ?: JSONArray()
    val observations = events.value.optJSONObject("observations") ?: JSONObject()
    val receipts = sharedReceipts?.let { ParsedJsonObject(it, false) }
        ?: preferences.getString("receipt_ledger_v1", null).parseObject()
    // Kotlin's infix or does not short-circuit, so every expiry pass runs even after one has
    // already reported a change. The combined flag becomes needsRepair, which makes later
    // operations write the cleaned state back.
    val pruned = events.malformed or receipts.malformed or
        eventState.removeExpired(now) or observations.removeExpiredEntries(now) or
        receipts.value.removeExpiredEntries(now)
    if (events.malformed || receipts.malformed) {
        Log.w("NativePushEvents", "native_push_event_store_malformed_json")
    }
    return NativePushEventState(eventState, observations, receipts.value, pruned)
}

internal fun appendNativePushEvent(
    state: NativePushEventState,
    eventName: String,
    common: NativePushEventCommon,
    extensions: Map<String, String>,
    owner: NativePushEventOwner,
    identity: NativePushAnalyticsIdentity,
    now: Long
) {
    // Extensions are added last, so an extension key with the same name as a common field
    // overrides it. push_id and category are stored only when they are non-empty.
    val stored = linkedMapOf(
        "uniqueId" to common.uniqueId,
        "r_info" to common.rInfo,
        "log_trace_ext" to common.logTraceExt,
        "action_url" to common.actionUrl
    )
    if (common.pushId.isNotEmpty()) stored["push_id"] = common.pushId
    if (common.category.isNotEmpty()) stored["category"] = common.category
    stored.putAll(extensions)
    // recordId and generation are fresh random UUIDs for every record, so two events with
    // identical content are still distinct records.
    state.events.put(
        JSONObject()
            .put("recordId", UUID.randomUUID().toString())
            .put("generation", UUID.randomUUID().toString())
            .put("createdAtMs", now)
            .put("eventName", eventName)
            .put("parameters", JSONObject(stored as Map<*, *>))
            .put("owner", owner.wireValue)
            .put("uid", identity.uid)
            .put("sid", identity.sid)
            .put("isGuest", identity.isGuest)
    )
    // Keeps the event array within MAX_EVENTS (500) entries after each append.
    state.events.trimOldest(500)
}

/**
 * The receipt ledger is not part of this string. persist stores it under its own key in the same
 * commit.
 */
internal fun serializeNativePushEventState(state: NativePushEventState): String =
    JSONObject().put("events", state.events).put("observations", state.observations).toString()

// Stable name-based UUID over the joined parts; empty when any part is blank.
internal fun observationKey(vararg parts: String): String {
    if (parts.any { it.isBlank() }) return ""
    // Joining the parts with a NUL character keeps ("ab","c") and ("a","bc") from producing the
    // same key. nameUUIDFromBytes gives a version 3 UUID, which is the same for the same input
    // every time.
    val value = parts.joinToString("\u0000").toByteArray(Charsets.UTF_8)
    return UUID.nameUUIDFromBytes(value).toString()
}

/**
 * For example, 1502 entries with a maximum of 1500 gives an overflow of 2. The two entries with
 * the smallest timestamps are removed, with ties broken by key. Non-numeric values count as
 * Long.MIN_VALUE, so they are removed first.
 */
internal fun trimOldestEntries(entries: JSONObject, maxEntries: Int) {
    val overflow = entries.length() - maxEntries
    if (overflow <= 0) return
    entries.keys().asSequence()
        .map { key -> key to entries.optLong(key, Long.MIN_VALUE) }
        .sortedWith(compareBy({ it.second }, { it.first }))
        .take(overflow)
        .forEach { (key, _) -> entries.remove(key) }
}

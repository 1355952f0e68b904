/*
 * Keeps pending push payloads and the device push token in one JSON state in SharedPreferences. It
 * hands them out under time-limited leases and removes them only when a matching receipt is
 * acknowledged. Every public method takes NativePushStorageLock.lock, loads and prunes the state
 * with readState, changes it in memory and writes it back through persistState, which commits the
 * state and receipt keys together. Pushes flow from enqueuePush or enqueuePushWithClick to
 * claimPushes to ackPush; tokens flow from saveToken or saveCurrentToken to claimToken to
 * ackToken. Receipts and handled keys let repeated acks and repeated deliveries be recognised.
 */
package com.lanvatec.milelin.ichat.push

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The commit function, identity provider and clock are constructor parameters, so callers can
 * replace them. Each method reads clock() once and uses that single value for expiry checks,
 * leases and new timestamps.
 */
internal class NativePushDeliveryStore(
    context: Context,
    private val commit: (SharedPreferences.Editor) -> Boolean = SharedPreferences.Editor::commit,
    private val analyticsIdentityProvider: () -> NativePushAnalyticsIdentity = { NativePushAnalyticsContextStore(context.applicationContext).currentIdentity() },
    private val clock: () -> Long = System::currentTimeMillis
) {
    // LEASE_MS gives a claim 60,000 ms before it can be claimed again. TTL_MS is 86,400,000 ms (24
    // hours) and bounds how long a handled key blocks re-insertion. MAX_PUSHES clamps the claim
    // limit and is passed to trimOldest on insert.
    companion object {
        const val PREFERENCES_NAME = "native_push_delivery"
        const val STATE_KEY = "delivery_state_v1"
        const val RECEIPTS_KEY = "receipt_ledger_v1"
        private const val TAG = "NativePushDelivery"
        const val MAX_PUSHES = 20
        const val LEASE_MS = 60_000L
        const val TTL_MS = 24 * 60 * 60 * 1000L
    }

    // pushes, receipts and handled are JSON containers that methods change in place before
    // persisting. needsRepair records that readState found malformed JSON or that a pruning pass
    // reported a change, so read-mostly paths know they must write back even without new data.
    private data class DeliveryState(
        val pushes: JSONArray,
        var token: JSONObject?,
        var tokenSnapshot: String?,
        var tokenRevision: String?,
        val receipts: JSONObject,
        val handled: JSONObject,
        val needsRepair: Boolean
    )

    private val preferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun enqueuePush(
        idempotencyKey: String,
        rawData: Map<String, String>,
        isColdStartCandidate: Boolean
    ): NativePushEnqueueResult = synchronized(NativePushStorageLock.lock) {
        val key = idempotencyKey.trim()
        /**
         * A blank key is reported as STORAGE_FAILURE, not as a separate result, and nothing is
         * written.
         */
        if (key.isEmpty()) return@synchronized NativePushEnqueueResult.STORAGE_FAILURE
        val now = clock()
        val state = readState(now)
        val inserted = insertPush(state, key, rawData, isColdStartCandidate, now)
        /**
         * ALREADY_HANDLED and DUPLICATE_PENDING return without persisting, so any pruning done by
         * readState is not written on this path.
         */
        if (inserted != NativePushEnqueueResult.INSERTED) return@synchronized inserted
        if (persistState(state)) {
            NativePushEnqueueResult.INSERTED
        } else {
            NativePushEnqueueResult.STORAGE_FAILURE
        }
    }

    fun enqueuePushWithClick(
        idempotencyKey: String,
        rawData: Map<String, String>,
        isColdStartCandidate: Boolean,
        common: NativePushEventCommon,
        isInAppNotification: Boolean,
        clickExtensions: Map<String, String> = emptyMap()
    ): NativePushEnqueueResult = synchronized(NativePushStorageLock.lock) {
        val key = idempotencyKey.trim()
        if (key.isEmpty()) return@synchronized NativePushEnqueueResult.STORAGE_FAILURE
        val now = clock()
        val state = readState(now)
        val inserted = insertPush(state, key, rawData, isColdStartCandidate, now)
        if (inserted != NativePushEnqueueResult.INSERTED) return@synchronized inserted

        // The event state is read with the delivery state's receipts object, so both states work
        // on the same receipt ledger.
        val events = readNativePushEventState(
            preferences = preferences,
            now = now,
            sharedReceipts = state.receipts
        )
        appendNativePushEvent(
            state = events,
            eventName = if (isInAppNotification) {
                "app_push_notice_in_app_click"
            } else {
                "app_push_notice_click"
            },
            common = common,
            extensions = (if (isInAppNotification) {
                // In-app clicks carry no is_cold_start extension. clickExtensions is added
                // afterwards with +, so an entry of its own with that name replaces the computed
                // one. Example: a system click with isColdStartCandidate true and no extras sends
                // {"is_cold_start":"true"}.
                emptyMap<String, String>()
            } else {
                mapOf("is_cold_start" to isColdStartCandidate.toString())
            }) + clickExtensions,
            owner = NativePushEventOwner.FLUTTER,
            identity = analyticsIdentityProvider(),
            now = now
        )
        // The push insert, the new event and the receipts go into one commit over three keys, so
        // one failure reports STORAGE_FAILURE for all of them.
        if (persistStateWithEvent(state, events)) {
            NativePushEnqueueResult.INSERTED
        } else {
            NativePushEnqueueResult.STORAGE_FAILURE
        }
    }

    private fun insertPush(
        state: DeliveryState,
        key: String,
        rawData: Map<String, String>,
        isColdStartCandidate: Boolean,
        now: Long
    ): NativePushEnqueueResult {
        // handled maps each idempotency key to the time its push was acked; Long.MIN_VALUE marks a
        // key that has none. Example: acked at 1,000 and enqueued again at 1,000 + TTL_MS - 1
        // gives ALREADY_HANDLED; at 1,000 + TTL_MS the push is inserted again.
        val handledAt = state.handled.optLong(key, Long.MIN_VALUE)
        if (handledAt != Long.MIN_VALUE && now - handledAt < TTL_MS) {
            return NativePushEnqueueResult.ALREADY_HANDLED
        }
        val pushes = state.pushes
        // A pending push with the same key blocks insertion whether or not it is currently leased.
        for (index in 0 until pushes.length()) {
            val item = pushes.optJSONObject(index) ?: continue
            if (item.optString("idempotencyKey") == key) {
                return NativePushEnqueueResult.DUPLICATE_PENDING
            }
        }
        // Each insert gets fresh random recordId and generation values, which are returned in
        // NativePushClaim for the caller to send back in receipts.
        pushes.put(
            JSONObject()
                .put("recordId", UUID.randomUUID().toString())
                .put("generation", UUID.randomUUID().toString())
                .put("createdAtMs", now)
                .put("idempotencyKey", key)
                .put("rawData", JSONObject(rawData))
                .put("isColdStartCandidate", isColdStartCandidate)
        )
        pushes.trimOldest(MAX_PUSHES)
        return NativePushEnqueueResult.INSERTED
    }

    // Claims go oldest first by createdAtMs. The limit is clamped to 0..MAX_PUSHES, so a negative
    // limit claims nothing. A push whose lease has expired, or which has none, gets a new
    // claimToken, and the earlier claimant's token is no longer stored.
    fun claimPushes(limit: Int = 20): List<NativePushClaim> = synchronized(NativePushStorageLock.lock) {
        val now = clock()
        val state = readState(now)
        val claims = mutableListOf<NativePushClaim>()
        val pushes = state.pushes
        val ordered = (0 until pushes.length()).mapNotNull { pushes.optJSONObject(it) }
            .sortedBy { it.optLong("createdAtMs") }
        ordered.forEach { push ->
            if (claims.size >= limit.coerceIn(0, MAX_PUSHES)) return@forEach
            if (push.optLong("leaseUntilMs", 0L) > now) return@forEach
            val claimToken = UUID.randomUUID().toString()
            val leaseUntil = now + LEASE_MS
            push.put("claimToken", claimToken).put("leaseUntilMs", leaseUntil)
            claims.add(
                NativePushClaim(
                    recordId = push.getString("recordId"),
                    generation = push.getString("generation"),
                    claimToken = claimToken,
                    createdAtMs = push.getLong("createdAtMs"),
                    leaseUntilMs = leaseUntil,
                    idempotencyKey = push.getString("idempotencyKey"),
                    rawData = push.optJSONObject("rawData").toStringMap(),
                    isColdStartCandidate = push.optBoolean("isColdStartCandidate")
                )
            )
        }
        if (claims.isNotEmpty() || state.needsRepair) {
            // If the new leases cannot be stored, no claims are returned, so callers never hold
            // leases that were not persisted.
            if (!persistState(state)) return@synchronized emptyList()
        }
        claims
    }

    fun ackPush(receipt: NativePushReceipt): NativePushAckStatus = synchronized(NativePushStorageLock.lock) {
        val now = clock()
        val state = readState(now)
        // The receipt ledger is checked first, so a repeated ack reports ALREADY_ACKED even after
        // its push has been removed.
        if (state.receipts.hasReceipt(receipt)) return@synchronized NativePushAckStatus.ALREADY_ACKED
        val index = state.pushes.findMatching(receipt, now, checkRecord = true)
        if (index < 0) return@synchronized NativePushAckStatus.STALE
        val acknowledged = state.pushes.getJSONObject(index)
        state.pushes.remove(index)
        // Recording the ack time under the key makes insertPush reject the same key for TTL_MS. A
        // failed commit below is reported as STALE.
        state.handled.put(acknowledged.getString("idempotencyKey"), now)
        state.receipts.addReceipt(receipt, now)
        return@synchronized if (persistState(state)) NativePushAckStatus.ACKED else NativePushAckStatus.STALE
    }

    fun saveToken(token: String): NativePushTokenSaveResult = synchronized(NativePushStorageLock.lock) {
        val normalized = token.trim()
        if (normalized.isEmpty()) return@synchronized NativePushTokenSaveResult.INVALID
        val now = clock()
        val state = readState(now)
        val pendingToken = state.token?.optString("token")
        // UNCHANGED when the value equals the pending record's token, or when there is no pending
        // record and the last snapshot already holds it. Otherwise a new record and revision
        // replace any pending record, including its lease.
        if (pendingToken == normalized || (state.token == null && state.tokenSnapshot == normalized)) {
            return@synchronized NativePushTokenSaveResult.UNCHANGED
        }
        state.tokenSnapshot = normalized
        state.token = newTokenRecord(normalized, now)
        state.tokenRevision = UUID.randomUUID().toString()
        if (persistState(state)) {
            NativePushTokenSaveResult.SAVED
        } else {
            NativePushTokenSaveResult.STORAGE_FAILURE
        }
    }

    fun getTokenRevision(): String? = synchronized(NativePushStorageLock.lock) {
        val state = readState(clock())
        // Pending repairs are written here. If that write fails, this throws IllegalStateException
        // instead of returning a revision.
        if (state.needsRepair && !persistState(state)) {
            throw IllegalStateException("token revision persistence failed")
        }
        return@synchronized state.tokenRevision
    }

    fun saveCurrentToken(
        token: String,
        expectedRevision: String?
    ): NativePushTokenSaveResult = synchronized(NativePushStorageLock.lock) {
        val normalized = token.trim()
        if (normalized.isEmpty()) return@synchronized NativePushTokenSaveResult.INVALID
        val now = clock()
        val state = readState(now)
        // This is a compare-and-set on the revision: a null expectedRevision matches only a state
        // with no revision. Example: a caller reads revision A, saveToken then sets B, and this
        // call with A returns PENDING_NEWER.
        if (state.tokenRevision != expectedRevision) {
            return@synchronized NativePushTokenSaveResult.PENDING_NEWER
        }
        val pendingToken = state.token?.optString("token")
        if (pendingToken == normalized || (state.token == null && state.tokenSnapshot == normalized)) {
            return@synchronized NativePushTokenSaveResult.UNCHANGED
        }
        state.tokenSnapshot = normalized
        state.token = newTokenRecord(normalized, now)
        state.tokenRevision = UUID.randomUUID().toString()
        if (persistState(state)) {
            NativePushTokenSaveResult.SAVED
        } else {
            NativePushTokenSaveResult.STORAGE_FAILURE
        }
    }

    fun claimToken(forceCurrent: Boolean = false): NativePushTokenClaim? = synchronized(NativePushStorageLock.lock) {
        val now = clock()
        val state = readState(now)
        // forceCurrent rebuilds a fresh, unleased record from the snapshot, or else from the
        // pending token. It can therefore be claimed even while the old record's lease is live. It
        // returns null when neither value exists.
        val record = if (forceCurrent) {
            val token = state.tokenSnapshot ?: state.token?.optString("token")?.takeIf(String::isNotBlank)
                ?: return@synchronized null
            newTokenRecord(token, now).also {
                state.tokenSnapshot = token
                state.token = it
            }
        } else {
            state.token
        }
        // Repairs are persisted if needed, but null is returned either way.
        if (record == null) return@synchronized if (state.needsRepair && persistState(state)) null else null
        // A record under a live lease is not handed out again until the lease expires; repairs are
        // still written.
        if (record.optLong("leaseUntilMs", 0L) > now) {
            if (state.needsRepair) persistState(state)
            return@synchronized null
        }
        val claimToken = UUID.randomUUID().toString()
        val leaseUntil = now + LEASE_MS
        record.put("claimToken", claimToken).put("leaseUntilMs", leaseUntil)
        if (!persistState(state)) return@synchronized null
        NativePushTokenClaim(
            recordId = record.getString("recordId"),
            generation = record.getString("generation"),
            claimToken = claimToken,
            token = record.getString("token"),
            createdAtMs = record.getLong("createdAtMs"),
            leaseUntilMs = leaseUntil
        )
    }

    fun ackToken(receipt: NativePushReceipt): NativePushAckStatus = synchronized(NativePushStorageLock.lock) {
        val now = clock()
        val state = readState(now)
        if (state.receipts.hasReceipt(receipt)) return@synchronized NativePushAckStatus.ALREADY_ACKED
        val token = state.token ?: return@synchronized NativePushAckStatus.STALE
        if (!token.matches(receipt, now, checkRecord = false)) return@synchronized NativePushAckStatus.STALE
        // The acknowledged token is kept as the snapshot if none is set, so a later save of the
        // same value returns UNCHANGED.
        state.tokenSnapshot = state.tokenSnapshot ?: token.optString("token").takeIf(String::isNotBlank)
        state.token = null
        state.receipts.addReceipt(receipt, now)
        return@synchronized if (persistState(state)) NativePushAckStatus.ACKED else NativePushAckStatus.STALE
    }

    private fun readState(now: Long): DeliveryState {
        val stateLoad = preferences.getString(STATE_KEY, null).parseObject()
        val state = stateLoad.value
        // Missing fields fall back to empty containers or null, and blank snapshot or revision
        // strings count as absent. handled is stored inside the state JSON, while receipts have
        // their own key.
        val pushes = state.optJSONArray("pushes") ?: JSONArray()
        val token = state.optJSONObject("tokenRecord")
        val tokenSnapshot = state.optString("tokenSnapshot").takeIf(String::isNotBlank)
        val tokenRevision = state.optString("tokenRevision").takeIf(String::isNotBlank)
        val receiptLoad = preferences.getString(RECEIPTS_KEY, null).parseObject()
        val receipts = receiptLoad.value
        val handled = state.optJSONObject("handled") ?: JSONObject()
        // The infix or does not short-circuit, so all three pruning passes run even when an
        // earlier value is already true.
        val changed = stateLoad.malformed or receiptLoad.malformed or
            pushes.removeExpired(now) or receipts.removeExpiredEntries(now) or
            handled.removeExpiredEntries(now)
        if (stateLoad.malformed || receiptLoad.malformed) {
            Log.w(TAG, "native_push_delivery_store_malformed_json")
        }
        return DeliveryState(pushes, token, tokenSnapshot, tokenRevision, receipts, handled, changed)
    }

    private fun persistState(state: DeliveryState): Boolean =
        commitEditor(setOf(STATE_KEY, RECEIPTS_KEY)) { editor ->
            editor
                .putString(STATE_KEY, serializeState(state))
                .putString(RECEIPTS_KEY, state.receipts.toString())
        }

    private fun persistStateWithEvent(
        state: DeliveryState,
        events: NativePushEventState
    ): Boolean = commitEditor(
        setOf(STATE_KEY, "event_state_v1", RECEIPTS_KEY)
    ) { editor ->
        editor
            .putString(STATE_KEY, serializeState(state))
            .putString("event_state_v1", serializeNativePushEventState(events))
            .putString(RECEIPTS_KEY, state.receipts.toString())
    }

    // Absent token fields are left out instead of written as null; readState reads a missing field
    // back as null.
    private fun serializeState(state: DeliveryState): String {
        val json = JSONObject()
            .put("pushes", state.pushes)
            .put("handled", state.handled)
        state.token?.let { json.put("tokenRecord", it) }
        state.tokenSnapshot?.let { json.put("tokenSnapshot", it) }
        state.tokenRevision?.let { json.put("tokenRevision", it) }
        return json.toString()
    }

    // Both persist paths go through commitNativePushPreferencesWithRollback with the exact set of
    // keys they write, and a false result is logged.
    private fun commitEditor(
        keys: Set<String>,
        edit: (SharedPreferences.Editor) -> Unit
    ): Boolean {
        val success = commitNativePushPreferencesWithRollback(
            preferences = preferences,
            keys = keys,
            commit = commit,
            edit = edit
        )
        if (!success) {
            Log.w(TAG, "native_push_delivery_store_write_failed")
        }
        return success
    }

    // New token records have no claimToken or leaseUntilMs, so claimToken treats the lease as 0
    // and can claim them at once.
    private fun newTokenRecord(token: String, now: Long): JSONObject =
        JSONObject()
            .put("recordId", UUID.randomUUID().toString())
            .put("generation", UUID.randomUUID().toString())
            .put("createdAtMs", now)
            .put("token", token)
}

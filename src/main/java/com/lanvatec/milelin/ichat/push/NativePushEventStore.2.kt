package com.lanvatec.milelin.ichat.push

import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

fun NativePushPayload.toEventCommon(): NativePushEventCommon = NativePushEventCommon(
    uniqueId = analyticsUniqueId,
    rInfo = rInfo.toLegacyEventString(),
    logTraceExt = logTraceExt.toLegacyEventString(),
    actionUrl = actionUrl.orEmpty(),
    pushId = legacyTopRefreshPushId,
    category = topRefresh?.category.orEmpty()
)

/**
 * Top-level null or JSONObject.NULL gives an empty string, but nested nulls render as "null".
 */
fun Any?.toLegacyEventString(): String =
    if (this == null || this == JSONObject.NULL) "" else toDartDynamicString()

// Renders JSON values in the same shape as Dart's toString() for maps and lists.
private fun Any?.toDartDynamicString(): String {
    if (this == null || this == JSONObject.NULL) return "null"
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

fun readNativePushEventState(
    preferences: SharedPreferences,
    now: Long,
    sharedReceipts: JSONObject? = null
): NativePushEventState {
    val events = parseObject(preferences.getString("event_state_v1", null))
    val eventState = events.value.optJSONArray("events") ?: JSONArray()
    val observations = events.value.optJSONObject("observations") ?: JSONObject()
    // Receipts passed in by the caller are never counted as malformed.
    val receipts = sharedReceipts?.let { ParsedJsonObject(it, false) }
        ?: parseObject(preferences.getString("receipt_ledger_v1", null))
    val pruned = events.malformed || receipts.malformed ||
        eventState.removeExpired(now) || observations.removeExpiredEntries(now) ||
        receipts.value.removeExpiredEntries(now)
    if (events.malformed || receipts.malformed) {
        Log.w("NativePushEvents", "native_push_event_store_malformed_json")
    }
    return NativePushEventState(eventState, observations, receipts.value, pruned)
}

fun appendNativePushEvent(
    state: NativePushEventState,
    eventName: String,
    common: NativePushEventCommon,
    extensions: Map<String, String>,
    owner: NativePushEventOwner,
    identity: NativePushAnalyticsIdentity,
    now: Long
) {
    // linkedMapOf keeps insertion order; extensions go in last, so a matching key overrides a
    // common field.
    val stored = linkedMapOf(
        "uniqueId" to common.uniqueId,
        "r_info" to common.rInfo,
        "log_trace_ext" to common.logTraceExt,
        "action_url" to common.actionUrl
    )
    // push_id and category are left out entirely when empty, not stored as "".
    if (common.pushId.isNotEmpty()) stored["push_id"] = common.pushId
    if (common.category.isNotEmpty()) stored["category"] = common.category
    stored.putAll(extensions)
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
    state.events.trimOldest(500)
}

/**
 * Receipts are not written here; reads take them from receipt_ledger_v1 or sharedReceipts.
 */
fun serializeNativePushEventState(state: NativePushEventState): String =
    JSONObject().put("events", state.events).put("observations", state.observations).toString()

// Stable name-based UUID over the joined parts; empty when any part is blank.
internal fun observationKey(vararg parts: String): String {
    if (parts.any { it.isBlank() }) return ""
    // The NUL separator keeps ("ab","c") and ("a","bc") apart; equal parts always give the same
    // key.
    val value = parts.joinToString("\u0000").toByteArray(Charsets.UTF_8)
    return UUID.nameUUIDFromBytes(value).toString()
}

/**
 * Drops the entries with the smallest long values, ties broken by key. Non-numeric values count as
 * Long.MIN_VALUE and go first. Example: 5 entries with maxEntries 3 removes the 2 lowest.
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

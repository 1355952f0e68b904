/*
 * Helpers over the JSON that native push delivery keeps in SharedPreferences. Receipts are keyed
 * by record id, generation and claim token, matched against leased records in a JSONArray, and
 * pruned after a day or when the array grows past a cap. JSONObject maps from fingerprint to
 * timestamp record seen receipts and are pruned by the same one-day rule. Preference writes go
 * through a commit that puts the listed string keys back when the commit reports failure.
 */
@file:JvmName("NativePushDeliveryStoreKt")

package com.lanvatec.milelin.ichat.push

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Identity key for a receipt, which leaves out the idempotency key: record "r1", generation "2"
 * and claim token "t" give "r1|2|t".
 */
internal fun NativePushReceipt.fingerprint(): String {
    return "$recordId|$generation|$claimToken"
}

internal fun JSONObject.hasReceipt(
    receipt: NativePushReceipt,
): Boolean {
    return has(receipt.fingerprint())
}

/**
 * Stores the time under the receipt's fingerprint, so adding the same receipt again only
 * overwrites its timestamp.
 */
internal fun JSONObject.addReceipt(
    receipt: NativePushReceipt,
    now: Long,
) {
    put(receipt.fingerprint(), now)
}

/**
 * Returns the index of the first object entry that matches, or -1 when none does; entries that are
 * not objects are skipped.
 */
internal fun JSONArray.findMatching(
    receipt: NativePushReceipt,
    now: Long,
    checkRecord: Boolean,
): Int {
    return (0 until length()).firstOrNull { index ->
        optJSONObject(index)?.let { record ->
            record.matches(receipt, now, checkRecord)
        } == true
    } ?: -1
}

/**
 * A record matches only when id, generation and claim token are equal and its lease has not run
 * out; a missing lease reads as 0 and fails for any positive now. With checkRecord set, the
 * idempotency key must match too.
 */
internal fun JSONObject.matches(
    receipt: NativePushReceipt,
    now: Long,
    checkRecord: Boolean,
): Boolean {
    return optString(KEY_RECORD_ID) == receipt.recordId &&
            optString(KEY_GENERATION) == receipt.generation &&
            optString(KEY_CLAIM_TOKEN) == receipt.claimToken &&
            optLong(KEY_LEASE_UNTIL, 0L) >= now &&
            (!checkRecord ||
                    optString(KEY_IDEMPOTENCY) == receipt.idempotencyKey)
}

/**
 * Removes records with no positive creation time, a creation time in the future, or an age of at
 * least 86_400_000 ms (24 hours). With now 100_000_000, a record created at 10_000_000 is
 * 90_000_000 old and is removed. The loop runs backwards so a removal does not shift indexes still
 * to be visited.
 */
internal fun JSONArray.removeExpired(now: Long): Boolean {
    var changed = false
    for (index in length() - 1 downTo 0) {
        val record = optJSONObject(index)
        val createdAt = record?.optLong(KEY_CREATED_AT, 0L) ?: 0L
        val expired = createdAt <= 0L ||
                createdAt > now ||
                now - createdAt >= 86_400_000L
        if (expired) {
            remove(index)
            changed = true
        }
    }
    return changed
}

internal fun JSONObject.removeExpiredEntries(now: Long): Boolean {
    // Keys are copied to a list first so entries can be removed inside the loop; a value that is
    // not a number reads as 0 and is dropped.
    val keys = keys()
        .asSequence()
        .toList()
    var changed = false
    for (key in keys) {
        val timestamp = optLong(key, 0L)
        if (
            timestamp <= 0L ||
            timestamp > now ||
            now - timestamp >= 86_400_000L
        ) {
            remove(key)
            changed = true
        }
    }
    return changed
}

/**
 * Each pass removes the entry with the smallest creation time until at most max remain; entries
 * without a creation time count as 0 and go first, and on a tie the lowest index goes.
 */
internal fun JSONArray.trimOldest(max: Int) {
    while (length() > max) {
        var oldestIndex = 0
        var oldestAt = Long.MAX_VALUE
        for (index in 0 until length()) {
            val timestamp = optJSONObject(index)
                ?.optLong(KEY_CREATED_AT, 0L)
                ?: 0L
            if (timestamp < oldestAt) {
                oldestIndex = index
                oldestAt = timestamp
            }
        }
        remove(oldestIndex)
    }
}

/**
 * Applies edit and commits it. On failure a second editor restores each snapshotted key, putting
 * back its old string or removing it if it was absent, and false is returned. Only keys in the
 * given set are restored.
 */
internal fun commitNativePushPreferencesWithRollback(
    preferences: SharedPreferences,
    keys: Set<String>,
    commit: (SharedPreferences.Editor) -> Boolean,
    edit: (SharedPreferences.Editor) -> Unit,
): Boolean {
    val snapshot = keys.map { key ->
        NativePushPreferenceSnapshot(
            key = key,
            existed = preferences.contains(key),
            value = preferences.getString(key, null),
        )
    }
    val editor = preferences.edit()
    edit(editor)
    if (commit(editor)) {
        return true
    }
    // Restore the previous values of the given keys when the commit fails.
    commit(preferences.edit().also { rollback ->
        snapshot.forEach { previous ->
            if (previous.existed) {
                rollback.putString(previous.key, previous.value)
            } else {
                rollback.remove(previous.key)
            }
        }
    })
    return false
}

/**
 * Null or blank input gives an empty object not marked malformed, while text that is not a JSON
 * object gives an empty object marked malformed.
 */
internal fun String?.parseObject(): ParsedJsonObject {
    return try {
        ParsedJsonObject(
            value = if (!isNullOrBlank()) JSONObject(this) else JSONObject(),
            malformed = false,
        )
    } catch (error: JSONException) {
        ParsedJsonObject(
            value = JSONObject(),
            malformed = true,
        )
    }
}

/**
 * Null gives an empty map; each value becomes its string form through optString.
 */
internal fun JSONObject?.toStringMap(): Map<String, String> {
    if (this == null) {
        return emptyMap()
    }
    return keys()
        .asSequence()
        .associateWith { key -> optString(key) }
}

/**
 * Field names used inside the stored JSON; this file reads record id, generation, claim token,
 * lease, idempotency key and creation time.
 */
internal const val KEY_CLAIM_TOKEN = "claimToken"

internal const val KEY_COLD_START = "isColdStartCandidate"

internal const val KEY_CREATED_AT = "createdAtMs"

internal const val KEY_GENERATION = "generation"

internal const val KEY_HANDLED = "handled"

internal const val KEY_IDEMPOTENCY = "idempotencyKey"

internal const val KEY_LEASE_UNTIL = "leaseUntilMs"

internal const val KEY_PUSHES = "pushes"

internal const val KEY_RAW_DATA = "rawData"

internal const val KEY_RECORD_ID = "recordId"

internal const val KEY_TOKEN = "token"

internal const val KEY_TOKEN_RECORD = "tokenRecord"

internal const val KEY_TOKEN_REVISION = "tokenRevision"

internal const val KEY_TOKEN_SNAPSHOT = "tokenSnapshot"

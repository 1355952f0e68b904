/*
 * Remembers which push idempotency keys have been seen by storing a key-to-timestamp map as one
 * JSON object string. Each check trims the key and takes a lock shared by every instance in the
 * process. It finishes a one-time merge of legacy entries, then loads the map and drops bad or
 * expired entries. It records a new key, trims the map to capacity, and writes the map back only
 * when something changed. Persistence failures come back as StorageFailure with the failing stage
 * rather than as exceptions.
 */
package com.lanvatec.milelin.ichat.push

import android.content.Context
import android.util.Log
import androidx.annotation.VisibleForTesting
import org.json.JSONException
import org.json.JSONObject

class NativePushDedupStore @VisibleForTesting internal constructor(
    private val persistence: NativePushDedupPersistence,
    private val clock: NativePushClock = NativePushClock { System.currentTimeMillis() }
) {

    // Production entry point; uses SharedPreferences-backed persistence and the system clock.
    constructor(context: Context) : this(SharedPreferencesNativePushDedupPersistence(context))

    fun checkAndMark(idempotencyKey: String): NativePushDedupResult {
        val normalizedKey = idempotencyKey.trim()
        if (normalizedKey.isEmpty()) {
            return NativePushDedupResult.InvalidKey
        }
        // PROCESS_LOCK lives in the companion, so two store instances cannot interleave their
        // read-modify-write of the shared JSON blob and lose each other's keys.
        synchronized(PROCESS_LOCK) {
            return checkAndMarkLocked(normalizedKey, clock.nowMs())
        }
    }

    // Same path as the public overload, but the caller supplies the time instead of the clock.
    @VisibleForTesting
    internal fun checkAndMark(
        idempotencyKey: String,
        nowMs: Long
    ): NativePushDedupResult {
        val normalizedKey = idempotencyKey.trim()
        if (normalizedKey.isEmpty()) {
            return NativePushDedupResult.InvalidKey
        }
        synchronized(PROCESS_LOCK) {
            return checkAndMarkLocked(normalizedKey, nowMs)
        }
    }

    private fun checkAndMarkLocked(
        normalizedKey: String,
        nowMs: Long
    ): NativePushDedupResult {
        // A failed migration returns before the key is read or recorded, so the caller gets
        // neither New nor Duplicate for it.
        migrateLegacyStoreIfNeeded(nowMs)?.let { return it }
        // requiresRewrite is set when stored JSON was unparseable or held dropped values, forcing
        // a write that replaces it.
        val (entries, requiresRewrite) = readEntries()
        val removedInvalidEntries = cleanInvalidAndExpired(entries, nowMs)
        var entriesChanged = removedInvalidEntries || requiresRewrite
        // Checked after pruning, so an expired key counts as New again. For example, a key marked
        // at 0 is Duplicate at TTL_MS - 1 but New at TTL_MS. An existing key keeps its first
        // timestamp, so age counts from the first sighting.
        val existing = entries.containsKey(normalizedKey)
        if (!existing) {
            entries[normalizedKey] = nowMs
            entriesChanged = true
        }
        val trimmed = trimToCapacity(entries)
        val changed = entriesChanged || trimmed
        // A Duplicate with nothing pruned skips the write. A failed write leaves the key
        // unrecorded even though the map was updated in memory.
        if (changed && !persistence.writeNativeEntries(encodeEntries(entries))) {
            return NativePushDedupResult.StorageFailure(
                NativePushDedupStorageStage.ENTRY_WRITE
            )
        }
        return if (existing) {
            NativePushDedupResult.Duplicate
        } else {
            NativePushDedupResult.New
        }
    }

    // Returns null when migration is already done or has just succeeded. Merged entries are
    // written before the legacy value is deleted, so legacy data survives a failed write. The
    // marker is written last, so any failed step makes the next call redo the merge.
    private fun migrateLegacyStoreIfNeeded(nowMs: Long): NativePushDedupResult.StorageFailure? {
        if (persistence.isMigrationComplete()) return null

        val entries = readEntries().entries
        val legacyEncoded = persistence.readLegacyEntries()
        if (legacyEncoded != null) {
            parseEntries(legacyEncoded, source = "legacy")
                .entries
                .forEach { (key, seenAtMs) ->
                    val existing = entries[key]
                    // The later timestamp wins, so repeating the merge gives the same result. For
                    // example, native 100 and legacy 200 become 200.
                    if (existing == null || seenAtMs > existing) {
                        entries[key] = seenAtMs
                    }
                }
        }
        cleanInvalidAndExpired(entries, nowMs)
        trimToCapacity(entries)
        // Unlike the normal path, this write happens even when nothing changed.
        if (!persistence.writeNativeEntries(encodeEntries(entries))) {
            return NativePushDedupResult.StorageFailure(
                NativePushDedupStorageStage.MIGRATION_NATIVE_WRITE
            )
        }
        if (legacyEncoded != null && !persistence.removeLegacyEntries()) {
            return NativePushDedupResult.StorageFailure(
                NativePushDedupStorageStage.MIGRATION_LEGACY_DELETE
            )
        }
        return if (persistence.markMigrationComplete()) {
            null
        } else {
            NativePushDedupResult.StorageFailure(
                NativePushDedupStorageStage.MIGRATION_MARKER_WRITE
            )
        }
    }

    private fun readEntries(): ParsedEntries {
        val encoded = persistence.readNativeEntries() ?: return ParsedEntries(linkedMapOf())
        return parseEntries(encoded, source = "native")
    }

    private fun parseEntries(
        encoded: String,
        source: String
    ): ParsedEntries {
        return try {
            val json = JSONObject(encoded)
            var hadMalformedValue = false
            val entries = linkedMapOf<String, Long>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = json.opt(key)
                // Integral numbers and numeric strings are accepted. Any other type, such as a
                // Double or a nested object, yields null and is treated as malformed.
                val seenAtMs = when (value) {
                    is Byte -> value.toLong()
                    is Short -> value.toLong()
                    is Int -> value.toLong()
                    is Long -> value
                    is String -> value.toLongOrNull()
                    else -> null
                }

                // A bad entry is skipped and only flags a rewrite; the other entries still load.
                if (key.isBlank() || seenAtMs == null || seenAtMs <= 0L) {
                    hadMalformedValue = true
                    continue
                }
                entries[key] = seenAtMs
            }
            ParsedEntries(entries = entries, requiresRewrite = hadMalformedValue)
        } catch (_: JSONException) {
            Log.w(TAG, "Malformed $source dedup state; resetting")
            ParsedEntries(linkedMapOf(), requiresRewrite = true)
        }
    }

    private fun encodeEntries(entries: Map<String, Long>): String {
        return JSONObject().apply {
            entries.forEach { (key, seenAtMs) ->
                put(key, seenAtMs)
            }
        }.toString()
    }

    private fun cleanInvalidAndExpired(
        entries: MutableMap<String, Long>,
        nowMs: Long
    ): Boolean {
        val before = entries.size
        // Removes non-positive timestamps, future timestamps (e.g. after the clock moved back) and
        // entries whose age is at least TTL_MS. For example, with nowMs 100000000 and seenAtMs
        // 13600000, the age is exactly 86400000, so the entry is dropped.
        entries.entries.removeAll { (_, seenAtMs) ->
            seenAtMs <= 0L || seenAtMs > nowMs || nowMs - seenAtMs >= TTL_MS
        }
        return entries.size != before
    }

    private fun trimToCapacity(entries: MutableMap<String, Long>): Boolean {
        val excess = entries.size - MAX_ENTRIES
        if (excess <= 0) return false
        // Sorts a copy of the entries, oldest timestamp first with ties broken by key, before
        // removing from the map. For example, 502 entries give an excess of 2, and the two oldest
        // are removed.
        entries.entries
            .sortedWith(
                compareBy(
                    MutableMap.MutableEntry<String, Long>::value,
                    MutableMap.MutableEntry<String, Long>::key
                )
            )
            .take(excess)
            .forEach { entries.remove(it.key) }
        return true
    }

    private data class ParsedEntries(
        val entries: MutableMap<String, Long>,
        val requiresRewrite: Boolean = false
    )

    companion object {
        const val PREFERENCES_NAME = "native_push_dedup_store"
        const val LEGACY_PREFERENCES_NAME = "FlutterSharedPreferences"
        const val ENTRIES_KEY = "entries_v1"
        const val MIGRATION_COMPLETE_KEY = "flutter_store_migrated_v1"
        const val LEGACY_ENTRIES_KEY = "flutter.push_dedup_store"
        /** Entries older than 24h are dropped. */
        const val TTL_MS = 24L * 60L * 60L * 1000L
        const val MAX_ENTRIES = 500

        private const val TAG = "NativePushDedup"
        private val PROCESS_LOCK = Any()
    }
}

/*
 * Keeps one NativePushTopRefreshState in memory and mirrors it as a single JSON string in private
 * shared preferences. The state is loaded once at construction. setPolicy, rollDay and
 * recordSuccess each build a copy and hand it to persist, which writes it and only then replaces
 * the in-memory state. A failed load marks the store unhealthy, and nothing here resets that, so
 * every later write is refused and returns false.
 */
package com.lanvatec.milelin.ichat.push

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONObject

/**
 * commit performs the actual write and reports success; it defaults to the editor's synchronous
 * commit and can be swapped for another function.
 */
internal class NativePushTopRefreshStore(
    context: Context,
    private val commit: (SharedPreferences.Editor) -> Boolean = SharedPreferences.Editor::commit
) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    var healthy = true
        private set
    /**
     * Must stay declared after preferences and healthy: load reads preferences and may set healthy
     * to false, which a later initializer would reset to true.
     */
    var state = load()
        private set

    private fun load(): NativePushTopRefreshState {
        return try {
            val raw = preferences.getString(STATE_KEY, null)
                ?: return NativePushTopRefreshState()
            val json = JSONObject(raw)
            // A missing or negative daily_count or last_success_ms throws, which the catch below
            // turns into default state and an unhealthy store.
            val dailyCount = topRefreshInteger(json.opt("daily_count"))
                ?.takeIf { it >= 0L }
                ?: error("invalid daily count")
            val lastSuccessMs = topRefreshInteger(json.opt("last_success_ms"))
                ?.takeIf { it >= 0L }
                ?: error("invalid refresh time")
            val rawPolicy = json.optJSONObject("policy")
            // Carry the flag over from the alternate key when the expected one is absent.
            if (
                rawPolicy != null &&
                !rawPolicy.has("top_refresh_enabled") &&
                rawPolicy.has("toprefresh_enabled")
            ) {
                rawPolicy.put(
                    "top_refresh_enabled",
                    rawPolicy.opt("toprefresh_enabled")
                )
            }
            NativePushTopRefreshState(
                policy = NativePushTopRefreshPolicy.parse(rawPolicy),
                ownerUid = topRefreshInteger(json.opt("owner_uid")) ?: 0L,
                localDay = json.optString("local_day"),
                dailyCount = dailyCount,
                lastSuccessMs = lastSuccessMs
            )
        } catch (error: Exception) {
            healthy = false
            Log.w("NativePushTopRefresh", "state_load_failed ${error.javaClass.simpleName}")
            NativePushTopRefreshState()
        }
    }

    fun setPolicy(policy: NativePushTopRefreshPolicy, ownerUid: Long): Boolean {
        return persist(
            state.copy(policy = policy, ownerUid = ownerUid)
        )
    }

    fun rollDay(day: String): Boolean {
        // The same day is a no-op that reports success; a new day resets the count, so day "A"
        // with count 5 rolled to "B" stores count 0.
        if (state.localDay == day) return true
        return persist(
            state.copy(localDay = day, dailyCount = 0L)
        )
    }

    fun recordSuccess(now: Long): Boolean {
        val next = state.copy(
            dailyCount = if (state.dailyCount != Long.MAX_VALUE) state.dailyCount + 1L else Long.MAX_VALUE,
            lastSuccessMs = now
        )
        // The new count is kept in memory even when it could not be saved.
        return persist(next).also { successful ->
            if (!successful) state = next
        }
    }

    private fun persist(next: NativePushTopRefreshState): Boolean {
        if (!healthy) return false
        val encoded = JSONObject()
            .put("policy", next.policy.toJson())
            .put("owner_uid", next.ownerUid)
            .put("local_day", next.localDay)
            .put("daily_count", next.dailyCount)
            .put("last_success_ms", next.lastSuccessMs)
            .toString()
        // Any exception from the write counts as failure, and state is replaced only after a
        // successful write.
        return runCatching {
            commitNativePushPreferencesWithRollback(preferences, setOf(STATE_KEY), commit) {
                it.putString(STATE_KEY, encoded)
            }
        }.getOrDefault(false)
            .also { succeeded ->
                if (succeeded) state = next
                else Log.w("NativePushTopRefresh", "state_persist_failed")
            }
    }

    companion object {
        const val PREFERENCES_NAME = "native_push_top_refresh"
        private const val STATE_KEY = "state"
    }
}

/*
 * Holds the settings of the native push top-refresh experiment. parse turns a server JSON object
 * into a policy and falls back to a bare-group or default policy whenever a field is malformed.
 * isValid and isEnabled decide whether refreshes run, and allows adds a category filter on top of
 * them. toJson writes the same keys that parse reads. The group is "control", "exp1" or "exp2". A
 * control policy never carries rules and is never enabled.
 */
package com.lanvatec.milelin.ichat.push

import org.json.JSONArray
import org.json.JSONObject

internal data class NativePushTopRefreshPolicy(
    val enabled: Boolean = false,
    val intervalMs: Long = 0,
    val dailyLimit: Int = 0,
    val experimentGroup: String = "",
    val refreshPushTypes: List<String> = emptyList(),
    val sortMode: String = "ctr",
) {
    fun isValid(): Boolean {
        // Control is valid whatever its other fields hold. isEnabled still excludes it separately.
        if (experimentGroup == "control") return true
        if (experimentGroup !in setOf("exp1", "exp2")) return false
        return sortMode == "ctr" &&
            intervalMs > 0 &&
            dailyLimit >= -1 &&
            refreshPushTypes.isNotEmpty() &&
            refreshPushTypes.all { isTopRefreshCategory(it) }
    }

    val isEnabled: Boolean
        get() = experimentGroup != "control" && isValid() && enabled && dailyLimit != 0

    fun allows(category: String): Boolean = isEnabled && category in refreshPushTypes

    fun toJson(): JSONObject = JSONObject()
        .put("group", experimentGroup)
        .put(TOP_REFRESH_ENABLED_KEY, enabled)
        .apply {
            if (experimentGroup != "control") put(
                "rules",
                JSONObject()
                    .put("sort_mode", sortMode)
                    .put("interval_ms", intervalMs)
                    .put("daily_limit", dailyLimit)
                    .put("refresh_pushtype", JSONArray(refreshPushTypes)),
            )
        }

    companion object {
        fun parse(json: JSONObject?): NativePushTopRefreshPolicy {
            if (json == null) return NativePushTopRefreshPolicy()
            // Missing, non-string or unknown groups all give the default policy. Its empty group
            // fails isValid.
            val group = json.opt("group") as? String ?: return NativePushTopRefreshPolicy()
            if (group !in setOf("control", "exp1", "exp2")) {
                return NativePushTopRefreshPolicy()
            }
            if (group == "control") {
                return NativePushTopRefreshPolicy(experimentGroup = group)
            }
            // The raw value is kept untyped here. A non-Boolean such as the string "true" is only
            // rejected in the final check, which leaves just the group.
            val enabled = json.opt(TOP_REFRESH_ENABLED_KEY).takeIf { it != JSONObject.NULL }
                ?: false
            val rules = json.optJSONObject("rules") ?: return NativePushTopRefreshPolicy(
                experimentGroup = group,
            )
            // Only whole-number types are accepted, so an interval sent as 1.5 or "1000" drops the
            // rules.
            val intervalMs = topRefreshInteger(rules.opt("interval_ms")) ?: return NativePushTopRefreshPolicy(
                experimentGroup = group,
            )
            // A missing or null daily limit counts as 0.
            val dailyLimit = topRefreshInteger(rules.opt("daily_limit").takeIf { it != JSONObject.NULL } ?: 0)
                ?: return NativePushTopRefreshPolicy(experimentGroup = group)
            val sortMode = rules.opt("sort_mode") as? String ?: return NativePushTopRefreshPolicy(
                experimentGroup = group,
            )
            val categoriesValue = rules.optJSONArray("refresh_pushtype") ?: return NativePushTopRefreshPolicy(
                experimentGroup = group,
            )
            val categories = mutableListOf<String>()
            for (index in 0 until categoriesValue.length()) {
                categories += categoriesValue.opt(index) as? String ?: return NativePushTopRefreshPolicy(
                    experimentGroup = group,
                )
            }
            // The daily limit is held as a Long so that out-of-range values are caught before
            // toInt. For example, 3000000000 yields the bare group policy instead of wrapping to a
            // negative Int.
            if (enabled !is Boolean ||
                intervalMs <= 0L ||
                dailyLimit < -1L ||
                dailyLimit > Int.MAX_VALUE.toLong() ||
                sortMode != "ctr" ||
                categories.isEmpty() ||
                categories.any { !isTopRefreshCategory(it) }
            ) {
                return NativePushTopRefreshPolicy(experimentGroup = group)
            }
            return NativePushTopRefreshPolicy(
                enabled,
                intervalMs,
                dailyLimit.toInt(),
                group,
                categories,
                sortMode,
            )
        }
    }
}

/*
 * Encodes a top-refresh click marker as a flat string map, and as a JSON string built from that
 * map, and decodes it again with checks. Decoding returns null rather than throwing on any
 * rejected or malformed input.
 */
package com.lanvatec.milelin.ichat.push

import org.json.JSONObject

internal data class NativePushTopRefreshStamp(
    val category: String,
    val lastRefreshTimeMs: Long,
    val refreshCount: Int,
    val experimentGroup: String,
    val pushId: String = ""
) {
    /**
     * Every value is a string, and category and push_id are left out when empty, so parse sees
     * them as absent.
     */
    fun parameters(): Map<String, String> = buildMap {
        put("notification_top_refreshed", "true")
        put("last_refresh_time", lastRefreshTimeMs.toString())
        put("refresh_count", refreshCount.toString())
        put("experiment_group", experimentGroup)
        if (category.isNotEmpty()) put("category", category)
        if (pushId.isNotEmpty()) put("push_id", pushId)
    }

    fun toJson(): String {
        return JSONObject(parameters()).toString()
    }

    companion object {
        const val EXTRA = "native_push_top_refresh_click"

        /**
         * Needs at least one of category or push_id, plus last_refresh_time and refresh_count
         * whose text parses as a positive number; for example, a refresh_count of "0" or "abc"
         * gives null, while a missing experiment_group just becomes empty.
         */
        fun parse(encoded: String?): NativePushTopRefreshStamp? {
            return runCatching {
                if (encoded == null) return@runCatching null
                val json = JSONObject(encoded)
                val category = json.opt("category") as? String ?: ""
                val pushId = (json.opt("push_id") as? String)?.trim() ?: ""
                if (category.isNotEmpty() && !isTopRefreshCategory(category)) {
                    return@runCatching null
                }
                if (category.isEmpty() && pushId.isEmpty()) return@runCatching null
                val lastRefreshTimeMs = json.optString("last_refresh_time").toLongOrNull()
                    ?.takeIf { it > 0L } ?: return@runCatching null
                val refreshCount = json.optString("refresh_count").toIntOrNull()
                    ?.takeIf { it > 0 } ?: return@runCatching null
                NativePushTopRefreshStamp(
                    category = category,
                    pushId = pushId,
                    lastRefreshTimeMs = lastRefreshTimeMs,
                    refreshCount = refreshCount,
                    experimentGroup = json.optString("experiment_group")
                )
            }.getOrNull()
        }
    }
}

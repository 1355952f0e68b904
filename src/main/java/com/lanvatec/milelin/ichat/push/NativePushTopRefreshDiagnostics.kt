/*
 * Writes one-line Info logs about a push payload's top-refresh fields. payload gathers the raw
 * JSON values next to the values from the parsed content, and log flattens any set of key=value
 * pairs into a single line under one tag.
 */
package com.lanvatec.milelin.ichat.push

import android.util.Log
import org.json.JSONObject

internal object NativePushTopRefreshDiagnostics {
    private const val TAG = "NativePushTopRefresh"

    fun payload(
        message: JSONObject,
        deliveryKey: String,
        notificationId: Int,
        content: NativePushTopRefreshContent?,
    ) {
        log(
            "payload",
            "delivery_hash" to NativePushPayload.stableNotificationId(deliveryKey),
            "notification_id" to notificationId,
            "category" to scalar(message, "category"),
            "raw_ctr" to scalar(message, "ctr"),
            "raw_ctr_available" to scalar(message, "ctr_available"),
            "raw_ctr_stat_date" to scalar(message, "ctr_stat_date"),
            "content_valid" to (content != null),
            "effective_ctr" to content?.ctr?.toDouble(),
            "effective_ctr_available" to content?.ctrAvailable,
            "effective_ctr_stat_date" to content?.ctrStatDate,
        )
    }

    /**
     * Each value is cut to 160 characters, and a null or empty value becomes "none". Whitespace
     * and control characters become underscores, so every field stays one space-separated token.
     */
    fun log(stage: String, vararg fields: Pair<String, Any?>) {
        val line = buildString {
            append("stage=").append(stage)
            fields.forEach { (key, value) ->
                append(' ').append(key).append('=')
                (value?.toString()?.take(160).orEmpty().ifEmpty { "none" })
                    .forEach { char ->
                        append(if (char.isWhitespace() || char.isISOControl()) '_' else char)
                    }
            }
        }
        Log.i(TAG, line)
    }

    /**
     * Reports only the shape of a field, never free text. A category string is echoed only when it
     * is six digits; any other string becomes "invalid_string".
     */
    private fun scalar(message: JSONObject, key: String): String {
        if (!message.has(key)) return "missing"
        val value = message.opt(key)
        return when {
            value == null || value == JSONObject.NULL -> "null"
            value is Number || value is Boolean -> value.toString()
            value is String && key == "category" && isTopRefreshCategory(value) -> value
            value is String -> "invalid_string"
            else -> "invalid_type"
        }
    }
}

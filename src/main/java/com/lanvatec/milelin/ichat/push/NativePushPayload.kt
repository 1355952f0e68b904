/*
 * Turns a push's string data map into either an accepted NativePushPayload or a drop with a
 * reason. parse and parseLegacyNotificationClick both go through parseInternal, which checks the
 * schema, the message JSON, the display text, the expiry and a dedup key in that order and stops
 * at the first failure. Fields inside the message JSON are then read with the optional* helpers.
 * These return null for absent or JSON-null keys and add INVALID_OPTIONAL_FIELD to a shared
 * diagnostics set when a value has the wrong type, so a bad optional field never drops the push.
 */
package com.lanvatec.milelin.ichat.push

import org.json.JSONObject
import org.json.JSONArray
import org.json.JSONException

/**
 * Only a real JSON string passes; a number such as 5 is not converted but flagged and returned as
 * null.
 */
internal fun JSONObject.optionalString(
    key: String,
    diagnostics: MutableSet<NativePushDiagnostic>,
): String? {
    if (!has(key) || isNull(key)) return null
    return (opt(key) as? String) ?: run {
        diagnostics += NativePushDiagnostic.INVALID_OPTIONAL_FIELD
        null
    }
}

/**
 * Integral JSON numbers are widened to Long and kept only if they fit an Int. Example: 42 gives
 * 42, while 3000000000, 4.5 or the string "42" each give null plus a diagnostic.
 */
internal fun JSONObject.optionalInt(
    key: String,
    diagnostics: MutableSet<NativePushDiagnostic>,
): Int? {
    if (!has(key) || isNull(key)) return null
    val integer = when (val value = opt(key)) {
        is Byte -> value.toLong()
        is Short -> value.toLong()
        is Int -> value.toLong()
        is Long -> value
        else -> null
    }
    return integer
        ?.takeIf { it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() }
        ?.toInt()
        ?: run {
            diagnostics += NativePushDiagnostic.INVALID_OPTIONAL_FIELD
            null
        }
}

/**
 * Accepts only a JSON boolean, so the string "true" is flagged.
 */
internal fun JSONObject.optionalBoolean(
    key: String,
    diagnostics: MutableSet<NativePushDiagnostic>,
): Boolean? {
    if (!has(key) || isNull(key)) return null
    return (opt(key) as? Boolean) ?: run {
        diagnostics += NativePushDiagnostic.INVALID_OPTIONAL_FIELD
        null
    }
}

/**
 * Accepts a trimmed non-blank string, or an integral number as its decimal text: 42 becomes "42"
 * and "  abc " becomes "abc". A blank string or a decimal number is flagged and gives null.
 */
internal fun JSONObject.optionalIdentifier(
    key: String,
    diagnostics: MutableSet<NativePushDiagnostic>,
): String? {
    if (!has(key) || isNull(key)) return null
    val value = when (val raw = opt(key)) {
        is String -> raw.trim().takeIf(String::isNotEmpty)
        is Byte,
        is Short,
        is Int,
        is Long -> raw.toString()
        else -> null
    }
    if (value == null) {
        diagnostics += NativePushDiagnostic.INVALID_OPTIONAL_FIELD
    }
    return value
}

/**
 * An array or a string in place of the nested object is flagged.
 */
internal fun JSONObject.optionalObject(
    key: String,
    diagnostics: MutableSet<NativePushDiagnostic>,
): JSONObject? {
    if (!has(key) || isNull(key)) return null
    return (opt(key) as? JSONObject) ?: run {
        diagnostics += NativePushDiagnostic.INVALID_OPTIONAL_FIELD
        null
    }
}

/**
 * Returns any present value as is, with no type check and no diagnostic.
 */
internal fun JSONObject.optionalDynamic(key: String): Any? =
    when {
        !has(key) || isNull(key) -> null
        else -> opt(key)
    }

internal data class NativePushPayload(
    val schemaVersion: Int,
    val title: String,
    val body: String,
    val sound: NativePushSound,
    val count: Int,
    val sentTimeMs: Long?,
    val ttlSeconds: Long?,
    val idempotencyKey: String,
    val analyticsUniqueId: String,
    val notificationId: Int?,
    val actionUrl: String?,
    val conversationId: String?,
    val imExt: Any?,
    val rInfo: Any?,
    val logTraceExt: Any?,
    val bigImageUrl: String?,
    val avatarImageUrl: String?,
    val type: String?,
    val videoCall: JSONObject?,
    val inAppNotification: Boolean?,
    val uiType: Int,
    val pushShowLimit: Int,
    val messageJson: String,
    val rawData: Map<String, String>,
    val diagnostics: Set<NativePushDiagnostic>,
    val topRefresh: NativePushTopRefreshContent? = null,
    val legacyTopRefreshPushId: String = ""
) {
    /**
     * An explicit notification_id wins; otherwise the id is derived from the dedup key, so
     * deliveries with the same key map to the same notification.
     */
    val resolvedNotificationId: Int = notificationId ?: stableNotificationId(idempotencyKey)

    companion object {
        private const val SUPPORTED_SCHEMA = "1"

        // Strict entry point: the schema version must be present, the display text must be
        // non-empty, and nowMs decides expiry.
        fun parse(
            data: Map<String, String>,
            messageId: String?,
            nowMs: Long = System.currentTimeMillis()
        ): NativePushDecision {
            return parseInternal(
                data = data,
                messageId = messageId,
                nowMs = nowMs,
                allowMissingSchema = false,
                requireDisplayText = true
            )
        }

        // Looser entry point: a missing schema counts as supported, and an empty title or body is
        // allowed. With nowMs 0 a well-formed expiry can never be reached, because sent_time and
        // ttl are both positive, so this path drops for expiry only when the expiry is malformed.
        internal fun parseLegacyNotificationClick(
            data: Map<String, String>,
            nowMs: Long = 0L
        ): NativePushDecision {
            return parseInternal(
                data = data,
                messageId = null,
                nowMs = nowMs,
                allowMissingSchema = true,
                requireDisplayText = false
            )
        }

        // 32-bit FNV-1a over the UTF-8 bytes: each byte, masked to 0..255, is XORed in, and the
        // hash is then multiplied, with Int overflow wrapping. The final mask clears the sign bit,
        // so the id is always in 0..Int.MAX_VALUE.
        internal fun stableNotificationId(idempotencyKey: String): Int {
            var hash = FNV_OFFSET_BASIS
            for (byte in idempotencyKey.toByteArray(Charsets.UTF_8)) {
                hash = hash xor byte.toInt().and(0xFF)
                hash *= FNV_PRIME
            }
            return hash and Int.MAX_VALUE
        }

        // Malformed JSON, or JSON whose top level is not an object, gives null instead of
        // throwing; the caller turns that into INVALID_MESSAGE.
        private fun parseObject(value: String): JSONObject? {
            return try {
                JSONObject(value)
            } catch (_: JSONException) {
                null
            }
        }

        // Both keys absent means no expiry. Exactly one key present, a non-numeric or non-positive
        // value, or overflow gives Invalid. Example: sent_time 1000 and ttl 60 expire at 61000 ms,
        // so nowMs 61000 is already Expired and 60999 is Valid.
        private fun parseExpiry(data: Map<String, String>, nowMs: Long): Expiry {
            val hasSentTime = data.containsKey("sent_time")
            val hasTtl = data.containsKey("ttl")
            if (!hasSentTime && !hasTtl) return Expiry.Valid(null, null)
            if (!hasSentTime || !hasTtl) return Expiry.Invalid

            val sentTimeMs = data["sent_time"]?.trim()?.toLongOrNull()?.takeIf { it > 0 }
                ?: return Expiry.Invalid
            val ttlSeconds = data["ttl"]?.trim()?.toLongOrNull()?.takeIf { it > 0 }
                ?: return Expiry.Invalid
            val expiresAtMs = try {
                Math.addExact(sentTimeMs, Math.multiplyExact(ttlSeconds, 1_000L))
            } catch (_: ArithmeticException) {
                return Expiry.Invalid
            }
            return if (nowMs >= expiresAtMs) Expiry.Expired else Expiry.Valid(sentTimeMs, ttlSeconds)
        }

        // A key missing from the top-level map is no conflict; a key the message lacks or holds as
        // null is. Otherwise the string forms are compared: top-level "1" and message number 1
        // agree, while "01" does not.
        private fun hasConflictingTopLevelValue(
            data: Map<String, String>,
            message: JSONObject,
            key: String
        ): Boolean {
            val topLevel = data[key] ?: return false
            if (!message.has(key) || message.isNull(key)) return true
            return topLevel != jsonValueToString(message.opt(key))
        }

        // JSON null becomes empty text, and objects and arrays use their compact JSON form.
        private fun jsonValueToString(value: Any?): String {
            return when (value) {
                null, JSONObject.NULL -> ""
                is JSONObject, is JSONArray -> value.toString()
                else -> value.toString()
            }
        }

        private fun parseInternal(
            data: Map<String, String>,
            messageId: String?,
            nowMs: Long,
            allowMissingSchema: Boolean,
            requireDisplayText: Boolean
        ): NativePushDecision {
            // The version is trimmed, so " 1 " is accepted. A missing value passes only when
            // allowMissingSchema substitutes the supported one.
            val schemaVersion = data["push_schema_version"]?.trim()
            if ((schemaVersion ?: if (allowMissingSchema) SUPPORTED_SCHEMA else null) != SUPPORTED_SCHEMA) {
                return NativePushDecision.Dropped(NativePushDropReason.UNSUPPORTED_SCHEMA, schemaVersion)
            }

            val messageJson = data["message"]
                ?: return NativePushDecision.Dropped(NativePushDropReason.INVALID_MESSAGE, schemaVersion)
            val message = parseObject(messageJson)
                ?: return NativePushDecision.Dropped(NativePushDropReason.INVALID_MESSAGE, schemaVersion)
            val title = data["title"]?.trim().orEmpty()
            val body = data["body"]?.trim().orEmpty()
            // Title and body are trimmed first, so whitespace-only text counts as missing.
            if (requireDisplayText && (title.isEmpty() || body.isEmpty())) {
                return NativePushDecision.Dropped(NativePushDropReason.MISSING_DISPLAY_TEXT, schemaVersion)
            }

            val expiry = parseExpiry(data, nowMs)
            if (expiry == Expiry.Invalid) {
                return NativePushDecision.Dropped(NativePushDropReason.INVALID_EXPIRY, schemaVersion)
            }
            if (expiry == Expiry.Expired) {
                return NativePushDecision.Dropped(NativePushDropReason.EXPIRED, schemaVersion)
            }

            val diagnostics = linkedSetOf<NativePushDiagnostic>()
            // A unique_id that is present but blank after trimming is flagged and ignored. The
            // dedup key then falls back to the trimmed messageId, and the push is dropped only
            // when neither is usable.
            val rawUniqueId = message.optionalString("unique_id", diagnostics)
            val uniqueId = rawUniqueId?.trim()?.takeIf { it.isNotEmpty() }
            if (rawUniqueId != null && uniqueId == null) {
                diagnostics += NativePushDiagnostic.INVALID_OPTIONAL_FIELD
            }
            val idempotencyKey = uniqueId
                ?: messageId?.trim()?.takeIf { it.isNotEmpty() }
                ?: return NativePushDecision.Dropped(NativePushDropReason.MISSING_DEDUP_KEY, schemaVersion)

            // Top-level copies that disagree with the message are only flagged; the values from
            // the message JSON are the ones used.
            if (BUSINESS_KEYS.any { hasConflictingTopLevelValue(data, message, it) }) {
                diagnostics += NativePushDiagnostic.FIELD_CONFLICT
            }

            val notificationId = message.optionalInt("notification_id", diagnostics)
            val actionUrl = message.optionalString("action_url", diagnostics)
            val imExt = message.optionalDynamic("im_ext")
            // conversation_id is read only when im_ext is a JSON object; any other im_ext leaves
            // it null without a diagnostic.
            val conversationId = (imExt as? JSONObject)
                ?.let { it.optionalIdentifier("conversation_id", diagnostics) }
            val bigImageUrl = message.optionalString("big_img_url", diagnostics)
            val mediaUrl = message.optionalString("media_url", diagnostics)
            val avatarImageUrl = message.optionalString("avatar_url", diagnostics)
            val type = message.optionalString("type", diagnostics)
            val videoCall = message.optionalObject("video_call", diagnostics)
            val inAppNotification = message.optionalBoolean("in_app_notification", diagnostics)
            val uiType = message.optionalInt("ui_type", diagnostics) ?: 0
            // The avatar URL wins; the big image and then the media URL are fallbacks only when
            // uiType is 0. Example: uiType 1 with only big_img_url set gives no image. This
            // resolved value is what the payload stores as avatarImageUrl.
            val imageUrl = avatarImageUrl?.trim()?.takeIf { it.isNotEmpty() }
                ?: bigImageUrl?.trim()?.takeIf { uiType == 0 && it.isNotEmpty() }
                ?: mediaUrl?.trim()?.takeIf { uiType == 0 && it.isNotEmpty() }
            // -1 when the field is absent or invalid.
            val pushShowLimit = message.optionalInt("push_show_limit", diagnostics) ?: -1
            // Top-refresh content, when the message has it, is stamped with this push's type
            // (empty if none) and uiType.
            val topRefreshContent = NativePushTopRefreshContent.parse(message)
                ?.copy(pushType = type.orEmpty(), uiType = uiType)
            // Top-refresh diagnostics are recorded only on the strict parse path.
            if (requireDisplayText) {
                NativePushTopRefreshDiagnostics.payload(
                    message = message,
                    deliveryKey = idempotencyKey,
                    notificationId = notificationId ?: stableNotificationId(idempotencyKey),
                    content = topRefreshContent
                )
            }
            // The cast cannot fail, because Invalid and Expired have both returned earlier.
            val valid = expiry as Expiry.Valid
            // count must be a positive integer; "0", "-3" or text become 1. analyticsUniqueId
            // keeps the untrimmed unique_id, or the text "null" when it is absent.
            // legacyTopRefreshPushId takes push_id only when it is a string, trimmed, and
            // otherwise is empty.
            return NativePushDecision.Accepted(
                NativePushPayload(
                    schemaVersion = 1,
                    title = title,
                    body = body,
                    sound = NativePushSound.fromWireValue(data["sound"]),
                    count = data["count"]?.trim()?.toIntOrNull()?.takeIf { it > 0 } ?: 1,
                    sentTimeMs = valid.sentTimeMs,
                    ttlSeconds = valid.ttlSeconds,
                    idempotencyKey = idempotencyKey,
                    analyticsUniqueId = rawUniqueId ?: "null",
                    notificationId = notificationId,
                    actionUrl = actionUrl,
                    conversationId = conversationId,
                    imExt = imExt,
                    rInfo = message.optionalDynamic("r_info"),
                    logTraceExt = message.optionalDynamic("log_trace_ext"),
                    bigImageUrl = bigImageUrl,
                    avatarImageUrl = imageUrl,
                    type = type,
                    videoCall = videoCall,
                    inAppNotification = inAppNotification,
                    uiType = uiType,
                    pushShowLimit = pushShowLimit,
                    messageJson = messageJson,
                    rawData = data.toMap(),
                    diagnostics = diagnostics.toSet(),
                    topRefresh = topRefreshContent,
                    legacyTopRefreshPushId = message
                        .optJSONObject("top_refresh")
                        ?.opt("push_id")
                        ?.let { it as? String }
                        ?.trim()
                        .orEmpty()
                )
            )
        }

        private const val FNV_OFFSET_BASIS = 0x811C9DC5.toInt()

        private const val FNV_PRIME = 0x01000193

        // Keys checked for a conflicting top-level copy; the set includes keys this parser does
        // not otherwise read.
        private val BUSINESS_KEYS = setOf(
            "unique_id", "notification_id", "action_url", "im_ext", "r_info", "log_trace_ext",
            "big_img_url", "media_url", "avatar_url", "type", "video_call",
            "in_app_notification", "ui_type", "push_show_limit", "top_refresh",
            "category", "ctr", "ctr_available", "ctr_stat_date"
        )
    }

    /**
     * Outcome of parseExpiry; Valid carries the parsed values, or two nulls when no expiry was
     * sent.
     */
    private sealed interface Expiry {
        data class Valid(val sentTimeMs: Long?, val ttlSeconds: Long?) : Expiry
        data object Expired : Expiry
        data object Invalid : Expiry
    }
}

/*
 * Reasons a native push is dropped, each paired with a snake_case code string, from schema to
 * deduplication checks.
 */
package com.lanvatec.milelin.ichat.push

internal enum class NativePushDropReason(
    val code: String,
) {
    UNSUPPORTED_SCHEMA(code = "unsupported_schema"),
    INVALID_MESSAGE(code = "invalid_message"),
    MISSING_DISPLAY_TEXT(code = "missing_display_text"),
    INVALID_EXPIRY(code = "invalid_expiry"),
    EXPIRED(code = "expired"),
    MISSING_DEDUP_KEY(code = "missing_dedup_key"),
}

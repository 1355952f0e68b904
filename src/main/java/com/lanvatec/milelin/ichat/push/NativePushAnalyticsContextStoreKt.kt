@file:JvmName("NativePushAnalyticsContextStoreKt")

package com.lanvatec.milelin.ichat.push

import android.content.SharedPreferences

/**
 * Null becomes "null" and yields 0. A Double is truncated, so 1.9 gives 1. The string "1.5" gives
 * 0.
 */
internal fun Any?.asLong(): Long {
    return when (this) {
        is Number -> toLong()
        else -> toString().toLongOrNull() ?: 0L
    }
}

/**
 * Only the exact strings "true" and "false" parse; "TRUE", "1" and null all give false.
 */
internal fun Any?.asBoolean(): Boolean {
    return when (this) {
        is Boolean -> this
        else -> toString().toBooleanStrictOrNull() ?: false
    }
}

// Falls back to parsing a stored string when the value isn't kept as a long.
internal fun SharedPreferences.longValue(key: String): Long {
    // Any failure in either read yields 0.
    return runCatching { getLong(key, 0L) }
        .getOrElse { runCatching { getString(key, null)?.toLongOrNull() ?: 0L }.getOrDefault(0L) }
}

// Falls back to parsing a stored string when the value isn't kept as a boolean.
internal fun SharedPreferences.booleanValue(key: String): Boolean {
    return runCatching { getBoolean(key, false) }
        .getOrElse { runCatching { getString(key, null)?.toBooleanStrictOrNull() ?: false }.getOrDefault(false) }
}

package com.lanvatec.milelin.ichat.push

import org.json.JSONObject

/**
 * A missing key or JSON null gives null silently. A present value of another type gives null and
 * records INVALID_OPTIONAL_FIELD.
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

internal fun JSONObject.optionalInt(
    key: String,
    diagnostics: MutableSet<NativePushDiagnostic>,
): Int? {
    if (!has(key) || isNull(key)) return null
    // Only integral types count, so 1.5 is rejected. A Long outside Int range, such as 3000000000,
    // is also reported as invalid.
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
 * Strings are trimmed, and a blank string is invalid. Integral numbers become decimal text, so 42
 * becomes "42".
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
 * Returns the raw value with no type check and no diagnostic.
 */
internal fun JSONObject.optionalDynamic(key: String): Any? =
    when {
        !has(key) || isNull(key) -> null
        else -> opt(key)
    }

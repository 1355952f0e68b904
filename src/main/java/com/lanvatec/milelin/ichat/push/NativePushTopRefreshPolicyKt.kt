/*
 * Shared helpers: the enabled-flag key, a whole-number reader and the six-digit category check.
 */
@file:JvmName("NativePushTopRefreshPolicyKt")

package com.lanvatec.milelin.ichat.push

import kotlin.text.Regex

internal const val TOP_REFRESH_ENABLED_KEY = "top_refresh_enabled"

private val TOP_REFRESH_CATEGORY_PATTERN = Regex("[0-9]{6}")

/**
 * Returns null for Double, String or any other value, so 5.0 counts as malformed rather than being
 * converted.
 */
internal fun topRefreshInteger(value: Any?): Long? {
    return when (value) {
        is Byte -> value.toLong()
        is Short -> value.toLong()
        is Int -> value.toLong()
        is Long -> value
        else -> null
    }
}

internal fun isTopRefreshCategory(value: String): Boolean = TOP_REFRESH_CATEGORY_PATTERN.matches(value)

@file:JvmName("RendererRemotePolicyKt")

package com.lanvatec.milelin.ichat

// The prefix only matches when it is not directly followed by another digit.
internal fun String.matchesGpuPrefix(prefix: String): Boolean {
    val value = compactGpuIdentifier(this)
    val normalizedPrefix = compactGpuIdentifier(prefix)
    if (!value.startsWith(normalizedPrefix)) return false
    // With compacted forms, prefix "g7" matches "g7" and "g7x" but not "g71".
    return value.length == normalizedPrefix.length || !value[normalizedPrefix.length].isDigit()
}

/**
 * Non-string entries throw instead of being converted to text.
 */
fun requireRendererSelectorString(value: Any): String = (value as? String) ?: throw IllegalArgumentException("renderer selector must be a string")

/*
 * Normalizes device and GPU strings for rule matching, and accepts a cached GPU name only when its
 * fingerprint equals the current one and it is not blank.
 */
@file:JvmName("AndroidRendererPolicyKt")

package com.lanvatec.milelin.ichat

import java.util.Locale

fun normalizedIdentifier(value: String?): String =
    value.orEmpty().trim().uppercase(Locale.US)

fun compactGpuIdentifier(value: String?): String =
    value.orEmpty()
        .replace(Regex("\\(TM\\)", RegexOption.IGNORE_CASE), "")
        .filter { it.isLetterOrDigit() }
        .uppercase(Locale.US)

fun trustedCachedGpu(
    gpu: String?,
    cachedFingerprint: String?,
    currentFingerprint: String
): String? = gpu?.takeIf {
    cachedFingerprint == currentFingerprint && it.isNotBlank()
}

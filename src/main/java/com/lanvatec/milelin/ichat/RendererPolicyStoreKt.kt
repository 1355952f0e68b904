/*
 * Holds the decision rules behind RendererPolicyStore's server-policy and GPU-cache handling, plus
 * the user-unlock check that gates credential-protected storage.
 */
@file:JvmName("RendererPolicyStoreKt")

package com.lanvatec.milelin.ichat

import android.content.Context
import android.os.UserManager

private const val policySourceKey = "policy_source"

private const val policyJsonKey = "policy_json"

private const val policyVersionKey = "policy_version"

private const val policyUpdateTimeKey = "policy_update_time"

private const val userConfigPolicySource = "user_config"

/**
 * Excludes policy_version, so a plain withdrawal leaves the version floor in place.
 */
val serverPolicyWithdrawKeys = listOf(policyJsonKey, policyUpdateTimeKey)

fun resolveServerPolicyUpdate(
    raw: String?,
    nowMillis: Long,
    storedVersion: Int?
): ServerPolicyUpdate {
    // Checks run in order: blank input withdraws, unparseable input or a version below the stored
    // one is ignored, and a disabled policy withdraws only after passing the version check.
    val trimmed = raw?.trim().orEmpty()
    if (trimmed.isEmpty()) return ServerPolicyUpdate.Withdraw
    val policy = RendererRemotePolicy.parse(trimmed, nowMillis) ?: return ServerPolicyUpdate.Keep
    if (!acceptsRemotePolicyVersion(policy.version, storedVersion)) return ServerPolicyUpdate.Keep
    if (!policy.remoteEnabled) return ServerPolicyUpdate.Withdraw
    return ServerPolicyUpdate.Store(raw = trimmed, version = policy.version)
}

fun isCurrentUserConfigRendererPolicy(source: String?): Boolean =
    source == userConfigPolicySource

/**
 * Equal versions are accepted, so a stored 5 accepts 5 or 6 and rejects 4.
 */
fun acceptsRemotePolicyVersion(incomingVersion: Int, storedVersion: Int?): Boolean =
    storedVersion == null || incomingVersion >= storedVersion

fun invalidateGpuPluginCacheOnFingerprintChange(
    cachedFingerprint: String?,
    currentFingerprint: String,
    lastInvalidatedFingerprint: String? = null,
    invalidate: () -> Unit
): Boolean {
    // Skips when the fingerprint is unchanged or has already triggered a reset.
    if (cachedFingerprint == currentFingerprint ||
        lastInvalidatedFingerprint == currentFingerprint
    ) {
        return false
    }
    invalidate()
    return true
}

fun isRendererUserUnlocked(context: Context): Boolean =
    context.getSystemService(UserManager::class.java)?.isUserUnlocked == true

/**
 * Returns null while locked, which callers cannot tell apart from access itself returning null.
 */
fun <T> whenUserUnlocked(unlocked: Boolean, access: () -> T): T? =
    if (unlocked) access() else null

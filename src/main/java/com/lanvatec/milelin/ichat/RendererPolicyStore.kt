/*
 * Persists renderer policy state in device-protected shared preferences, so it can be read before
 * the user unlocks the device. Construction first withdraws any stored server policy whose source
 * is not user_config, then copies a cached GPU name from the credential-protected store once the
 * user is unlocked. The GPU cache is keyed by a fingerprint, and a mismatch also clears the GPU
 * entry in the plugin's preferences, at most once per fingerprint. Server policy updates go
 * through resolveServerPolicyUpdate and keep a version floor that withdrawal preserves.
 */
package com.lanvatec.milelin.ichat

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

class RendererPolicyStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Read once at construction, so a store built while the device is locked never touches
     * credential-protected preferences, even after a later unlock.
     */
    private val userUnlocked = isRendererUserUnlocked(appContext)
    /**
     * Declared after appContext and userUnlocked because the also-blocks use both, and property
     * initializers run top to bottom.
     */
    private val prefs = appContext.createDeviceProtectedStorageContext()
        .getSharedPreferences("flutter_renderer_policy", Context.MODE_PRIVATE)
        .also(::invalidateLegacyFirebasePolicy)
        .also { migrateLegacyGpuCache(it) }

    private fun migrateLegacyGpuCache(target: SharedPreferences) {
        // The credential-protected legacy store is only readable once the user has unlocked the device.
        whenUserUnlocked(userUnlocked) {
            // The flag is written only after an unlocked pass, so a construction while locked
            // retries the migration next time; it is set even when nothing was copied.
            if (target.getBoolean("credential_cache_migrated", false)) return@whenUserUnlocked
            val legacy = appContext.getSharedPreferences("flutter_renderer_policy", Context.MODE_PRIVATE)
            val editor = target.edit()
            // An existing device-protected fingerprint wins, and legacy values are copied only as
            // a complete gpu and fingerprint pair.
            if (!target.contains("gpu_fingerprint")) {
                val gpu = legacy.getString("gpu", null)
                val fingerprint = legacy.getString("gpu_fingerprint", null)
                if (gpu != null && fingerprint != null) {
                    editor.putString("gpu", gpu).putString("gpu_fingerprint", fingerprint)
                }
            }
            editor.putBoolean("credential_cache_migrated", true).apply()
        }
    }

    private fun invalidateLegacyFirebasePolicy(target: SharedPreferences) {
        if (isCurrentUserConfigRendererPolicy(target.getString("policy_source", null))) return
        withdrawServerPolicy(target, resetVersionFloor = true)
    }

    fun cachedGpu(fingerprint: String): String? {
        val cachedFingerprint = prefs.getString("gpu_fingerprint", null)
        // Example: cached fingerprint A, current B and a null reset marker clear flutter.gpu and
        // set the marker to B, so a second call with B skips the clear.
        if (cachedFingerprint != fingerprint) {
            whenUserUnlocked(userUnlocked) {
                val pluginPrefs = appContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                invalidateGpuPluginCacheOnFingerprintChange(
                    cachedFingerprint,
                    fingerprint,
                    pluginPrefs.getString("flutter.renderer_gpu_cache_reset_fingerprint", null)
                ) {
                    pluginPrefs.edit()
                        .remove("flutter.gpu")
                        .putString("flutter.renderer_gpu_cache_reset_fingerprint", fingerprint)
                        .apply()
                }
            }
        }
        return trustedCachedGpu(
            prefs.getString("gpu", null),
            cachedFingerprint,
            fingerprint
        )
    }

    fun cacheGpu(gpu: String?, fingerprint: String): Boolean {
        val value = gpu?.trim().orEmpty()
        // Blank values, values over 128 characters and "unknown" in any case are rejected with
        // false; accepted values are stored trimmed.
        if (value.isEmpty() || value.length > 128 || value.equals("unknown", ignoreCase = true)) return false
        prefs.edit().putString("gpu", value).putString("gpu_fingerprint", fingerprint).apply()
        return true
    }

    fun cachedServerPolicy(nowMillis: Long): RendererRemotePolicy? {
        val source = if (prefs.getString("policy_source", null) == "user_config") prefs else null
        val raw = source?.getString("policy_json", null) ?: return null
        return RendererRemotePolicy.parse(raw, nowMillis)
    }

    fun replaceServerPolicy(raw: String?, nowMillis: Long): Boolean {
        // Null when no version is stored, which lets any incoming version through.
        val current = if (prefs.contains("policy_version")) {
            prefs.getInt("policy_version", -1)
        } else {
            null
        }
        return when (val update = resolveServerPolicyUpdate(raw, nowMillis, current)) {
            is ServerPolicyUpdate.Store -> {
                prefs.edit()
                    .putString("policy_json", update.raw)
                    .putInt("policy_version", update.version)
                    .putLong("policy_update_time", nowMillis)
                    .putString("policy_source", "user_config")
                    .apply()
                true
            }

            // Withdrawal keeps policy_version, so an older policy is still refused afterwards; it
            // returns false like Keep.
            ServerPolicyUpdate.Withdraw -> {
                withdrawServerPolicy(prefs)
                false
            }

            ServerPolicyUpdate.Keep -> false
        }
    }

    private fun withdrawServerPolicy(target: SharedPreferences, resetVersionFloor: Boolean = false) {
        val editor = target.edit()
        serverPolicyWithdrawKeys.forEach { editor.remove(it) }
        if (resetVersionFloor) editor.remove("policy_version")
        editor.putString("policy_source", "user_config").apply()
    }

    fun saveDecision(decision: RendererDecision) {
        prefs.edit()
            .putString("last_renderer", decision.renderer.name.lowercase(Locale.ROOT))
            .putString("last_rule_id", decision.ruleId)
            .putString("last_decision_source", decision.source.name.lowercase(Locale.ROOT))
            .apply()
    }
}

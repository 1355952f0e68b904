/*
 * Decides whether the Flutter engine should use Skia or Impeller on this device. resolve checks a
 * fixed order of rules and returns at the first hit: the emergency build flag, then the developer
 * override, then an unexpired and enabled server policy, then the vivo PD2156 check, then the GPU
 * name lists, then the API level, and finally Impeller as the default. loadDeveloperMode supplies
 * the developerMode argument from stored preferences. resolveRenderer is a smaller path that
 * applies only the override and the vivo check. GPU matching compacts names first, so spacing,
 * case, hyphens and (TM) marks don't change which rule fires.
 */
package com.lanvatec.milelin.ichat

object AndroidRendererPolicy {
    /**
     * The "flutter." prefix and the FlutterSharedPreferences file follow the layout that Flutter's
     * shared_preferences plugin uses on Android.
     */
    const val rendererModePreferenceKey = "flutter.developer_renderer_mode"
    const val sharedPreferencesName = "FlutterSharedPreferences"

    fun loadDeveloperMode(
        runtimeDiagnosticsEnabled: Boolean,
        readStoredValue: () -> String?
    ): AndroidRendererMode {
        // The stored value is read only when diagnostics are on; otherwise readStoredValue is
        // never invoked and any saved override is ignored.
        return if (runtimeDiagnosticsEnabled) {
            AndroidRendererMode.fromStorage(readStoredValue())
        } else {
            AndroidRendererMode.FOLLOW_POLICY
        }
    }

    fun resolveRenderer(
        mode: AndroidRendererMode,
        manufacturer: String?,
        model: String?,
        device: String?
    ): AndroidRendererSelection = when (mode) {
        // Overrides win outright; under FOLLOW_POLICY only the vivo model check applies, with no
        // GPU, server or API rules.
        AndroidRendererMode.FORCE_SKIA -> AndroidRendererSelection.SKIA
        AndroidRendererMode.FORCE_IMPELLER -> AndroidRendererSelection.IMPELLER
        AndroidRendererMode.FOLLOW_POLICY -> {
            if (shouldUseSkia(manufacturer, model, device)) {
                AndroidRendererSelection.SKIA
            } else {
                AndroidRendererSelection.FLUTTER_DEFAULT
            }
        }
    }

    fun resolve(
        device: RendererDeviceInfo,
        remotePolicy: RendererRemotePolicy? = null,
        appVersion: Int = 0,
        nowMillis: Long = System.currentTimeMillis(),
        emergencyForceSkia: Boolean = false,
        developerMode: AndroidRendererMode = AndroidRendererMode.FOLLOW_POLICY
    ): RendererDecision {
        // The emergency build flag outranks even a developer override.
        if (emergencyForceSkia) {
            return RendererDecision(
                renderer = FlutterRenderer.SKIA,
                source = RendererDecisionSource.EMERGENCY,
                ruleId = "emergency_build",
                reason = "force_skia_build"
            )
        }

        when (developerMode) {
            AndroidRendererMode.FORCE_SKIA -> return RendererDecision(
                renderer = FlutterRenderer.SKIA,
                source = RendererDecisionSource.DEVELOPER_OVERRIDE,
                ruleId = "developer_force_skia",
                reason = "runtime_diagnostics"
            )
            AndroidRendererMode.FORCE_IMPELLER -> return RendererDecision(
                renderer = FlutterRenderer.IMPELLER,
                source = RendererDecisionSource.DEVELOPER_OVERRIDE,
                ruleId = "developer_force_impeller",
                reason = "runtime_diagnostics"
            )
            AndroidRendererMode.FOLLOW_POLICY -> Unit
        }

        remotePolicy?.let { policy ->
            if (policy.expireAt > nowMillis && policy.remoteEnabled) {
                if (policy.forceSkia) {
                    return RendererDecision(
                        renderer = FlutterRenderer.SKIA,
                        source = RendererDecisionSource.SERVER_POLICY,
                        ruleId = "server_force_skia",
                        reason = "server_emergency",
                        expireAt = policy.expireAt
                    )
                }
                // Rules are tried in list order and the first match wins, so earlier server rules
                // shadow later ones.
                val selectedRule = policy.rules.firstOrNull {
                    it.matches(
                        device = device,
                        appVersion = appVersion,
                        nowMillis = nowMillis
                    )
                    }
                if (selectedRule != null) {
                    return RendererDecision(
                        renderer = selectedRule.renderer,
                        source = RendererDecisionSource.SERVER_POLICY,
                        ruleId = selectedRule.id,
                        reason = selectedRule.reason,
                        expireAt = selectedRule.expireAt ?: policy.expireAt
                    )
                }
            }
        }

        if (shouldUseSkia(device.manufacturer, device.model, device.device)) {
            return RendererDecision(
                renderer = FlutterRenderer.SKIA,
                source = RendererDecisionSource.LOCAL_BLACKLIST,
                ruleId = "vivo_pd2156",
                reason = "verified_mali_driver_risk"
            )
        }

        // A null or blank GPU becomes an empty string, so no GPU list matches and the POWERVR
        // prefix test fails, leaving the decision to the API check.
        val gpu = normalizedIdentifier(device.gpu)
        powerVrModels.firstOrNull { model -> hasGpuModel(gpu, model) }?.let { model ->
            return RendererDecision(
                renderer = FlutterRenderer.SKIA,
                source = RendererDecisionSource.LOCAL_BLACKLIST,
                ruleId = "powervr_ge8_api32",
                reason = "gpu_compatibility"
            )
        }

        // Catches PowerVR parts missing from powerVrModels, e.g. "PowerVR Rogue GM9446" compacts
        // to "POWERVRROGUEGM9446" and gets the family rule.
        if (compactGpuIdentifier(gpu).startsWith("POWERVR")) {
            return RendererDecision(
                renderer = FlutterRenderer.SKIA,
                source = RendererDecisionSource.LOCAL_BLACKLIST,
                ruleId = "powervr_family",
                reason = "gpu_compatibility"
            )
        }

        oldGpuModels.firstOrNull { model -> hasGpuModel(gpu, model) }?.let { model ->
            return RendererDecision(
                renderer = FlutterRenderer.SKIA,
                source = RendererDecisionSource.LOCAL_BLACKLIST,
                ruleId = "legacy_gpu_api29",
                reason = "gpu_compatibility"
            )
        }

        slowGpuModels.firstOrNull { model -> hasGpuModel(gpu, model) }?.let { model ->
            return RendererDecision(
                renderer = FlutterRenderer.SKIA,
                source = RendererDecisionSource.LOCAL_BLACKLIST,
                ruleId = "slow_gpu",
                reason = "gpu_compatibility"
            )
        }

        // API 32 (Android 12L) and below use Skia even with an unlisted GPU; sdk 31 returns
        // android_api32_or_lower.
        if (device.sdk <= android12LApiLevel) {
            return RendererDecision(
                renderer = FlutterRenderer.SKIA,
                source = RendererDecisionSource.LOCAL_BLACKLIST,
                ruleId = "android_api32_or_lower",
                reason = "legacy_android_compatibility"
            )
        }

        return RendererDecision(
            renderer = FlutterRenderer.IMPELLER,
            source = RendererDecisionSource.DEFAULT,
            ruleId = "default_impeller",
            reason = "no_matching_rule"
        )
    }

    fun shouldUseSkia(
        manufacturer: String?,
        model: String?,
        device: String?
    ): Boolean {
        // The manufacturer must equal VIVO after trimming and uppercasing; then either a V2156
        // model prefix or a PD2156 device prefix is enough, so a model of " v2156a " matches.
        if (normalizedIdentifier(manufacturer) != "VIVO") return false
        val normalizedModel = normalizedIdentifier(model)
        val normalizedDevice = normalizedIdentifier(device)
        return normalizedModel.startsWith("V2156") || normalizedDevice.startsWith("PD2156")
    }

    // Matches the model inside the GPU name, rejecting hits followed by a digit (e.g. G72 in G720).
    private fun hasGpuModel(gpu: String, model: String): Boolean {
        val compactGpu = compactGpuIdentifier(gpu)
        val compactModel = compactGpuIdentifier(model)
        val start = compactGpu.indexOf(compactModel)
        if (start < 0) {
            return false
        }
        val end = start + compactModel.length
        // "Mali-G57 MC2" compacts to "MALIG57MC2" and matches the model "MALI-G57 MC2"; "Mali-G57
        // MC1" does not, because the compacted model is not a substring.
        return end == compactGpu.length || !compactGpu[end].isDigit()
    }

    private const val android12LApiLevel = 32
    /**
     * Each list maps to one ruleId, so order inside a list only changes which entry matched, while
     * the order of the lists in resolve decides the rule reported.
     */
    private val powerVrModels = listOf("GE8100", "GE8300", "GE8320", "GE8322")
    private val oldGpuModels = listOf("ADRENO 504", "ADRENO 506", "MALI-G71", "MALI-T820")
    private val slowGpuModels = listOf(
        "MALI-G72",
        "MALI-G77",
        "ADRENO 612",
        "MALI-G52",
        "XCLIPSE 530",
        "MALI-G78",
        "XCLIPSE 920",
        "ADRENO 619",
        "MALI-G57 MC2"
    )
}

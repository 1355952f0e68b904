/*
 * Decides whether one rule that chooses a Flutter renderer applies to a device, given its
 * RendererDeviceInfo, the app version and the current time. matches checks expiry, the app version
 * range, optional SDK bounds, exact manufacturer sets and then the prefix lists, and any failed
 * check rejects the rule. An empty list puts no limit on its field.
 */
package com.lanvatec.milelin.ichat

data class RendererRemoteRule(
    val id: String,
    val reason: String,
    val renderer: FlutterRenderer,
    val sdkMin: Int?,
    val sdkMax: Int?,
    val appVersionMin: Int,
    val appVersionMax: Int,
    val expireAt: Long?,
    val manufacturers: List<String>,
    val devicePrefixes: List<String>,
    val modelPrefixes: List<String>,
    val hardwarePrefixes: List<String>,
    val boardPrefixes: List<String>,
    val socManufacturers: List<String>,
    val socModelPrefixes: List<String>,
    val gpuPrefixes: List<String>,
) {
    fun matches(
        device: RendererDeviceInfo,
        appVersion: Int,
        nowMillis: Long,
    ): Boolean {
        // A null expireAt never expires, and a rule expires at its exact instant: expireAt 1000
        // with nowMillis 1000 returns false.
        if (expireAt != null && expireAt <= nowMillis) return false
        // Both bounds are inclusive: with min 10 and max 20, versions 10 and 20 pass and 21 fails.
        if (appVersion > appVersionMax || appVersion < appVersionMin) return false
        if (sdkMin != null && device.sdk < sdkMin) return false
        if (sdkMax != null && device.sdk > sdkMax) return false
        // The device value goes through normalizedIdentifier, but the list entries are compared as
        // stored, so they only match if they are written in that form.
        if (manufacturers.isNotEmpty() &&
            normalizedIdentifier(device.manufacturer) !in manufacturers
        ) {
            return false
        }
        if (socManufacturers.isNotEmpty() &&
            normalizedIdentifier(device.socManufacturer) !in socManufacturers
        ) {
            return false
        }
        // A null gpu fails any non-empty gpuPrefixes list, because the safe call yields null and
        // null is not true.
        return prefixMatches(devicePrefixes, device.device) &&
            prefixMatches(modelPrefixes, device.model) &&
            prefixMatches(hardwarePrefixes, device.hardware) &&
            prefixMatches(boardPrefixes, device.board) &&
            prefixMatches(socModelPrefixes, device.socModel) &&
            (gpuPrefixes.isEmpty() || gpuPrefixes.any { device.gpu?.matchesGpuPrefix(it) == true })
    }

    // An empty prefix list matches any value.
    private fun prefixMatches(
        prefixes: List<String>,
        value: String?,
    ): Boolean {
        if (prefixes.isEmpty()) return true
        val normalized = normalizedIdentifier(value)
        return prefixes.any { normalized.startsWith(it) }
    }

}

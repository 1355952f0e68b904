/*
 * Parses a raw JSON string into an immutable renderer policy, or null when anything is
 * unacceptable. parse checks size, the top-level version and expiry, then builds each enabled rule
 * through helpers that throw on malformed values. One catch turns every such throw into null, so a
 * single bad field discards the whole policy.
 */
package com.lanvatec.milelin.ichat

import org.json.JSONArray
import org.json.JSONObject

data class RendererRemotePolicy(val version: Int, val expireAt: Long, val forceSkia: Boolean, val remoteEnabled: Boolean, val rules: List<RendererRemoteRule>) {
    companion object {
        private const val maxPolicyLength = 32 * 1024
        private const val maxRules = 100
        fun parse(raw: String, nowMillis: Long): RendererRemotePolicy? {
            // Oversized or blank input is rejected before parsing; the limit is 32 * 1024 = 32768
            // characters.
            if (raw.length > maxPolicyLength || raw.isBlank()) return null
            return try { val root = JSONObject(raw); val version = root.getInt("version"); val expireAt = root.getLong("expireAt")
                // Expiry is exclusive: expireAt equal to nowMillis already counts as expired.
                if (version < 0 || expireAt <= nowMillis) return null
                // A missing rules key yields a policy with no rules, while 101 or more rules
                // rejects it.
                val items = if (root.has("rules")) root.getJSONArray("rules") else JSONArray(); if (items.length() > maxRules) return null
                // The return null statements inside this inline builder return from parse itself.
                buildList { for (index in 0 until items.length()) {
                    // Disabled rules are skipped; any invalid rule rejects the whole policy.
                    val item = items.getJSONObject(index); if (!requiredBoolean(item, "enabled")) continue
                    val renderer = when(item.getString("renderer")){"skia"->FlutterRenderer.SKIA;"impeller"->FlutterRenderer.IMPELLER;else->return null}
                    val id = item.getString("id").trim(); val reason = item.getString("reason").trim(); val min = item.getInt("appVersionMin"); val max = item.getInt("appVersionMax")
                    // Checks run after trimming, so an all-space id counts as empty; appVersionMin
                    // equal to appVersionMax is allowed.
                    if (id.isEmpty() || id.length > 64 || reason.isEmpty() || reason.length > 100 || min < 0 || max < min) return null
                    val devices = stringList(item, "devicePrefixes"); val models = stringList(item, "modelPrefixes"); val hardware = stringList(item, "hardwarePrefixes")
                    val boards = stringList(item, "boardPrefixes"); val socModels = stringList(item, "socModelPrefixes"); val gpus = stringList(item, "gpuPrefixes")
                    if (gpus.any { compactGpuIdentifier(it).isEmpty() }) return null
                    // At least one of these six prefix lists must be non-empty; manufacturer or
                    // socManufacturer alone is not enough.
                    if (devices.isEmpty() && models.isEmpty() && hardware.isEmpty() && boards.isEmpty() && socModels.isEmpty() && gpus.isEmpty()) return null
                    // Either SDK bound may be absent; when both are given, e.g. sdkMin 30 and
                    // sdkMax 29, the policy is rejected.
                    val sdkMin = optionalInt(item, "sdkMin"); val sdkMax = optionalInt(item, "sdkMax"); if (sdkMin != null && sdkMax != null && sdkMax < sdkMin) return null
                    add(RendererRemoteRule(id, reason, renderer, sdkMin, sdkMax, min, max, optionalLong(item, "expireAt"),
                        stringList(item, "manufacturer"), devices, models, hardware, boards,
                        stringList(item, "socManufacturer"), socModels, gpus))
                } }.let { rules -> RendererRemotePolicy(version, expireAt, if (root.has("global")) optionalBoolean(root.getJSONObject("global"), "forceSkia", false) else false, optionalBoolean(root, "remoteEnabled", true), rules) }
            } catch (_: Exception) { null }
        }

        /**
         * Only a real JSON boolean passes: a missing key makes get throw and a string such as
         * "true" fails the cast.
         */
        private fun requiredBoolean(obj: JSONObject, key: String) = obj.get(key) as? Boolean ?: throw IllegalArgumentException("invalid $key")
        private fun optionalBoolean(obj: JSONObject, key: String, default: Boolean) = if (obj.has(key)) requiredBoolean(obj, key) else default
        /**
         * More than 20 entries, a non-string entry, or a normalized value that is empty or over 64
         * characters throws.
         */
        private fun stringList(obj: JSONObject, key: String): List<String> {
            if (!obj.has(key)) return emptyList(); val array = obj.getJSONArray(key)
            if (array.length() > 20) throw IllegalArgumentException("too many $key values")
            return (0 until array.length()).map { index ->
                val value = normalizedIdentifier(requireRendererSelectorString(array.get(index))); if (value.isEmpty() || value.length > 64) throw IllegalArgumentException("invalid $key value"); value
            }
        }
        private fun optionalInt(obj: JSONObject, key: String) = if (obj.has(key)) obj.getInt(key) else null
        private fun optionalLong(obj: JSONObject, key: String) = if (obj.has(key)) obj.getLong(key) else null
    }
}

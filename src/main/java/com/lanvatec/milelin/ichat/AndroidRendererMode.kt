/*
 * Turns a stored string into a renderer override mode, and falls back to FOLLOW_POLICY when the
 * value is null or unrecognised.
 */
package com.lanvatec.milelin.ichat

enum class AndroidRendererMode(val storageValue: String) {
    FOLLOW_POLICY("follow_policy"),
    FORCE_SKIA("force_skia"),
    FORCE_IMPELLER("force_impeller");

    companion object {
        fun fromStorage(value: String?): AndroidRendererMode =
            entries.firstOrNull { it.storageValue == value } ?: FOLLOW_POLICY
    }
}

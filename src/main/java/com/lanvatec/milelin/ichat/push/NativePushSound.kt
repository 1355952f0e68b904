/*
 * Maps sound names received as wire strings to enum entries, trimming the input and falling back
 * to DEFAULT for null or unrecognized values.
 */
package com.lanvatec.milelin.ichat.push

internal enum class NativePushSound(val wireValue: String) {
    DEFAULT("default"),
    BUBBLE("bubble"),
    DOORBELL("doorbell"),
    WHISTLE("whistle");

    companion object {
        fun fromWireValue(value: String?): NativePushSound =
            entries.firstOrNull { it.wireValue == value.orEmpty().trim() } ?: DEFAULT
    }
}

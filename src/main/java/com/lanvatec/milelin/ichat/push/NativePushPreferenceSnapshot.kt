/*
 * Records one preference key, whether it existed, and its nullable value.
 */
package com.lanvatec.milelin.ichat.push

internal data class NativePushPreferenceSnapshot(
    val key: String,
    val existed: Boolean,
    val value: String?,
)

/*
 * Pairs a merge mode with the settings version for runIfCurrent checks.
 */
package com.lanvatec.milelin.ichat.push

internal data class NativePushMergeSnapshot(
    val mode: NativePushMergeMode,
    val version: Long,
)

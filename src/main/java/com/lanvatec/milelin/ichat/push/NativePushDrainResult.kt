/*
 * Two outcomes of a drain: fully drained, or retry.
 */
package com.lanvatec.milelin.ichat.push

internal enum class NativePushDrainResult {
    DRAINED,
    RETRY,
}

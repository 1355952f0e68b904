/*
 * Outcome of a one-time enqueue: newly inserted, already recorded, or storage failed.
 */
package com.lanvatec.milelin.ichat.push

internal enum class NativePushEventEnqueueOnceResult {
    INSERTED,
    ALREADY_RECORDED,
    STORAGE_FAILURE,
}

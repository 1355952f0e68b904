/*
 * Four outcomes of enqueueing a native push, including duplicates and storage failure.
 */
package com.lanvatec.milelin.ichat.push

internal enum class NativePushEnqueueResult {
    INSERTED,
    DUPLICATE_PENDING,
    ALREADY_HANDLED,
    STORAGE_FAILURE,
}

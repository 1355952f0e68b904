/*
 * Four receive-recording outcomes; eventPersisted is true only for the two insertions.
 */
package com.lanvatec.milelin.ichat.push

internal enum class NativePushReceiveObservationResult {
    RECEIVE_INSERTED,
    DUPLICATE_INSERTED,
    SAME_DELIVERY,
    STORAGE_FAILURE;

    val eventPersisted: Boolean
        get() = this == RECEIVE_INSERTED || this == DUPLICATE_INSERTED
}

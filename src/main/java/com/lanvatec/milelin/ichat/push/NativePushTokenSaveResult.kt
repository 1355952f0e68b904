/*
 * Lists the outcomes of saving a push token, each paired with the string used on the wire.
 */
package com.lanvatec.milelin.ichat.push

internal enum class NativePushTokenSaveResult(val wireValue: String) {
    SAVED("saved"),
    UNCHANGED("unchanged"),
    PENDING_NEWER("pendingNewer"),
    INVALID("invalid"),
    STORAGE_FAILURE("storageFailure"),
}

/*
 * Pairs a push receipt with the acknowledgement status it received.
 */
package com.lanvatec.milelin.ichat.push

data class NativePushAckResult(
    val receipt: NativePushReceipt,
    val status: NativePushAckStatus
)

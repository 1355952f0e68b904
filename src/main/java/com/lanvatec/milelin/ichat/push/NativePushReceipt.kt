/*
 * Holds a record id, generation, claim token and optional idempotency key.
 */
package com.lanvatec.milelin.ichat.push

data class NativePushReceipt(
    val recordId: String,
    val generation: String,
    val claimToken: String,
    val idempotencyKey: String? = null,
)

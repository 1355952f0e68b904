/*
 * Holds a claimed push record with its lease window, generation, claim token and raw payload.
 * receipt() keeps the record id, generation, claim token and idempotency key, and drops the
 * timestamps, data and cold-start flag. toMap() puts every field under its property name.
 */
package com.lanvatec.milelin.ichat.push

internal data class NativePushClaim(
    val recordId: String,
    val generation: String,
    val claimToken: String,
    val createdAtMs: Long,
    val leaseUntilMs: Long,
    val idempotencyKey: String,
    val rawData: Map<String, String>,
    val isColdStartCandidate: Boolean,
) {
    fun receipt(): NativePushReceipt = NativePushReceipt(recordId, generation, claimToken, idempotencyKey)

    fun toMap(): Map<String, Any> = mapOf(
        "recordId" to recordId,
        "generation" to generation,
        "claimToken" to claimToken,
        "createdAtMs" to createdAtMs,
        "leaseUntilMs" to leaseUntilMs,
        "idempotencyKey" to idempotencyKey,
        "rawData" to rawData,
        "isColdStartCandidate" to isColdStartCandidate,
    )
}

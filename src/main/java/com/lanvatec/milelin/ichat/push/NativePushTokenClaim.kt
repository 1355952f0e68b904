/*
 * Holds one claimed push-token record with its lease. receipt() keeps only the identifying
 * recordId, generation and claimToken, while toMap() exposes every field under its property name,
 * with the timestamps as Long values.
 */
package com.lanvatec.milelin.ichat.push

internal data class NativePushTokenClaim(
    val recordId: String,
    val generation: String,
    val claimToken: String,
    val token: String,
    val createdAtMs: Long,
    val leaseUntilMs: Long,
) {
    fun receipt(): NativePushReceipt =
        NativePushReceipt(
            recordId = recordId,
            generation = generation,
            claimToken = claimToken,
        )

    fun toMap(): Map<String, Any> =
        mapOf(
            "recordId" to recordId,
            "generation" to generation,
            "claimToken" to claimToken,
            "token" to token,
            "createdAtMs" to createdAtMs,
            "leaseUntilMs" to leaseUntilMs,
        )
}

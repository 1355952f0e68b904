/*
 * Holds one claimed push event with its lease times, owner and analytics identity, and turns it
 * into either a receipt or a plain map.
 */
package com.lanvatec.milelin.ichat.push

internal data class NativePushEventClaim(
    val recordId: String,
    val generation: String,
    val claimToken: String,
    val createdAtMs: Long,
    val leaseUntilMs: Long,
    val eventName: String,
    val page: String,
    val parameters: Map<String, String>,
    val owner: NativePushEventOwner,
    val identity: NativePushAnalyticsIdentity,
) {
    /**
     * Only recordId, generation and claimToken are copied into the receipt; the event details stay
     * behind.
     */
    fun receipt(): NativePushReceipt = NativePushReceipt(
        recordId = recordId,
        generation = generation,
        claimToken = claimToken,
    )

    /**
     * Owner and identity are left out, and the other eight fields go in under their own names.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "recordId" to recordId,
        "generation" to generation,
        "claimToken" to claimToken,
        "createdAtMs" to createdAtMs,
        "leaseUntilMs" to leaseUntilMs,
        "eventName" to eventName,
        "page" to page,
        "parameters" to parameters,
    )
}

/*
 * Holds the stored top-refresh policy, owner, current day and daily success tally.
 */
package com.lanvatec.milelin.ichat.push

internal data class NativePushTopRefreshState(
    val policy: NativePushTopRefreshPolicy = NativePushTopRefreshPolicy(),
    val ownerUid: Long = 0L,
    val localDay: String = "",
    val dailyCount: Long = 0L,
    val lastSuccessMs: Long = 0L
)

/*
 * Analytics identity value; each field defaults to zero or false.
 */
package com.lanvatec.milelin.ichat.push

data class NativePushAnalyticsIdentity(
    val uid: Long = 0L,
    val sid: Long = 0L,
    val isGuest: Boolean = false
)

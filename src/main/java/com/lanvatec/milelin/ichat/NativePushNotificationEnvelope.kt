/*
 * Holds the optional title, body, image URL and channel of a push notification.
 */
package com.lanvatec.milelin.ichat

internal data class NativePushNotificationEnvelope(
    val title: String?,
    val body: String?,
    val imageUrl: String?,
    val channelId: String?,
)

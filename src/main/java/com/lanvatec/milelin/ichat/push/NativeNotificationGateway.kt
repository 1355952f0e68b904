/*
 * Wraps the platform notification calls the factory makes: enablement checks, channel creation,
 * active-notification queries, posting and cancelling.
 */
package com.lanvatec.milelin.ichat.push

import android.app.Notification

internal interface NativeNotificationGateway {
    fun areNotificationsEnabled(): Boolean
    fun channelImportance(channelId: String): Int?
    fun createChannel(spec: NativeNotificationChannelSpec)
    fun activeNotifications(): List<NativeActiveNotification>
    fun notify(identity: NativeNotificationIdentity, notification: Notification)
    fun cancel(identity: NativeNotificationIdentity)
}

/*
 * Adapts the platform NotificationManager to NativeNotificationGateway. It creates a
 * high-importance channel and posts, cancels and lists notifications by tag and id. It also
 * reports whether notifications are enabled and a channel's importance. Listing, posting and
 * cancelling each run inside NativeNotificationMutation.withLock, so they share one guarded
 * section. Listing reads two aggregation values back from each posted notification's extras.
 */
package com.lanvatec.milelin.ichat.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationManagerCompat

internal class AndroidNativeNotificationGateway(
    context: Context,
) : NativeNotificationGateway {
    private val applicationContext = context.applicationContext
    /**
     * The !! makes construction throw if the system returns no NotificationManager.
     */
    private val manager = applicationContext.getSystemService(NotificationManager::class.java)!!
    private val managerCompat = NotificationManagerCompat.from(applicationContext)

    override fun createChannel(spec: NativeNotificationChannelSpec) {
        // Notification channels exist only from API 26 (O), so older devices skip channel creation
        // entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            spec.id,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            enableVibration(true)
            setShowBadge(true)
            spec.soundResourceName?.let { soundName ->
                setSound(
                    Uri.parse("android.resource://${applicationContext.packageName}/raw/$soundName"),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build(),
                )
            }
        }
        // Creating a channel whose id already exists does not apply a new importance or sound to
        // it.
        manager.createNotificationChannel(channel)
    }

    @Suppress("DEPRECATION")
    override fun activeNotifications(): List<NativeActiveNotification> = NativeNotificationMutation.withLock {
        // A missing aggregation key reads as null and a missing count as 0, so notifications
        // posted without these extras report no aggregation.
        manager.activeNotifications.map { notification ->
            NativeActiveNotification(
                identity = NativeNotificationIdentity(
                    tag = notification.tag,
                    id = notification.id,
                ),
                postTimeMs = notification.postTime,
                aggregationKey = notification.notification.extras
                    .getString("native_push_aggregation_key"),
                aggregationCount = notification.notification.extras
                    .getInt("native_push_aggregation_count", 0),
                notification = notification.notification,
            )
        }
    }

    @Suppress("DEPRECATION")
    override fun cancel(identity: NativeNotificationIdentity) {
        NativeNotificationMutation.withLock {
            manager.cancel(identity.tag, identity.id)
        }
    }

    @Suppress("DEPRECATION")
    override fun notify(identity: NativeNotificationIdentity, notification: Notification) {
        NativeNotificationMutation.withLock {
            manager.notify(identity.tag, identity.id, notification)
        }
    }

    /**
     * The compat call answers on every API level, unlike the channel methods here.
     */
    override fun areNotificationsEnabled(): Boolean = managerCompat.areNotificationsEnabled()

    override fun channelImportance(channelId: String): Int? {
        // Returns null both below API 26 and when no channel has this id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        return manager.getNotificationChannel(channelId)?.importance
    }

    private companion object {
        @Deprecated(
            message = "System notifications use the fixed Notification settings name.",
        )
        const val CHANNEL_NAME = "Notification"
    }
}

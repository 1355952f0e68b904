package com.lanvatec.milelin.ichat

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.lanvatec.milelin.ichat.push.NativePushAnalyticsDiagnostics

private const val FIREBASE_DEFAULT_CHANNEL_METADATA =
    "com.google.firebase.messaging.default_notification_channel_id"

internal const val FIREBASE_FALLBACK_CHANNEL_ID = "fcm_fallback_notification_channel"

/**
 * Returns true only when a notification on the resolved channel would be shown; any exception from
 * these checks yields false.
 */
internal fun canAssumeFirebaseAutoDisplay(
    context: Context,
    requestedChannelId: String?,
): Boolean {
    return runCatching {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return@runCatching false
        }
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return@runCatching false
        }
        // Before API 26 there are no channels, so app-level enablement is enough.
        if (Build.VERSION.SDK_INT < 26) return@runCatching true

        val manager = context.getSystemService(NotificationManager::class.java)
            ?: return@runCatching false
        val channelId = resolveFirebaseNotificationChannelId(
            context,
            requestedChannelId,
        )
            ?: return@runCatching false
        // A channel that does not exist reads as null importance, which is not IMPORTANCE_NONE, so
        // it counts as displayable.
        manager.getNotificationChannel(channelId)?.importance !=
            NotificationManager.IMPORTANCE_NONE
    }.getOrDefault(false)
}

@SuppressLint("PackageManagerGetMetaData")
internal fun resolveFirebaseNotificationChannelId(
    context: Context,
    requestedChannelId: String?,
): String? {
    if (Build.VERSION.SDK_INT < 26) return null
    return runCatching {
        val manager = context.getSystemService(NotificationManager::class.java)
            ?: return@runCatching null
        // Order is the requested id if that channel exists, then the manifest default if that
        // channel exists, then the fallback id, which is not checked for existence.
        requestedChannelId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.takeIf { manager.getNotificationChannel(it) != null }
            ?: context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData
                ?.getString(FIREBASE_DEFAULT_CHANNEL_METADATA)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.takeIf { manager.getNotificationChannel(it) != null }
            ?: FIREBASE_FALLBACK_CHANNEL_ID
    }
        .onFailure {
            // Only the exception class name is recorded; the lookup then yields null.
            NativePushAnalyticsDiagnostics.warn(
                "notification_channel_unavailable",
                "error" to it.javaClass.simpleName,
            )
        }
        .getOrNull()
}

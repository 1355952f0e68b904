/*
 * Gathers what is needed to build one native notification: ids, grouping, text, timestamp, sound,
 * display limits, intents and optional images.
 */
package com.lanvatec.milelin.ichat.push

import android.app.PendingIntent
import android.graphics.Bitmap

/**
 * notificationId, title, body, messageTimestampMs, sound, count, uiType, pushShowLimit,
 * isForeground, contentIntent and replyIntent have no defaults; replyIntent must be passed even
 * when null.
 */
internal data class NativeNotificationInput(
    val notificationId: Int,
    val notificationTag: String? = null,
    val aggregationKey: String? = null,
    val aggregationCount: Int = 1,
    val conversationGroupKey: String? = null,
    val groupReceiveOrder: Long = 0L,
    val groupContentIntent: PendingIntent? = null,
    val groupReplyIntent: PendingIntent? = null,
    val groupDeleteIntent: PendingIntent? = null,
    val displayToken: String? = null,
    val title: String,
    val body: String,
    val messageTimestampMs: Long,
    val sound: NativePushSound,
    val count: Int,
    val uiType: Int,
    val pushShowLimit: Int,
    val isForeground: Boolean,
    val contentIntent: PendingIntent,
    val deleteIntent: PendingIntent? = null,
    val replyIntent: PendingIntent?,
    val largeIcon: Bitmap? = null,
    val bigPicture: Bitmap? = null
)

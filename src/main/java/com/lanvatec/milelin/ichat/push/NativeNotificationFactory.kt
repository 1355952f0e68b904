/*
 * Builds and posts native push notifications through a gateway abstraction. It checks permission
 * and global and per-channel enablement, picks a sound channel, and retries without bitmaps when
 * the first build or post runs out of memory. Inputs with a conversation group key go to
 * NativeGroupedChatNotifications, which is given showUngrouped as its way to post a single
 * message. When the app is in the foreground and a show limit is set, the oldest active
 * non-summary notification is chosen before posting and cancelled only after the new one is
 * posted. Channel creation succeeds at most once per factory instance. Caught exceptions and
 * out-of-memory errors come back as a NativeNotificationResult that records the stage label.
 */
package com.lanvatec.milelin.ichat.push

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import com.lanvatec.milelin.ichat.R
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.comparisons.compareBy
import kotlin.comparisons.thenBy

/**
 * Every collaborator can be injected; the defaults use the Android gateway, a ContextCompat
 * permission check and the device SDK level. conversationSummary turns a message count into
 * display text.
 */
internal class NativeNotificationFactory(
    private val context: Context,
    private val gateway: NativeNotificationGateway = AndroidNativeNotificationGateway(context),
    private val permission: NativeNotificationPermission = NativeNotificationPermission { permissionCode ->
        ContextCompat.checkSelfPermission(context, permissionCode) ==
            PackageManager.PERMISSION_GRANTED
    },
    private val sdkInt: Int = Build.VERSION.SDK_INT,
    private val conversationSummary: (Int) -> String = NativePushStrings(context)::conversationNewMessages,
) {
    // Set only after every channel in CHANNELS has been passed to the gateway, so a throwing
    // createChannel leaves it false and the next call tries again.
    private val channelsCreated = AtomicBoolean(false)
    private val channelCreationLock = Any()

    // Double-checked locking: the first read skips the lock once channels exist, and the second
    // read inside the lock stops two racing threads from both creating channels.
    fun createChannels() {
        if (channelsCreated.get()) return
        synchronized(channelCreationLock) {
            if (channelsCreated.get()) return
            CHANNELS.forEach(gateway::createChannel)
            channelsCreated.set(true)
        }
    }

    fun activeNotifications(): List<NativeActiveNotification> = gateway.activeNotifications()

    // A fresh grouped helper is built on each call, and it receives showUngrouped as its callback
    // for posting the individual message.
    fun show(input: NativeNotificationInput): NativeNotificationResult =
        if (input.conversationGroupKey != null) {
            NativeGroupedChatNotifications(context, gateway, conversationSummary)
                .show(input, this::showUngrouped)
        } else {
            showUngrouped(input)
        }

    private fun showUngrouped(input: NativeNotificationInput): NativeNotificationResult {
        // The POST_NOTIFICATIONS runtime permission only exists from API 33, so older devices skip
        // this check and go straight to the gateway.
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU &&
            !permission.isGranted(Manifest.permission.POST_NOTIFICATIONS)
        ) {
            return NativeNotificationResult.PermissionDenied
        }

        val soundChannel = channelFor(input.sound)
        val notificationIdentity = NativeNotificationIdentity(
            input.notificationTag,
            input.notificationId,
        )
        // Fallback order is the conversation key, then the aggregation key, then a per-id key; for
        // example, id 42 with neither key gives "push_42", so each such notification gets its own
        // group.
        val conversationGroupKey = input.conversationGroupKey
            ?: input.aggregationKey
            ?: "push_${input.notificationId}"
        // uiType 0 is a chat message, uiType 1 never offers a reply action
        val replyAvailable = input.uiType != 1 &&
            input.replyIntent != null
        // For chat (uiType 0), bigPicture is never drawn, so only the avatar counts. This flag
        // decides whether an out-of-memory error is worth a plain retry.
        val hasMedia = input.largeIcon != null ||
            (input.uiType != 0 && input.bigPicture != null)

        // Holds the step last started, so failed() can report where the error occurred.
        var stage = "notification_state"
        try {
            if (!gateway.areNotificationsEnabled()) {
                return NativeNotificationResult.Blocked(NativeNotificationBlockReason.GLOBAL_NOTIFICATIONS_DISABLED)
            }
            stage = "create_channels"
            createChannels()
            // Channels exist only on API 26+. A null importance does not equal IMPORTANCE_NONE, so
            // it does not block the post.
            if (sdkInt >= Build.VERSION_CODES.O &&
                gateway.channelImportance(soundChannel.id) == NotificationManager.IMPORTANCE_NONE
            ) {
                return NativeNotificationResult.Blocked(NativeNotificationBlockReason.CHANNEL_DISABLED)
            }
        } catch (error: Exception) {
            return failed(stage, error, null)
        }

        // Show-limit errors never stop the new notification; they ride along in the Shown result.
        var showLimitFailure: Exception? = null
        val selected = try {
            selectOldestCandidate(input)
        } catch (error: Exception) {
            showLimitFailure = error
            null
        }

        var mediaFallbackApplied = false
        stage = "build"
        try {
            val notification = buildNotification(
                input,
                soundChannel.id,
                conversationGroupKey,
                replyAvailable,
                includeMedia = true,
            )
            stage = "notify"
            gateway.notify(notificationIdentity, notification)
        } catch (error: OutOfMemoryError) {
            if (!hasMedia) {
                return failed(stage, error, showLimitFailure)
            }
            // Retry without bitmaps when the media-rich notification ran out of memory
            stage = "build_plain_fallback"
            try {
                val fallback = buildNotification(
                    input,
                    soundChannel.id,
                    conversationGroupKey,
                    replyAvailable,
                    includeMedia = false,
                )
                stage = "notify_plain_fallback"
                gateway.notify(notificationIdentity, fallback)
                mediaFallbackApplied = true
            } catch (fallbackError: OutOfMemoryError) {
                return failed(stage, fallbackError, showLimitFailure)
            } catch (fallbackError: Exception) {
                return failed(stage, fallbackError, showLimitFailure)
            }
        } catch (error: Exception) {
            return failed(stage, error, showLimitFailure)
        }

        var removedId: Int? = null
        var removedTag: String? = null
        var removedAggregationKey: String? = null
        // Eviction runs only after the new notification was posted, so a failed post never removes
        // an older one.
        if (selected != null) {
            try {
                gateway.cancel(selected.identity)
                removedId = selected.id
                removedTag = selected.tag
                removedAggregationKey = selected.aggregationKey
                // The key read here is the one buildNotification stores for grouped chats, so only
                // evicted grouped-chat children trigger a rebuild of their group.
                selected.notification
                    ?.extras
                    ?.getString("native_chat_group_key")
                    ?.let { removedGroupKey ->
                        NativeGroupedChatNotifications(context, gateway, conversationSummary)
                            .rebuild(removedGroupKey)
                    }
            } catch (error: Exception) {
                // If cancel throws, the removed fields stay null; if only the rebuild throws, they
                // are already filled in.
                showLimitFailure = error
            }
        }
        return NativeNotificationResult.Shown(
            notificationId = input.notificationId,
            notificationTag = input.notificationTag,
            groupKey = conversationGroupKey,
            channelId = soundChannel.id,
            hasReplyAction = replyAvailable,
            removedNotificationId = removedId,
            removedNotificationTag = removedTag,
            removedAggregationKey = removedAggregationKey,
            showLimitFailure = showLimitFailure,
            richMediaFallback = mediaFallbackApplied,
        )
    }

    private fun buildNotification(
        input: NativeNotificationInput,
        channelId: String,
        conversationGroupKey: String,
        replyAvailable: Boolean,
        includeMedia: Boolean,
    ): Notification {
        // With an aggregation key and a count of 3, the text is conversationSummary(3). With no
        // key or a count of 1 or less, the body is shown.
        val summaryText = if (input.aggregationKey == null || input.aggregationCount <= 1) {
            input.body
        } else {
            conversationSummary(input.aggregationCount)
        }
        // PRIORITY_MAX affects devices before API 26; from API 26 on, channel importance governs.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(NativeNotificationIconPolicy.select().resourceId)
            .setColor(ContextCompat.getColor(context, R.color.notification_accent))
            .setContentTitle(input.title)
            .setContentText(summaryText)
            .setContentIntent(input.contentIntent)
            .setDeleteIntent(input.deleteIntent)
            .setAutoCancel(true)
            .setGroup(conversationGroupKey)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setExtras(
                Bundle().apply {
                    putBoolean(EXTRA_NATIVE_CHAT, input.uiType == 0)
                    // Group extras are written only for grouped chats. The eviction path later
                    // reads the group key back to rebuild the group.
                    input.conversationGroupKey?.let { key ->
                        putString("native_chat_group_key", key)
                        putLong("native_chat_receive_order", input.groupReceiveOrder)
                        putParcelable("native_chat_summary_content", input.groupContentIntent)
                        putParcelable("native_chat_summary_reply", input.groupReplyIntent)
                        putParcelable("native_chat_summary_delete", input.groupDeleteIntent)
                    }
                    input.aggregationKey?.let {
                        putString(EXTRA_AGGREGATION_KEY, it)
                    }
                    if (input.aggregationKey != null) {
                        // The count is clamped, so 0 or a negative value is stored as 1.
                        putInt(EXTRA_AGGREGATION_COUNT, input.aggregationCount.coerceAtLeast(1))
                    }
                    input.displayToken?.let {
                        putString("ichat.native_push.idempotency_key", it)
                    }
                },
            )
        // Non-chat notifications carry a badge number of at least 1; chat notifications set none.
        if (input.uiType != 0) {
            builder.setNumber(input.count.coerceAtLeast(1))
        }

        if (input.uiType == 0) {
            if (input.conversationGroupKey != null) {
                // In a grouped chat, only the child notifications alert, not the group summary.
                builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            }
            // MessagingStyle needs a Person for the device user, named here after the application
            // label.
            val currentUser = Person.Builder().setName(applicationLabel()).build()
            val senderBuilder = Person.Builder().setName(input.title)
            // The plain fallback leaves out the circular avatar, which is what makes it lighter
            // than the first build.
            if (includeMedia) {
                input.largeIcon?.let { senderBuilder.setIcon(IconCompat.createWithBitmap(circularAvatarBitmap(it))) }
            }
            builder
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setStyle(
                    NotificationCompat.MessagingStyle(currentUser).addMessage(
                        NotificationCompat.MessagingStyle.Message(
                            summaryText,
                            input.messageTimestampMs,
                            senderBuilder.build(),
                        ),
                    ),
                )
        } else if (includeMedia) {
            input.largeIcon?.let(builder::setLargeIcon)
            input.bigPicture?.let { picture ->
                builder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(picture)
                        .bigLargeIcon(input.largeIcon),
                )
            }
        }
        if (replyAvailable) {
            // Cannot fail, because replyAvailable is only true when replyIntent is non-null.
            val replyIntent = requireNotNull(input.replyIntent)
            builder.addAction(
                NotificationCompat.Action.Builder(
                    0,
                    REPLY_TITLE,
                    replyIntent,
                ).build(),
            )
        }
        return builder.build()
    }

    // Falls back to the package name when the label is blank.
    private fun applicationLabel(): CharSequence =
        context.applicationInfo.loadLabel(context.packageManager)
            .takeIf(CharSequence::isNotBlank)
            ?: context.packageName

    // Returns null unless the app is in the foreground, the limit is positive and the SDK is API
    // 23 or newer; only then are active notifications read.
    private fun selectOldestCandidate(input: NativeNotificationInput): NativeActiveNotification? {
        if (!input.isForeground ||
            input.pushShowLimit <= 0 ||
            sdkInt < Build.VERSION_CODES.M
        ) {
            return null
        }
        val currentIdentity = NativeNotificationIdentity(input.notificationTag, input.notificationId)
        // Skip the notification being shown and any group summaries
        val candidates = gateway.activeNotifications()
            .filterNot { active ->
                active.identity == currentIdentity ||
                    (active.notification?.flags?.and(Notification.FLAG_GROUP_SUMMARY) ?: 0) != 0
            }
        // The notification being shown is excluded. With a limit of 3 and 3 other active
        // notifications, the oldest is chosen, so after posting and cancelling 3 remain; with only
        // 2 others, nothing is chosen.
        if (candidates.size < input.pushShowLimit) return null
        // The oldest is found by post time, with ties going to the lower id.
        return candidates.minWithOrNull(
            compareBy<NativeActiveNotification> { it.postTimeMs }.thenBy { it.id },
        )
    }

    // The third constructor argument is always null on this path.
    private fun failed(
        stage: String,
        error: Throwable,
        showLimitFailure: Exception?,
    ): NativeNotificationResult.Failed =
        NativeNotificationResult.Failed(
            stage,
            error,
            null,
            showLimitFailure,
        )

    companion object {
        const val REPLY_TITLE = "Reply"
        const val EXTRA_NATIVE_CHAT = "native_push_chat_owned"
        const val EXTRA_AGGREGATION_KEY = "native_push_aggregation_key"
        const val EXTRA_AGGREGATION_COUNT = "native_push_aggregation_count"
        // channelFor indexes this list by position, so reordering it changes which sound each
        // channel plays.
        val CHANNELS = listOf(
            NativeNotificationChannelSpec("custom_notification_channel_id", null),
            NativeNotificationChannelSpec("custom_notification_channel_id1", "bubble"),
            NativeNotificationChannelSpec("custom_notification_channel_id2", "doorbell"),
            NativeNotificationChannelSpec("custom_notification_channel_id3", "whistle"),
        )

        // The when is exhaustive over NativePushSound, so adding a sound requires adding a branch
        // here.
        fun channelFor(sound: NativePushSound): NativeNotificationChannelSpec = when (sound) {
            NativePushSound.DEFAULT -> CHANNELS[0]
            NativePushSound.BUBBLE -> CHANNELS[1]
            NativePushSound.DOORBELL -> CHANNELS[2]
            NativePushSound.WHISTLE -> CHANNELS[3]
        }
    }
}

/**
 * Crops to a centred square with the shorter side's length. For a 200x100 source, the diameter is
 * 100 and the translation is (-50, 0), which keeps the middle 100 pixels. Pixels outside the drawn
 * circle stay transparent in the ARGB_8888 output. A zero-sized source fails require, which
 * buildNotification's caller catches as a build failure.
 */
internal fun circularAvatarBitmap(source: Bitmap): Bitmap {
    val diameter = minOf(source.width, source.height)
    require(diameter > 0) { "Avatar bitmap must have positive dimensions" }
    val output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888)
    val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
        setLocalMatrix(
            Matrix().apply {
                setTranslate(
                    (diameter - source.width) / 2f,
                    (diameter - source.height) / 2f,
                )
            },
        )
    }
    Canvas(output).drawCircle(
        diameter / 2f,
        diameter / 2f,
        diameter / 2f,
        Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader },
    )
    return output
}

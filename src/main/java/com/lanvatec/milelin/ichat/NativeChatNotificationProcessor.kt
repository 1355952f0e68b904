/*
 * Decides whether a push payload needs images, loads them through an injected loader, and writes
 * one-line diagnostics. loadNativePushMedia picks a load policy from the foreground flag, gives
 * both images one shared deadline, and collects each failed load into the returned
 * NativePushLoadedMedia. No images load in the background unless uiType is 0.
 */
package com.lanvatec.milelin.ichat

import android.graphics.Bitmap
import android.util.Log
import com.lanvatec.milelin.ichat.push.NativePushImageLoadPolicy
import com.lanvatec.milelin.ichat.push.NativePushImageResult
import com.lanvatec.milelin.ichat.push.NativePushImageTarget
import com.lanvatec.milelin.ichat.push.NativePushPayload

private const val MAX_RESERVATION_ATTEMPTS = 3

// uiType 0 only needs the avatar; other types load media only in the foreground
internal fun NativePushPayload.shouldLoadMedia(foreground: Boolean): Boolean =
    if (uiType == 0) {
        // For uiType 0, the foreground flag is ignored.
        !avatarImageUrl.isNullOrBlank()
    } else {
        // Other types need both the foreground and at least one non-blank URL.
        foreground &&
            (!avatarImageUrl.isNullOrBlank() || !bigImageUrl.isNullOrBlank())
    }

/**
 * Builds one space-separated key=value line. listOfNotNull drops any optional field left null, so
 * a line can have as few as four fields.
 */
internal fun logNativePushDiagnostic(
    event: String,
    payload: NativePushPayload? = null,
    schema: String? = payload?.schemaVersion?.toString(),
    foreground: Boolean? = null,
    result: String,
    failureStage: String? = null,
    elapsedMs: Long? = null
) {
    // Uses the resolved notification id as text, or "none" when there is no payload.
    val notificationIdHash = payload?.resolvedNotificationId?.toString() ?: "none"
    Log.i(
        "SafeFcmService",
        listOfNotNull(
            "event=$event",
            "idHash=$notificationIdHash",
            "schema=${schema.orEmpty()}",
            foreground?.let { "appState=${if (it) "foreground" else "background"}" },
            "result=$result",
            failureStage?.let { "stage=$it" },
            elapsedMs?.let { "elapsedMs=$it" }
        ).joinToString(" ")
    )
}

internal fun loadNativePushMedia(
    payload: NativePushPayload,
    foreground: Boolean,
    startedAtElapsedRealtimeMs: Long,
    imageLoader: (String, NativePushImageTarget, NativePushImageLoadPolicy, Long) -> NativePushImageResult
): NativePushLoadedMedia {
    val loadPolicy = if (foreground) {
        NativePushImageLoadPolicy.FOREGROUND_RICH_MEDIA
    } else {
        NativePushImageLoadPolicy.BACKGROUND_DEFAULT_CHAT_AVATAR
    }
    // In the background, only uiType 0 goes on, and it loads just the avatar. Other types return
    // empty media without calling the loader.
    if (!foreground && payload.uiType != 0) {
        return NativePushLoadedMedia(largeIcon = null, bigPicture = null, failures = emptyList())
    }

    // One deadline covers both loads. For example, a start of 10000 gives a deadline of 12000,
    // however long the avatar takes.
    val deadlineMs = startedAtElapsedRealtimeMs + 2000L
    val failures = mutableListOf<NativePushMediaFailure>()

    // A null or blank URL returns null without recording a failure. Only loader failures are added
    // to the list.
    fun load(imageUrl: String?, target: NativePushImageTarget): Bitmap? {
        val nonBlankImageUrl = imageUrl?.takeIf(String::isNotBlank) ?: return null
        return when (val result = imageLoader(nonBlankImageUrl, target, loadPolicy, deadlineMs)) {
            is NativePushImageResult.Success -> result.bitmap
            is NativePushImageResult.Failure -> {
                failures += NativePushMediaFailure(target, result.reason)
                null
            }
        }
    }

    // The avatar loads before the big picture, so failures appear in that order.
    return NativePushLoadedMedia(
        largeIcon = load(payload.avatarImageUrl, NativePushImageTarget.AVATAR),
        bigPicture = if (foreground && payload.uiType != 0) {
            load(payload.bigImageUrl, NativePushImageTarget.BIG_PICTURE)
        } else {
            null
        },
        failures = failures
    )
}

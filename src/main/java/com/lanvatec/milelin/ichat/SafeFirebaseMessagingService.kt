/*
 * Lets the app handle FCM notification messages itself instead of leaving them to the default
 * display. handleIntent runs first: for a background RECEIVE intent whose notification payload
 * parses to an accepted default-UI payload, it hands super a copy of the intent with the
 * notification flags stripped and the normalized data added as extras. onMessageReceived logs
 * which fields are present, merges the notification title, body and image into the data map, and
 * passes the result with the message id to NativePushMessageProcessor. onNewToken saves a
 * refreshed token and tells the bridge only when the save succeeded.
 */
package com.lanvatec.milelin.ichat

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.lanvatec.milelin.ichat.push.NativePushAnalyticsDiagnostics
import com.lanvatec.milelin.ichat.push.NativePushAppState
import com.lanvatec.milelin.ichat.push.NativePushBridge
import com.lanvatec.milelin.ichat.push.NativePushDecision
import com.lanvatec.milelin.ichat.push.NativePushDeliveryStore
import com.lanvatec.milelin.ichat.push.NativePushImageLoadPolicy
import com.lanvatec.milelin.ichat.push.NativePushImageResult
import com.lanvatec.milelin.ichat.push.NativePushImageTarget
import com.lanvatec.milelin.ichat.push.NativePushPayload
import com.lanvatec.milelin.ichat.push.NativePushTokenSaveResult
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

class SafeFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * LazyThreadSafetyMode.NONE skips locking, so the processor is built on first use and must
     * only be reached from one thread.
     */
    private val messageProcessor by lazy(LazyThreadSafetyMode.NONE) {
        NativePushMessageProcessor(applicationContext)
    }

    override fun handleIntent(intent: Intent) {
        val isForeground = NativePushAppState.isForeground
        // Null means the intent does not qualify, and super then receives the original intent
        // unchanged.
        val rewrittenIntent = rewriteBackgroundDefaultNotificationIntent(intent, isForeground)
        if (rewrittenIntent != null) {
            // Only the presence of the message id is logged, never its value.
            NativePushAnalyticsDiagnostics.info(
                "fcm_notification_takeover",
                "result" to "background_default",
                "messageId" to if (intent.getStringExtra("google.message_id").isNullOrBlank()) {
                    "missing"
                } else {
                    "present"
                },
            )
        }
        super.handleIntent(rewrittenIntent ?: intent)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val notification = message.notification
        // Reports only the key names of the "message" JSON, never its values.
        val messageShape = inspectNativePushMessageShape(message.data["message"])
        NativePushAnalyticsDiagnostics.info(
            "fcm_received",
            "notificationPayload" to if (notification == null) "absent" else "present",
            "notificationImage" to if (notification?.imageUrl == null) "absent" else "present",
            "dataFields" to message.data.size,
            "messageFields" to messageShape.fields,
            "messageUrlFields" to messageShape.urlFields,
            "messageId" to if (message.messageId.isNullOrBlank()) "missing" else "present",
        )
        // messageId may be null; the processor receives the merged map, not the raw data.
        messageProcessor.process(
            normalizeNativePushData(
                data = message.data,
                notificationTitle = notification?.title,
                notificationBody = notification?.body,
                notificationImageUrl = notification?.imageUrl?.toString(),
            ),
            message.messageId,
        )
    }

    override fun onNewToken(token: String) {
        val saveResult = NativePushDeliveryStore(applicationContext).saveToken(token)
        diagnostic(
            event = "native_push_token_refresh",
            result = saveResult.wireValue,
        )
        // The bridge is notified only for SAVED; any other save result ends here.
        if (saveResult == NativePushTokenSaveResult.SAVED) {
            NativePushBridge.get(applicationContext).notifyTokenAvailable()
        }
    }

    /**
     * When only payload is given, schema defaults to that payload's schemaVersion as text.
     */
    private fun diagnostic(
        event: String,
        payload: NativePushPayload? = null,
        schema: String? = payload?.schemaVersion?.toString(),
        foreground: Boolean? = null,
        result: String,
        failureStage: String? = null,
        elapsedMs: Long? = null,
    ) {
        logNativePushDiagnostic(
            event,
            payload,
            schema,
            foreground,
            result,
            failureStage,
            elapsedMs,
        )
    }

    internal companion object {
        /**
         * Matches INTERACT_ACROSS_USERS only as a whole token: "requires INTERACT_ACROSS_USERS."
         * matches, but "INTERACT_ACROSS_USERS_FULL" does not, because an underscore may not
         * follow.
         */
        private val CROSS_USER_PERMISSION = Regex("""(^|[^A-Z0-9_])INTERACT_ACROSS_USERS($|[^A-Z0-9_])""")

        @JvmStatic
        internal fun isCrossUserNotificationFailure(error: SecurityException): Boolean =
            error.message?.let { CROSS_USER_PERMISSION.containsMatchIn(it) } == true

        @JvmStatic
        internal fun rethrowUnlessCrossUser(error: SecurityException) {
            // A cross-user failure is logged as a warning and the method returns normally.
            if (!isCrossUserNotificationFailure(error)) throw error
            Log.w(TAG, "native_push_display_result result=honor_cross_user_ignored")
        }

        private const val TAG = "SafeFcmService"

        /**
         * Passes its arguments through to loadNativePushMedia, so the image loader can be supplied
         * by the caller.
         */
        @JvmStatic
        internal fun loadMedia(
            payload: NativePushPayload,
            foreground: Boolean,
            startedAtElapsedRealtimeMs: Long,
            imageLoader: (
                String,
                NativePushImageTarget,
                NativePushImageLoadPolicy,
                Long,
            ) -> NativePushImageResult,
        ): NativePushLoadedMedia = loadNativePushMedia(
            payload,
            foreground,
            startedAtElapsedRealtimeMs,
            imageLoader,
        )
    }
}

/**
 * The FCM receive action and the extras keys for the notification flags, each in its short and
 * legacy form.
 */
private const val ACTION_C2DM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE"
private const val FCM_NOTIFICATION_ENABLED = "gcm.n.e"
private const val FCM_NOTIFICATION_ENABLED_LEGACY = "gcm.notification.e"
private const val FCM_NOTIFICATION_NO_UI = "gcm.n.noui"
private const val FCM_NOTIFICATION_NO_UI_LEGACY = "gcm.notification.noui"

// For background default-UI pushes, returns a copy of the intent without the notification flags and
// with the normalized data as extras, so the message reaches onMessageReceived instead of the system tray.
internal fun rewriteBackgroundDefaultNotificationIntent(
    intent: Intent,
    isForeground: Boolean,
    nowMs: Long = System.currentTimeMillis(),
): Intent? {
    // Messages arriving in the foreground already reach onMessageReceived, so they are left alone.
    if (isForeground || intent.action != ACTION_C2DM_RECEIVE) return null
    val extras = intent.extras ?: return null
    // A message flagged noui does not ask for display, so the default handling keeps it.
    if (
        isNotificationFlagEnabled(extras, FCM_NOTIFICATION_NO_UI) ||
        isNotificationFlagEnabled(extras, FCM_NOTIFICATION_NO_UI_LEGACY)
    ) {
        return null
    }
    // If the extras cannot be parsed into a RemoteMessage, the original intent is used.
    val remoteMessage = runCatching { RemoteMessage(extras) }.getOrNull() ?: return null
    val notification = remoteMessage.notification ?: return null
    val data = normalizeNativePushData(
        data = remoteMessage.data,
        notificationTitle = notification.title,
        notificationBody = notification.body,
        notificationImageUrl = notification.imageUrl?.toString(),
    )
    val payload = NativePushPayload.parse(data, remoteMessage.messageId, nowMs)
    // Rejected payloads and any uiType other than 0 keep the default notification handling.
    if (payload !is NativePushDecision.Accepted || payload.payload.uiType != 0) return null
    // The copy leaves the original intent untouched.
    return Intent(intent).apply {
        removeExtra(FCM_NOTIFICATION_ENABLED)
        removeExtra(FCM_NOTIFICATION_ENABLED_LEGACY)
        // Normalized entries overwrite extras with the same key, for example adding
        // push_schema_version "1".
        data.forEach { (key, value) -> putExtra(key, value) }
    }
}

private fun isNotificationFlagEnabled(bundle: Bundle, key: String): Boolean {
    val value = bundle.getString(key)
    // Only "1" or "true" in any case counts as set; a missing key gives false.
    return value == "1" || value.equals("true", ignoreCase = true)
}

/**
 * Any character other than letters, digits, underscore, dot or hyphen is replaced by "?" before
 * key names are logged.
 */
private val unsafePushFieldCharacter = Regex("[^A-Za-z0-9_.-]")

internal fun inspectNativePushMessageShape(messageJson: String?): NativePushMessageShape {
    // Returns "missing" for an absent string and "invalid" for unparsable JSON, with "none" as
    // urlFields in both cases.
    if (messageJson == null) return NativePushMessageShape("missing", "none")
    val jsonObject = runCatching { JSONObject(messageJson) }
        .getOrElse { return NativePushMessageShape("invalid", "none") }
    // Keys are sorted and capped at 32, and each name is cut to 64 characters.
    val keys = jsonObject.keys().asSequence().toList().sorted().take(32)
    val fields = keys.map { it.take(64).replace(unsafePushFieldCharacter, "?") }
    val urlFields = keys.filter { key ->
        val value = jsonObject.opt(key) as? String ?: return@filter false
        value.trim().startsWith("http://", ignoreCase = true) ||
            value.trim().startsWith("https://", ignoreCase = true)
    }.map { it.take(64).replace(unsafePushFieldCharacter, "?") }
    return NativePushMessageShape(
        fields = fields.ifEmpty { listOf("none") }.joinToString(","),
        urlFields = urlFields.ifEmpty { listOf("none") }.joinToString(","),
    )
}

/**
 * Returns data unchanged unless the notification title and body and data["message"] are all
 * non-blank and push_schema_version is absent or trims to "1".
 */
fun normalizeNativePushData(
    data: Map<String, String>,
    notificationTitle: String?,
    notificationBody: String?,
    notificationImageUrl: String? = null,
): Map<String, String> {
    val title = notificationTitle?.takeIf { it.isNotBlank() } ?: return data
    val body = notificationBody?.takeIf { it.isNotBlank() } ?: return data
    val rawMessage = data["message"]?.takeIf { it.isNotBlank() } ?: return data
    val schemaVersion = data["push_schema_version"]
    // " 1 " passes the check; "2" returns the data untouched.
    if (schemaVersion != null && schemaVersion.trim() != "1") return data

    // The notification image only fills big_img_url when it is missing, null or a blank string.
    val message = notificationImageUrl
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.let { imageUrl ->
            runCatching { JSONObject(rawMessage) }
                .getOrNull()
                ?.takeIf { envelope ->
                    !envelope.has("big_img_url") ||
                        envelope.isNull("big_img_url") ||
                        (envelope.opt("big_img_url") as? String)?.isBlank() == true
                }
                ?.put("big_img_url", imageUrl)
                ?.toString()
        }
        ?: rawMessage

    // When nothing would be added or changed, the original map is returned.
    if (
        schemaVersion != null &&
        data.containsKey("title") &&
        data.containsKey("body") &&
        message == rawMessage
    ) {
        return data
    }

    // Only missing keys are filled, so existing title and body values win; data {message:"{}"}
    // with title "Hi" and body "Yo" gains push_schema_version "1", title "Hi" and body "Yo".
    return data.toMutableMap().apply {
        if (schemaVersion == null) this["push_schema_version"] = "1"
        if (!containsKey("title")) this["title"] = title
        if (!containsKey("body")) this["body"] = body
        if (message != rawMessage) this["message"] = message
    }
}

// The data pairs of a launch intent that a tapped FCM tray notification started, or null when the
// intent carries no FCM message.
internal fun firebaseNotificationClickData(intent: Intent): Map<String, String>? {
    // Without google.message_id in the extras, the intent is not treated as an FCM launch.
    val extras = intent.extras?.takeIf { it.containsKey("google.message_id") } ?: return null
    return RemoteMessage(extras).data
}

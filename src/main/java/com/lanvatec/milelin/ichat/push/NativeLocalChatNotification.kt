/*
 * Turns an argument map into a local chat notification and passes it to the shared push message
 * processor. The lambda from presenter reads the current analytics identity on each call. It
 * converts the arguments with toData and hands the result to a processor tagged LOCAL_IM. The
 * identity store and the processor are each created lazily on the first call and reused after
 * that. toData checks the text fields, hashes the identity together with the message id into a
 * unique id, and packs everything into string values.
 */
package com.lanvatec.milelin.ichat.push

import android.content.Context
import com.lanvatec.milelin.ichat.NativeNotificationSource
import com.lanvatec.milelin.ichat.NativePushMessageProcessor
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

object NativeLocalChatNotification {
    fun presenter(context: Context): (Map<*, *>) -> Unit {
        // The returned callback keeps only the application context, so it does not hold on to the
        // caller's context.
        val appContext = context.applicationContext
        val analyticsStore = lazy { NativePushAnalyticsContextStore(appContext) }
        val processor = lazy {
            NativePushMessageProcessor(
                context = appContext,
                source = NativeNotificationSource.LOCAL_IM,
            )
        }
        return { arguments ->
            val identity = analyticsStore.value.currentIdentity()
            processor.value.process(
                toData(arguments, identity),
                null,
                identity,
            )
        }
    }

    fun toData(
        arguments: Map<*, *>,
        identity: NativePushAnalyticsIdentity,
    ): Map<String, String> {
        val title = arguments.text("title") ?: throw IllegalArgumentException("title required")
        val body = arguments.text("body") ?: throw IllegalArgumentException("body required")
        // Without a messageId, a random UUID is hashed instead, so the unique_id differs on every
        // call.
        val messageId = arguments.text("messageId")
        // The conversation id is dropped when messageId is missing, so im_ext is only added for
        // messages that have an id.
        val conversationId = arguments.text("conversationId").takeIf { messageId != null }
        // Stable id derived from the user identity and the message id.
        val digest = MessageDigest.getInstance("SHA-256").digest(
            JSONObject()
                .put("uid", identity.uid)
                .put("sid", identity.sid)
                .put("isGuest", identity.isGuest)
                .put("messageId", messageId ?: UUID.randomUUID().toString())
                .toString()
                .toByteArray(Charsets.UTF_8),
        ).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val message = JSONObject()
            .put("unique_id", "local-im:$digest")
            .put("ui_type", 0)
            .put("in_app_notification", true)
            .apply {
                arguments.text("avatarUrl")?.let { put("avatar_url", it) }
                arguments.text("actionUrl")?.let { put("action_url", it) }
                conversationId?.let { put("im_ext", JSONObject().put("conversation_id", it)) }
            }
        // Every value is a string, so the message object is serialized to JSON text.
        return mapOf(
            "push_schema_version" to "1",
            "title" to title,
            "body" to body,
            "message" to message.toString(),
        )
    }

    private fun Map<*, *>.text(key: String): String? {
        // An absent or null key gives null, and a non-string value throws instead of being
        // converted.
        val value = this[key] ?: return null
        val text = value as? String ?: throw IllegalArgumentException("$key must be a string")
        // A whitespace-only value counts as missing, so a title of "  " fails with "title
        // required".
        return text.trim().takeIf(String::isNotEmpty)
    }
}

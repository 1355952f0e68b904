/*
 * Derives a stable notification identity for a conversation, where the same account fields and
 * conversation id always give the same tag and id, and the tag also serves as the aggregation key.
 */
package com.lanvatec.milelin.ichat.push

import java.nio.ByteBuffer
import java.security.MessageDigest

internal object NativePushConversationIdentity {
    private const val TAG_PREFIX = "native_chat_"

    fun create(
        account: NativePushAnalyticsIdentity,
        conversationId: String
    ): NativeNotificationIdentity {
        val digestBytes = MessageDigest.getInstance("SHA-256").digest(
            "${account.uid}|${account.sid}|${account.isGuest}|$conversationId"
                .toByteArray(Charsets.UTF_8)
        )
        val digest = digestBytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // Reads the first four digest bytes big-endian and clears the sign bit, so the id is never
        // negative.
        val id = ByteBuffer.wrap(digestBytes, 0, Int.SIZE_BYTES).int and Int.MAX_VALUE
        return NativeNotificationIdentity(tag = TAG_PREFIX + digest, id = id)
    }

    fun aggregationKey(identity: NativeNotificationIdentity): String =
        requireNotNull(identity.tag)
}

/*
 * Holds one reservation, and orderingKey builds a key from the notification tag and id when there
 * is no aggregation key.
 */
package com.lanvatec.milelin.ichat.push

internal data class NativePushConversationReservation(
    val identity: NativeNotificationIdentity,
    val aggregationKey: String?,
    val count: Int,
    val generation: Long,
    // 读取活动通知失败，计数未能从现有通知恢复。
    val recoveryFailed: Boolean = false
) {
    internal val orderingKey: String
        get() = aggregationKey ?: "notification:${identity.tag.orEmpty()}:${identity.id}"
}

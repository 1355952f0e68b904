/*
 * Describes one posted notification by tag and id, with post time, optional aggregation data and
 * the Notification object.
 */
package com.lanvatec.milelin.ichat.push

import android.app.Notification

internal data class NativeActiveNotification(
    val identity: NativeNotificationIdentity,
    val postTimeMs: Long,
    val aggregationKey: String? = null,
    val aggregationCount: Int = 0,
    val notification: Notification? = null,
) {
    val id: Int get() = identity.id
    val tag: String? get() = identity.tag

    /**
     * Builds an untagged entry with no aggregation key, a count of 0 and no Notification.
     */
    constructor(id: Int, postTimeMs: Long) : this(
        identity = NativeNotificationIdentity(tag = null, id = id),
        postTimeMs = postTimeMs,
    )
}

/*
 * Gives the reasons a notification is blocked: global or per-channel disablement.
 */
package com.lanvatec.milelin.ichat.push

enum class NativeNotificationBlockReason {
    GLOBAL_NOTIFICATIONS_DISABLED,
    CHANNEL_DISABLED,
}

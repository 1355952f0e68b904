/*
 * Names the two origins a native notification can come from.
 */
package com.lanvatec.milelin.ichat

internal enum class NativeNotificationSource {
    FCM,
    LOCAL_IM,
}

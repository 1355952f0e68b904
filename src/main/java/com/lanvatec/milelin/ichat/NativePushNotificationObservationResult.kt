/*
 * Names the possible outcomes of observing a native push notification.
 */
package com.lanvatec.milelin.ichat

internal enum class NativePushNotificationObservationResult {
    RECORDED,
    ALREADY_OBSERVED,
    IGNORED_FOREGROUND,
    IGNORED_DATA_ONLY,
    DROPPED,
}

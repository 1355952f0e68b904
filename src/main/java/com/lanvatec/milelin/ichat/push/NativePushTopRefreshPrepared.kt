/*
 * Pairs a built notification with a discard callback that does nothing by default.
 */
package com.lanvatec.milelin.ichat.push

import android.app.Notification

internal data class NativePushTopRefreshPrepared(
    val notification: Notification,
    val discard: () -> Unit = {},
)

/*
 * A single-method fun interface, so a lambda can supply finish().
 */
package com.lanvatec.milelin.ichat

internal fun interface NativePushBroadcastPendingResult {
    fun finish()
}

/*
 * Runs each given action while holding one shared private monitor, returning its result.
 */
package com.lanvatec.milelin.ichat.push

internal object NativeNotificationMutation {
    private val monitor = Any()

    fun <T> withLock(action: () -> T): T = synchronized(monitor, action)
}

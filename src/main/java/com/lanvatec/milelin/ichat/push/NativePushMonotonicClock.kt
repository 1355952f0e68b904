/*
 * A single-method source of elapsed milliseconds that can be supplied as a lambda.
 */
package com.lanvatec.milelin.ichat.push

internal fun interface NativePushMonotonicClock {
    fun elapsedRealtimeMs(): Long
}

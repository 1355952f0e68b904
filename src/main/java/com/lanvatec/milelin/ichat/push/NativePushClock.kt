/*
 * Single-method clock giving the current time in milliseconds, implementable as a lambda.
 */
package com.lanvatec.milelin.ichat.push

internal fun interface NativePushClock {
    fun nowMs(): Long
}

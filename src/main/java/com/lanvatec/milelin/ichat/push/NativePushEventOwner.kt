/*
 * Tells which side owns an event, each owner with its own lowercase string.
 */
package com.lanvatec.milelin.ichat.push

internal enum class NativePushEventOwner(val wireValue: String) {
    NATIVE("native"),
    FLUTTER("flutter"),
}

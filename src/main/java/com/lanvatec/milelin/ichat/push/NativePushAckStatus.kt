/*
 * Lists acknowledgement outcomes, each carrying a fixed camel-case wireValue string.
 */
package com.lanvatec.milelin.ichat.push

enum class NativePushAckStatus(val wireValue: String) {
    ACKED("acked"),
    ALREADY_ACKED("alreadyAcked"),
    STALE("stale")
}

/*
 * Outcome of handling a push: either accepted with its payload, or dropped with a reason and an
 * optional schema version.
 */
package com.lanvatec.milelin.ichat.push

internal sealed interface NativePushDecision {
    data class Accepted(val payload: NativePushPayload) : NativePushDecision

    data class Dropped(
        val reason: NativePushDropReason,
        val schemaVersion: String? = null
    ) : NativePushDecision
}

/*
 * Groups the optional merge snapshot, the conversation reservation and the chat display policy
 * into one value.
 */
package com.lanvatec.milelin.ichat

import com.lanvatec.milelin.ichat.push.NativePushConversationReservation
import com.lanvatec.milelin.ichat.push.NativePushMergeSnapshot

internal data class NativeChatDisplayPlan(
    val snapshot: NativePushMergeSnapshot?,
    val reservation: NativePushConversationReservation,
    val chatPolicy: NativeChatDisplayPolicy
)

/*
 * Holds an optional merge snapshot, an optional group key and a receive order.
 */
package com.lanvatec.milelin.ichat

import com.lanvatec.milelin.ichat.push.NativePushMergeSnapshot

internal data class NativeChatDisplayPolicy(
    val snapshot: NativePushMergeSnapshot?,
    val groupKey: String?,
    val receiveOrder: Long
)

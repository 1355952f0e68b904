/*
 * Handles one method-channel call and answers through the given result.
 */
package com.lanvatec.milelin.renderer_policy_bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

fun interface RendererPolicyBridgeDelegate {
    fun handle(
        call: MethodCall,
        result: MethodChannel.Result,
    )
}

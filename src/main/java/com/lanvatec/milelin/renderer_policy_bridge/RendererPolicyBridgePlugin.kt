/*
 * Opens the method channel "ichat/renderer_policy" when attached to an engine and forwards every
 * call to a process-wide delegate set on the companion. While no delegate is set, calls are
 * answered as not implemented. Detaching clears the handler and drops the channel.
 */
package com.lanvatec.milelin.renderer_policy_bridge

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class RendererPolicyBridgePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(
            binding.binaryMessenger,
            "ichat/renderer_policy",
        ).also { it.setMethodCallHandler(this) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The volatile field is read once, so the null check and the call use the same delegate
        // even if another thread changes it.
        val current = delegate
        if (current == null) {
            result.notImplemented()
            return
        }

        current.handle(call, result)
    }

    companion object {
        @Volatile
        var delegate: RendererPolicyBridgeDelegate? = null
    }
}

package com.example.custom_channel_event

import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** CustomChannelEventPlugin */
class CustomChannelEventPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The channel name must match the one the Dart side opens, or calls never reach this handler.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "custom_channel_event")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${Build.VERSION.RELEASE}")
    } else if (call.method == "disableWebViewTouch") {
      result.success(disableWebViewTouch())
    } else if (call.method == "ableWebViewTouch") {
      result.success(ableWebViewTouch())
    } else {
      // Unknown method names answer notImplemented, which the Dart side receives as a
      // MissingPluginException.
      result.notImplemented()
    }
  }

  private fun disableWebViewTouch(): Boolean? {

    return null
  }
  private fun ableWebViewTouch(): Boolean? {


    return null
  }



  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clearing the handler stops the engine from dispatching further calls to this instance.
    channel.setMethodCallHandler(null)
  }
}

/*
 * Connects RoomMemoryMonitor to Flutter. A method channel forwards a fixed set of call names, with
 * map arguments, to the monitor and replies with its payload. An event channel pushes monitor
 * payloads to Dart while a listener is subscribed. The constructor initializes the monitor before
 * it wires either handler, and dispose detaches both handlers and the monitor listener.
 */
package com.lanvatec.milelin.ichat

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class RoomMemoryChannel(
    messenger: BinaryMessenger,
    context: Context,
) : EventChannel.StreamHandler {

    private val method = MethodChannel(messenger, "linky/room_memory")
    private val events = EventChannel(messenger, "linky/room_memory/events")
    private var sink: EventChannel.EventSink? = null

    // Bumped on dispose so results of calls still in flight are dropped.
    private var generation = 0
    /**
     * The listener is kept in one field so unlisten gets the same instance that listen registered.
     */
    private val listener: (Map<String, Any?>) -> Unit = { payload ->
        sink?.success(payload)
    }

    init {
        RoomMemoryMonitor.initialize(context)
        method.setMethodCallHandler { call, result ->
            if (!METHODS.contains(call.method)) {
                result.notImplemented()
                return@setMethodCallHandler
            }
            // Once dispose bumps generation, a late payload is dropped and that result is never
            // answered.
            val callGeneration = generation
            // Arguments that are not a map reach the monitor as null.
            RoomMemoryMonitor.execute(call.method, call.arguments as? Map<String, Any?>) { payload ->
                if (callGeneration == generation) result.success(payload)
            }
        }
        events.setStreamHandler(this)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
        RoomMemoryMonitor.listen(listener)
    }

    override fun onCancel(arguments: Any?) {
        RoomMemoryMonitor.unlisten(listener)
        sink = null
    }

    fun dispose() {
        generation += 1
        // Reuses onCancel to unregister the listener and clear the sink.
        onCancel(null)
        method.setMethodCallHandler(null)
        events.setStreamHandler(null)
    }

    private companion object {
        /**
         * Any other call name gets notImplemented.
         */
        val METHODS = setOf("sample", "checkpoint", "exits", "clearContext", "probePressure")
    }
}

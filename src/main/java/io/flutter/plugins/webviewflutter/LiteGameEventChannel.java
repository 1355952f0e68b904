/*
 * Provides the event stream named liteGameChannel. registerWith builds the EventChannel on the
 * plugin binding's messenger and installs a new instance as its stream handler. The channel and
 * the current sink are static, so every instance writes to the one sink that onListen stores when
 * Dart subscribes. onCancel or clearStreamHandler clears that sink. Events sent while nothing is
 * listening are discarded.
 */
package io.flutter.plugins.webviewflutter;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;

public class LiteGameEventChannel implements EventChannel.StreamHandler{

    public static  final String CHANNEL = "liteGameChannel";
    public static volatile  EventChannel channel;
    public static volatile EventChannel.EventSink liteGameSink;


    public static LiteGameEventChannel registerWith(FlutterPlugin.FlutterPluginBinding binding){
        LiteGameEventChannel.channel = new EventChannel(binding.getBinaryMessenger(),LiteGameEventChannel.CHANNEL);
        LiteGameEventChannel streamHandler = new LiteGameEventChannel();
        LiteGameEventChannel.channel.setStreamHandler(streamHandler);
        return  streamHandler;

    }

    @Override
    public void onListen(Object args, EventChannel.EventSink events) {
        LiteGameEventChannel.liteGameSink = events;
    }

    @Override
    public void onCancel(Object args) {
        LiteGameEventChannel.liteGameSink = null;
    }


    public  void sendEvent(Object params){
        // With no listener the event is dropped, not queued.
        if(LiteGameEventChannel.liteGameSink != null) {
            LiteGameEventChannel.liteGameSink.success(params);
        }
    }

    public static void clearStreamHandler() {
        if (channel != null) {
            // Detaching the handler stops further onListen and onCancel callbacks from this
            // channel.
            channel.setStreamHandler(null);
        }
        liteGameSink = null;
    }
}

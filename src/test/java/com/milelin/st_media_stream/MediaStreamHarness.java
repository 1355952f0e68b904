package com.milelin.st_media_stream;

import com.jalbetec.model.StreamAppIdInfo;
import com.jalbetec.utils.StreamContext;
import com.lanvatec.milelin.ichat.DartProbe;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import org.robolectric.RuntimeEnvironment;

/** The host side of the plugin tests: attaches the plugin to an engine and talks Dart. */
final class MediaStreamHarness {
    final FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
    final BinaryMessenger messenger = engine.getDartExecutor();

    MediaStreamHarness() {
        DartProbe.listen(false);
        // As GeneratedPluginRegistrant's engine.getPlugins().add does, with the binding built here
        // from the application context.
        new StMediaStreamPlugin().onAttachedToEngine(
                new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), engine));
    }

    String call(String channel, String method, String json) {
        return DartProbe.call(messenger, channel, method, DartProbe.parse(json)).toString();
    }

    String media(String method, String json) {
        return call("st_media_stream", method, json);
    }

    /** Listens to the events, then makes the voice-chat user and enters room 1001 as user u1. */
    void enterRoom(String engineParameter) {
        call("st_media_stream_events", "listen", null);
        media("setAppName", "{\"appName\":\"ichat\"}");
        giveAppIds();
        media("initVoiceChatUser", null);
        media("setStreamerStreamEngineParameter", "{\"parameter\":" + org.json.JSONObject.quote(engineParameter) + "}");
        media("init", "{\"userId\":\"u1\"}");
        media("enterRoom", "{\"roomId\":\"1001\"}");
    }

    /** The events native code sent on st_media_stream_events so far. */
    static String events() {
        return DartProbe.received().toString();
    }

    /**
     * The deployment's engine app ids, which the sources do not hold: plain test values, given to
     * the stream context as the app would after the plugin made it.
     */
    static void giveAppIds() {
        StreamContext context = StreamContext.getInstance();
        context.setAppIdEncrypted(false);
        for (String key : new String[] {"zego", "zegoplus", "zorro_live", "zorro_chat"}) {
            StreamAppIdInfo info = new StreamAppIdInfo();
            info.appId = "1234";
            info.appSign = "0a0b";
            context.appIdInfoMap.put(key, info);
        }
    }
}

/*
 * Bridges Flutter method calls to static SyroDexSDK calls and pushes SDK callbacks back to Dart as
 * events. onMethodCall dispatches by method name: most cases call the SDK and reply null at once,
 * while init replies only when the SDK listener reports success or failure. Every outgoing event
 * goes through sendEvent, which posts to the main thread and drops events while no Dart listener
 * holds the event sink. The plugin makes one instance per activity attach, and the static instance
 * lets game views build callback listeners that share this instance's sink.
 */
package com.milelin.third_game;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.syrodex.sdk.QuantumGameInfo;
import net.syrodex.sdk.SyroDexApiExtended;
import net.syrodex.sdk.SyroDexSDK;
import net.syrodex.sdk.SyroDexSDKListener;

/**
 * Connects the "third_game" method channel to the static SyroDexSDK calls. SDK callbacks go
 * back to Dart on one event channel, each as a map with "event" and an optional "data".
 */
public class SyroDexGameImpl implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    private static final String TAG = "SyroDexGameImpl";

    /**
     * Holds the most recently constructed object; dispose clears it only when it still points to
     * that object, so an older instance can never clear a newer one made on reattach.
     */
    private static SyroDexGameImpl instance;

    private final Activity activity;
    /**
     * Posting through this handler puts every sink call and init reply on the main thread,
     * whatever thread the SDK calls back on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by onListen and cleared by onCancel or dispose; sendEvent reads it only inside its
     * main-thread runnables.
     */
    private EventChannel.EventSink eventSink;

    public SyroDexGameImpl(Activity activity) {
        this.activity = activity;
        instance = this;
    }

    public static SyroDexGameImpl getInstance() {
        return instance;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Unknown method names get notImplemented. Init replies later, and every other case
        // replies synchronously once the SDK call returns.
        switch (call.method) {
            case "init":
                handleInit(call, result);
                break;
            case "setUserInfo":
                handleSetUserInfo(call, result);
                break;
            case "getActiveGameList":
                handleGetActiveGameList(result);
                break;
            case "help":
                SyroDexSDK.help();
                result.success(null);
                break;
            case "sendText":
                String text = call.argument("text");
                SyroDexSDK.sendText(text);
                result.success(null);
                break;
            case "updateCoin":
                SyroDexSDK.updateCoin();
                result.success(null);
                break;
            case "setMusicVolume":
                // A missing volume skips the SDK call but still replies success; the Double from
                // Dart is narrowed to float, e.g. 0.5 becomes 0.5f.
                Double musicVol = call.argument("volume");
                if (musicVol != null) {
                    SyroDexSDK.music(musicVol.floatValue());
                }
                result.success(null);
                break;
            case "setSoundVolume":
                Double soundVol = call.argument("volume");
                if (soundVol != null) {
                    SyroDexSDK.sound(soundVol.floatValue());
                }
                result.success(null);
                break;
            case "clearCache":
                SyroDexSDK.clearCache();
                result.success(null);
                break;
            case "closeGame":
                SyroDexSDK.closeGame();
                result.success(null);
                break;
            case "closeRoom":
                SyroDexSDK.closeRoom();
                result.success(null);
                break;
            case "joinMicrophone":
                SyroDexSDK.joinMicrophone();
                result.success(null);
                break;
            case "leaveMicrophone":
                SyroDexSDK.leaveMicrophone();
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    private void handleInit(MethodCall call, MethodChannel.Result result) {
        String appId = call.argument("appId");
        String appKey = call.argument("appKey");
        // Boolean.TRUE.equals treats a missing or null flag as false, so only an explicit true
        // turns on test mode or caching.
        boolean isTest = Boolean.TRUE.equals(call.argument("isTest"));
        boolean cacheGame = Boolean.TRUE.equals(call.argument("cacheGame"));

        // Message channel reply must only be invoked once, even if the listener fires repeatedly.
        final AtomicBoolean replied = new AtomicBoolean(false);

        SyroDexSDK.init(activity, appId, appKey, isTest, cacheGame, new SyroDexSDKListener() {
            @Override
            public void onInitComplete() {
                mainHandler.post(() -> {
                    // Whichever of onInitComplete or onInitFailed runs first sends the reply; a
                    // later callback of either kind still emits its event but sends no second
                    // reply.
                    if (replied.compareAndSet(false, true)) {
                        replySuccess(result);
                    }
                    sendEvent("onInitComplete", null);
                });
            }

            @Override
            public void onInitFailed() {
                mainHandler.post(() -> {
                    if (replied.compareAndSet(false, true)) {
                        replyError(result);
                    }
                    sendEvent("onInitFailed", null);
                });
            }

            @Override
            public void onGameCacheProgress(boolean success, int gameId, float progress) {
                // Cache progress is not forwarded
            }

            @Override
            public void onGameCacheComplete(boolean success, int gameId) {
                // Cache completion is not forwarded
            }
        });
    }

    /**
     * Flutter's Result throws IllegalStateException if a reply was already submitted; catching and
     * logging it keeps a late callback from crashing the main thread.
     */
    private void replySuccess(MethodChannel.Result result) {
        try {
            result.success(null);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Ignoring stale init success reply", e);
        }
    }

    private void replyError(MethodChannel.Result result) {
        try {
            // Dart receives the error code INIT_FAILED with no details object.
            result.error("INIT_FAILED", "SDK initialization failed", null);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Ignoring stale init error reply", e);
        }
    }

    private void handleSetUserInfo(MethodCall call, MethodChannel.Result result) {
        String uid = call.argument("uid");
        String token = call.argument("token");
        String roomId = call.argument("roomId");
        String lang = call.argument("lang");
        // All four values go through as given, including null for any key Dart leaves out.
        SyroDexSDK.setUserInfo(uid, token, roomId, lang);
        result.success(null);
    }

    private void handleGetActiveGameList(MethodChannel.Result result) {
        // A null list from the SDK gives Dart an empty list; each game becomes a map of gameId and
        // name, kept in the SDK's order.
        List<QuantumGameInfo> games = SyroDexSDK.getActiveGameList();
        List<Map<String, Object>> list = new ArrayList<>();
        if (games != null) {
            for (QuantumGameInfo game : games) {
                Map<String, Object> map = new HashMap<>();
                map.put("gameId", game.gameId);
                map.put("name", game.name);
                list.add(map);
            }
        }
        result.success(list);
    }

    /**
     * Create a SyroDexApiExtended listener for game open calls.
     * Events are forwarded to the Dart side via EventChannel.
     */
    public SyroDexApiExtended createGameCallback() {
        // Each call returns a new listener, but all of them send through this instance's
        // sendEvent, so events reach whichever Dart listener holds the sink when they are
        // delivered. Most callbacks map to an event of the same name; pay and closeGame become
        // onPay and onCloseGame.
        return new SyroDexApiExtended() {

            @Override
            public void onReady() {
                sendEvent("onReady", null);
            }

            @Override
            public void onNotLeave() {
                sendEvent("onNotLeave", null);
            }

            @Override
            public void onSitDown() {
                sendEvent("onSitDown", null);
            }

            @Override
            public void onSitDownFailed() {
                sendEvent("onSitDownFailed", null);
            }

            @Override
            public void onStandUp() {
                sendEvent("onStandUp", null);
            }

            @Override
            public void onHelp() {
                sendEvent("onHelp", null);
            }

            @Override
            public void onCloseRoomComplete() {
                sendEvent("onCloseRoomComplete", null);
            }

            @Override
            public void onLoadComplete() {
                sendEvent("onLoadComplete", null);
            }

            @Override
            public void loadGameProgress(float progress) {
                // Game loading progress is not forwarded
            }

            @Override
            public void sound(double musicVolume, double soundVolume) {
                // Volume notification from SDK
            }

            @Override
            public void pay() {
                sendEvent("onPay", null);
            }

            @Override
            public void closeGame() {
                sendEvent("onCloseGame", null);
            }

            @Override
            public void gameEvent(String eventName, String eventData) {
                // Both strings are wrapped in one map, e.g. gameEvent("score", "10") arrives as
                // {event: onGameEvent, data: {eventName: score, eventData: 10}}.
                Map<String, Object> data = new HashMap<>();
                data.put("eventName", eventName);
                data.put("eventData", eventData);
                sendEvent("onGameEvent", data);
            }
        };
    }

    // EventChannel.StreamHandler implementation
    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Called through the plugin's stream handler, which forwards its own onListen and onCancel
        // here and replays a stored sink when a new instance is created.
        this.eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        this.eventSink = null;
    }

    public void sendEvent(String event, Object data) {
        // The sink is checked inside the posted runnable, so an event queued before onCancel or
        // dispose is dropped instead of going to a cleared sink.
        mainHandler.post(() -> {
            if (eventSink == null) return;
            Map<String, Object> map = new HashMap<>();
            map.put("event", event);
            // A null data leaves the data key out entirely instead of sending it as null.
            if (data != null) {
                map.put("data", data);
            }
            eventSink.success(map);
        });
    }

    public void dispose() {
        this.eventSink = null;
        // Leaves the static reference alone if a newer instance has already replaced it.
        if (instance == this) {
            instance = null;
        }
    }
}

/*
 * Checks both directions of the bridge between a game web page and the Flutter app. A local
 * GameServer supplies the config. Init, user info, the active game list and a game_view platform
 * view then bring up the SDK's WebView. Calls on the JsBridge registered as QNBridge must arrive
 * on third_game_events in order, and each app call must load its javascript: URL into the WebView.
 * The test ends by clearing the cache and closing the game from both sides, and the @After method
 * stops the server.
 */
package com.milelin.third_game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import java.io.File;
import java.util.List;
import net.syrodex.sdk.GameServer;
import net.syrodex.sdk.JsBridge;
import net.syrodex.sdk.SyroDexSDK;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GameBridgeTest {
    /**
     * Assigned by the test; stopServer dereferences it, so every test must start a server.
     */
    private GameServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void gameAndAppTalkThroughTheBridge() throws Exception {
        // Started before the harness so that init can fetch its config; the false fourth argument
        // gives the config that loads, while ThirdGameInitTest passes true for the failing case.
        server = new GameServer(0, "demo", "7", false).start().use();
        GameHarness game = new GameHarness(new ThirdGamePlugin());
        game.call("third_game_events", "listen", null);
        assertEquals("null", game.init("{\"appId\":\"demo\",\"appKey\":\"7\",\"isTest\":true}"));
        game.call("third_game", "setUserInfo", "{\"uid\":\"u1\"}");
        assertEquals("[{\"gameId\":7,\"name\":\"Lucky\"}]", game.call("third_game", "getActiveGameList", null).toString());
        game.call("flutter/platform_views", "create",
                "{\"id\":1,\"viewType\":\"plugins.third_game/game_view\",\"params\":{\"gameId\":7,\"isActiveGame\":true,\"gameMode\":\"half\"}}");
        WebView webView = SyroDexSDK.webView;
        ShadowWebView shadow = shadowOf(webView);

        // game to app
        JsBridge bridge = (JsBridge) shadow.getJavascriptInterface("QNBridge");
        // Events already sent during init are counted, so only those caused by the four bridge
        // calls are compared.
        int before = GameHarness.sent("third_game_events").size();
        bridge.ready();
        bridge.sitDown();
        bridge.pay();
        bridge.gameEvent("score", "{\"v\":1}");
        List<String> events = GameHarness.sent("third_game_events");
        events = events.subList(before, events.size());
        assertEquals(4, events.size());
        assertEquals("event {\"event\":\"onReady\"}", events.get(0));
        assertEquals("event {\"event\":\"onSitDown\"}", events.get(1));
        assertEquals("event {\"event\":\"onPay\"}", events.get(2));
        // The score payload arrives as a string, so its quotes are escaped inside eventData.
        assertTrue(events.get(3).contains("\"eventName\":\"score\"") && events.get(3).contains("\"eventData\":\"{\\\"v\\\":1}\""));

        // app to game
        String[][] calls = {
            {"sendText", "{\"text\":\"it's\"}", "javascript:lx_sdk.sendText('it\\'s')"},
            {"updateCoin", null, "javascript:lx_sdk.updateCoin()"},
            {"setMusicVolume", "{\"volume\":0.5}", "javascript:lx_sdk.music(0.5)"},
            {"setSoundVolume", "{\"volume\":0.25}", "javascript:lx_sdk.sound(0.25)"},
            {"setMusicVolume", "{}", "javascript:lx_sdk.sound(0.25)"},
            {"help", null, "javascript:lx_sdk.help()"},
            {"joinMicrophone", null, "javascript:lx_sdk.joinMicrophone()"},
            {"leaveMicrophone", null, "javascript:lx_sdk.leaveMicrophone()"},
            {"closeRoom", null, "javascript:lx_sdk.closeRoom()"},
        };
        // Each row holds a method, its JSON argument and the URL expected last. The apostrophe in
        // it's is escaped for the JavaScript string. setMusicVolume without a volume still answers
        // null but loads nothing, so the last URL stays the sound call.
        for (String[] call : calls) {
            assertEquals("null", game.call("third_game", call[0], call[1]).toString());
            assertEquals(call[0], call[2], shadow.getLastLoadedUrl());
        }
        game.call("third_game", "clearCache", null);
        assertTrue(shadow.wasClearCacheCalled());
        // The qn_caches directory is emptied on disk as well, not only the WebView cache.
        assertEquals(0, new File(game.activity.getCacheDir(), "qn_caches").list().length);

        // The game-side close is reported as onCloseGame; the app-side closeGame after it must
        // destroy the WebView and clear SyroDexSDK.webView.
        bridge.closeGame();
        assertTrue(GameHarness.sent("third_game_events").contains("event {\"event\":\"onCloseGame\"}"));
        game.call("third_game", "closeGame", null);
        assertTrue(shadow.wasDestroyCalled());
        assertNull(SyroDexSDK.webView);
    }
}

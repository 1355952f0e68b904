/*
 * Opens a game through the game_view platform view against a local GameServer and checks how its
 * page is loaded. After init and user info, a view for game 1 in hd mode must report
 * onOpenGameSuccess, load the hd index page with query parameters, register QNBridge, and let the
 * WebView client answer the page request from the SDK's cache. An unknown game id reports
 * onOpenGameFailed, and disposing a view destroys its WebView.
 */
package com.milelin.third_game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import java.io.ByteArrayOutputStream;
import java.util.List;
import net.syrodex.sdk.CacheWebViewClient;
import net.syrodex.sdk.GameServer;
import net.syrodex.sdk.JsBridge;
import net.syrodex.sdk.SyroDexSDK;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
    private GameServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void gameViewOpensTheGameFromTheCachedPackage() throws Exception {
        server = new GameServer(0, "demo", "7", false).start().use();
        GameHarness game = new GameHarness(new ThirdGamePlugin());
        game.call("third_game_events", "listen", null);
        assertEquals("null", game.init("{\"appId\":\"demo\",\"appKey\":\"7\",\"isTest\":true}"));
        // The token, roomId and lang are sent as well, but the URL check covers only the leading
        // v, platform and uid parameters.
        game.call("third_game", "setUserInfo", "{\"uid\":\"u1\",\"token\":\"t\",\"roomId\":\"r9\",\"lang\":\"de\"}");

        // gameMode hd selects the hd folder of the game, and create replies with the view id.
        assertEquals("1", game.call("flutter/platform_views", "create",
                "{\"id\":1,\"viewType\":\"plugins.third_game/game_view\",\"params\":{\"gameId\":1,\"gameMode\":\"hd\"}}").toString());
        List<String> events = GameHarness.sent("third_game_events");
        // Only the latest event on the channel is checked, with the full list as the failure
        // message.
        assertTrue(events.toString(), events.get(events.size() - 1).contains("\"event\":\"onOpenGameSuccess\""));

        ShadowWebView webView = shadowOf(SyroDexSDK.webView);
        String page = server.url() + "/games/pond/hd/index.html";
        // Only the prefix up to uid=u1& is compared, since more parameters follow; platform
        // carries the appId demo.
        assertTrue(webView.getLastLoadedUrl(), webView.getLastLoadedUrl().startsWith(page + "?v=3&platform=demo&uid=u1&"));
        assertTrue(webView.getJavascriptInterface("QNBridge") instanceof JsBridge);
        // the client serves the game's files from the SDK's cache
        WebResourceResponse response = ((CacheWebViewClient) webView.getWebViewClient())
                .shouldInterceptRequest(SyroDexSDK.webView, page + "?v=3");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // transferTo copies the whole stream, so the body can be searched as UTF-8 text.
        response.getData().transferTo(body);
        // The request carried only v=3 and still gets the hd page, typed text/html and holding its
        // title.
        assertEquals("text/html", response.getMimeType());
        assertTrue(body.toString("UTF-8").contains("<title>Pond HD</title>"));

        // Game 99 must fail to open, which shows as the latest event.
        game.call("flutter/platform_views", "create",
                "{\"id\":2,\"viewType\":\"plugins.third_game/game_view\",\"params\":{\"gameId\":99}}");
        events = GameHarness.sent("third_game_events");
        assertTrue(events.get(events.size() - 1).contains("\"event\":\"onOpenGameFailed\""));
    }

    @Test
    public void disposingTheViewClosesItsGame() throws Exception {
        server = new GameServer(0, "demo", "7", false).start().use();
        GameHarness game = new GameHarness(new ThirdGamePlugin());
        assertEquals("null", game.init("{\"appId\":\"demo\",\"appKey\":\"7\",\"isTest\":true}"));
        game.call("third_game", "setUserInfo", "{\"uid\":\"u1\",\"token\":\"t\",\"roomId\":\"r9\",\"lang\":\"de\"}");
        game.call("flutter/platform_views", "create",
                "{\"id\":1,\"viewType\":\"plugins.third_game/game_view\",\"params\":{\"gameId\":1}}");
        ShadowWebView webView = shadowOf(SyroDexSDK.webView);

        // Disposing platform view 1 must destroy the SDK's WebView and clear its static reference.
        game.call("flutter/platform_views", "dispose", "{\"id\":1}");
        assertTrue(webView.wasDestroyCalled());
        assertNull(SyroDexSDK.webView);
    }
}

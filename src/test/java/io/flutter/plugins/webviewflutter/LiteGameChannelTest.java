/*
 * Robolectric test that opens a webview platform view through GameHarness and takes the JsBridge
 * and NativeBridge objects registered on it for JavaScript. It checks that their calls reach
 * liteGameChannel as events, in call order, only between Dart's listen and cancel.
 */
package io.flutter.plugins.webviewflutter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import com.milelin.third_game.GameHarness;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LiteGameChannelTest {

    @Test
    public void bridgeMessagesReachDartWhileItListens() throws Exception {
        GameHarness dart = new GameHarness(new WebViewFlutterPlugin());
        dart.call("flutter/platform_views", "create", "{\"id\":3,\"viewType\":\"plugins.flutter.io/webview\"}");
        // Id 3 matches the id passed to create, and the shadow exposes the JavaScript interfaces
        // added to this WebView.
        ShadowWebView webView = shadowOf((WebView) dart.engine.getPlatformViewsController().getView(3).getView());
        JsBridge js = (JsBridge) webView.getJavascriptInterface("JsBridge");
        NativeBridge nativeBridge = (NativeBridge) webView.getJavascriptInterface("NativeBridge");

        dart.call("liteGameChannel", "listen", null);
        js.recharge();
        js.quit();
        nativeBridge.gameLoaded("{\"game\":\"lite\"}");
        nativeBridge.getConfig("config");
        List<String> expected = Arrays.asList("event \"recharge\"", "event \"quit\"",
                "event \"{\\\"game\\\":\\\"lite\\\"}\"", "event \"config\"");
        assertEquals(expected, GameHarness.sent("liteGameChannel"));

        dart.call("liteGameChannel", "cancel", null);
        // After cancel this call must add no event, so the sent list still equals expected.
        nativeBridge.destroy("dropped");
        assertEquals(expected, GameHarness.sent("liteGameChannel"));
    }
}

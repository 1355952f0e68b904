// Stand-in for the webview_flutter plugin as the app patched it: it holds the static
// liteGameEventChannel, registers it on attach, and gives each WebView it creates (platform view
// "plugins.flutter.io/webview", creation param "initialUrl") the JsBridge and NativeBridge
// JavaScript interfaces.
package io.flutter.plugins.webviewflutter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import java.util.Map;

public class WebViewFlutterPlugin implements FlutterPlugin {
    public static final String VIEW_TYPE = "plugins.flutter.io/webview";

    public static LiteGameEventChannel liteGameEventChannel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        liteGameEventChannel = LiteGameEventChannel.registerWith(binding);
        binding.getPlatformViewRegistry().registerViewFactory(VIEW_TYPE, new PlatformViewFactory(StandardMessageCodec.INSTANCE) {
            @Override
            public PlatformView create(Context context, int viewId, Object args) {
                final WebView webView = createWebView(context);
                // Only initialUrl is read from the creation params. The plugin also applies the
                // settings, JavaScript channel names and user agent sent with them, which this
                // stub ignores.
                Object url = args instanceof Map ? ((Map<?, ?>) args).get("initialUrl") : null;
                if (url instanceof String) {
                    webView.loadUrl((String) url);
                }
                return new PlatformView() {
                    @Override
                    public View getView() {
                        return webView;
                    }

                    @Override
                    public void dispose() {
                        webView.destroy();
                    }
                };
            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    static WebView createWebView(Context context) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(context), "JsBridge");
        webView.addJavascriptInterface(new NativeBridge(context), "NativeBridge");
        return webView;
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        LiteGameEventChannel.clearStreamHandler();
    }
}

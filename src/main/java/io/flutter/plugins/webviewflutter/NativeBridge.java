/*
 * JavaScript-callable methods that forward their string argument unchanged, on the main looper, to
 * Dart over WebViewFlutterPlugin.liteGameEventChannel. All four methods send only the message
 * itself, so the Dart side can tell getConfig, destroy, gameRecharge and gameLoaded apart only by
 * the message text. This differs from JsBridge, which sends fixed event names.
 */
package io.flutter.plugins.webviewflutter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

class NativeBridge {
    private Context ctx;

    NativeBridge(Context ctx) {
        this.ctx = ctx;
    }

    @JavascriptInterface
    public void getConfig(final String msg) {

        // The parameter is final so the posted Runnable can capture it, and the post moves the
        // send from the WebView's JavaScript thread onto the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                WebViewFlutterPlugin.liteGameEventChannel.sendEvent(msg);

            }
        });
    }

    @JavascriptInterface
    public void destroy(final String msg) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                WebViewFlutterPlugin.liteGameEventChannel.sendEvent(msg);
            }
        });
    }

    @JavascriptInterface
    public void gameRecharge(final String msg){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                WebViewFlutterPlugin.liteGameEventChannel.sendEvent(msg);
            }
        });
    }

    @JavascriptInterface
    public void gameLoaded(final String msg){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                WebViewFlutterPlugin.liteGameEventChannel.sendEvent(msg);
            }
        });
    }

}

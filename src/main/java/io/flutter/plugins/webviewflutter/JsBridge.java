/*
 * Methods callable from WebView JavaScript, each sending a fixed event name, recharge or quit, to
 * Dart through WebViewFlutterPlugin.liteGameEventChannel.
 */
package io.flutter.plugins.webviewflutter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

class JsBridge {
    private Context ctx;

    JsBridge(Context ctx) {
        this.ctx = ctx;
    }
    
    @JavascriptInterface
    public void recharge(){
        // JavaScript interface calls run on a WebView thread, so the send is posted to the main
        // looper, where Flutter platform channels are meant to be used.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                WebViewFlutterPlugin.liteGameEventChannel.sendEvent("recharge");
            }
        });
    }
    
    @JavascriptInterface
    public void quit(){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                WebViewFlutterPlugin.liteGameEventChannel.sendEvent("quit");
            }
        });
    }
}

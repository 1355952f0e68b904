// Stand-in for the flutter_facebook_auth plugin: a sign-in plugin with no service behind it; it attaches and detaches.
package app.meedu.flutter_facebook_auth;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class FlutterFacebookAuthPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}

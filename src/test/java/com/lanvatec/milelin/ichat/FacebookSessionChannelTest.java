/*
 * Robolectric test that starts MainActivity and signs in through the flutter_facebook_auth
 * plugin's channel. It then checks that app/facebook_session clears the current access token and
 * answers unknown methods as not implemented. Last, app/fb_plugin_recovery must report ready with
 * the auth plugin still on the engine.
 */
package com.lanvatec.milelin.ichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.meedu.flutter_facebook_auth.FlutterFacebookAuthPlugin;
import com.facebook.AccessToken;
import io.flutter.embedding.engine.FlutterEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookSessionChannelTest {
    @Test
    public void clearsTheSessionAndRecoversTheAuthPlugin() {
        FlutterEngine engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
        // Signed in through the flutter_facebook_auth plugin, as Dart does.
        DartProbe.call(engine.getDartExecutor(), "app.meedu/flutter_facebook_auth", "login",
                java.util.Map.of("permissions", java.util.List.of("email", "public_profile"), "loginBehavior", "NATIVE_WITH_FALLBACK"));

        // The first clear is expected to answer true because the login above left a session; the
        // second, on a session already cleared, is expected to answer false.
        assertEquals("true", DartProbe.call(engine.getDartExecutor(), "app/facebook_session", "clearSessionInBackground", null).toString());
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("false", DartProbe.call(engine.getDartExecutor(), "app/facebook_session", "clearSessionInBackground", null).toString());
        assertEquals("not implemented", DartProbe.call(engine.getDartExecutor(), "app/facebook_session", "logIn", null).toString());

        // ensureReady must answer true and leave FlutterFacebookAuthPlugin attached to the engine,
        // which the next assertion checks.
        assertEquals("true", DartProbe.call(engine.getDartExecutor(), "app/fb_plugin_recovery", "ensureReady", null).toString());
        assertTrue(engine.getPlugins().has(FlutterFacebookAuthPlugin.class));
    }
}

/*
 * Robolectric tests that each start MainActivity and call one small channel through DartProbe,
 * then check its replies. They cover platform version and WebView touch on custom_channel_event,
 * real and faked ages on age_check, and the video sizes reported once decoders are added. They
 * also cover TikTok authorize with and without the app installed, and better_player after init.
 * tiktokLogin repeats the steps of start by hand because it needs the controller to deliver a new
 * intent.
 */
package com.lanvatec.milelin.ichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The small plugins GeneratedPluginRegistrant attaches to MainActivity's engine. */
@RunWith(RobolectricTestRunner.class)
public class SmallPluginsTest {
    /**
     * DartProbe.listen(false) is called before the activity is built, as in every test here that
     * starts MainActivity.
     */
    private static DartExecutor start() {
        DartProbe.listen(false);
        return Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    @Test
    public void customChannelEvent() {
        DartExecutor dart = start();
        assertEquals("\"Android 15\"", DartProbe.call(dart, "custom_channel_event", "getPlatformVersion", null).toString());
        assertEquals("null", DartProbe.call(dart, "custom_channel_event", "disableWebViewTouch", null).toString());
        assertEquals("not implemented", DartProbe.call(dart, "custom_channel_event", "nothing", null).toString());
    }

    @Test
    public void ageCheck() {
        DartExecutor dart = start();
        Map<?, ?> real = (Map<?, ?>) DartProbe.call(dart, "age_check", "getAge", null).value;
        assertEquals(0, real.get("err_code"));
        // A fake age of 16 yields status 1, both bounds 16 and a fixed fake install id.
        Map<?, ?> minor = (Map<?, ?>) DartProbe.call(dart, "age_check", "fakeAge", Collections.singletonMap("fakeAge", 16)).value;
        assertEquals(Arrays.asList(1, 16, 16, "fake_install_id"),
                Arrays.asList(minor.get("user_status"), minor.get("age_lower"), minor.get("age_upper"), minor.get("install_id")));
        // A non-numeric fake age falls back to status 0 with a lower bound of 19.
        Map<?, ?> byDefault = (Map<?, ?>) DartProbe.call(dart, "age_check", "fakeAge", Collections.singletonMap("fakeAge", "x")).value;
        assertEquals(Arrays.asList(0, 19), Arrays.asList(byDefault.get("user_status"), byDefault.get("age_lower")));
    }

    @Test
    public void videoPlayerFit() {
        // Decoders are registered before the activity starts so the size query can see them.
        AppConsole.Session.addVideoDecoders();
        DartExecutor dart = start();
        Object sizes = DartProbe.call(dart, "video_player_fit", "getDeviceVideoSupportDimensions", null).value;
        assertEquals(Arrays.asList("1920x1088", "4096x2304"), sizes);
    }

    @Test
    public void tiktokLogin() {
        Map<String, Object> args = new HashMap<>();
        args.put("clientKey", "client-key");
        args.put("redirectUri", "https://app.example/tiktok/callback");
        DartProbe.listen(false);
        org.robolectric.android.controller.ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        DartExecutor dart = activity.get().getFlutterEngine().getDartExecutor();
        // Without the TikTok package installed, authorize answers false.
        assertEquals("false", DartProbe.call(dart, "tiktok_login_flutter", "authorize", args).toString());

        PackageInfo tiktok = new PackageInfo();
        tiktok.packageName = "com.zhiliaoapp.musically";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(tiktok);
        // With the package installed, authorize answers true and starts an activity, which is
        // taken up below.
        assertEquals("true", DartProbe.call(dart, "tiktok_login_flutter", "authorize", args).toString());
        // The redirect back resolves to the running singleTop MainActivity.
        activity.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        java.util.List<String> callbacks = DartProbe.received().stream()
                .filter(line -> line.startsWith("tiktok_login_flutter onAuthCallback")).collect(java.util.stream.Collectors.toList());
        // Exactly two callbacks: the first carries error code -11000, and one of them carries an
        // auth code with the basic scope and a code verifier.
        assertEquals(2, callbacks.size());
        assertTrue(callbacks.get(0).contains("\"errorCode\":-11000"));
        String granted = callbacks.stream().filter(line -> line.contains("authCode\":\"")).findFirst().get();
        assertTrue(granted.contains("\"grantedPermissions\":\"user.info.basic\"") && granted.contains("\"codeVerifier\":\""));
    }

    @Test
    public void betterPlayerLoadsItsPluginOnFirstRealCall() {
        DartExecutor dart = start();
        // init answers null, and create and play must then answer with success.
        assertEquals("null", DartProbe.call(dart, "better_player_channel", "init", null).toString());
        assertEquals("success", DartProbe.call(dart, "better_player_channel", "create", null).kind);
        assertEquals("success", DartProbe.call(dart, "better_player_channel", "play", null).kind);
    }
}

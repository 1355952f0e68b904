/*
 * Robolectric test of the ichat/renderer_policy channel across two starts. The first start
 * replaces the policy with one rule choosing skia for models starting with robolectric and caches
 * a GPU name. After the first decision is forgotten, the second start must run the engine with
 * Impeller disabled and report the rule and the GPU. Once the user shows as locked, getDecision
 * must fail with USER_LOCKED.
 */
package com.lanvatec.milelin.ichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.UserManager;
import io.flutter.embedding.engine.FlutterEngine;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RendererPolicyChannelTest {
    /**
     * Expires one day (86,400,000 ms) after the test starts, and the app version range 0 to
     * 99999999 lets the rule apply across that whole range.
     */
    private static final String SKIA_FOR_THIS_MODEL = "{\"version\":3,\"expireAt\":" + (System.currentTimeMillis() + 86_400_000L)
            + ",\"rules\":[{\"id\":\"robo_skia\",\"reason\":\"test device\",\"renderer\":\"skia\",\"enabled\":true,"
            + "\"appVersionMin\":0,\"appVersionMax\":99999999,\"modelPrefixes\":[\"robolectric\"]}]}";

    private static FlutterEngine start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
    }

    @Test
    public void replacedPolicyDecidesTheNextStartAndIsLockedBeforeUnlock() throws Exception {
        AppProcess.restart();
        FlutterEngine engine = start();
        assertEquals("true", DartProbe.call(engine.getDartExecutor(), "ichat/renderer_policy", "replacePolicy",
                Collections.singletonMap("policy", SKIA_FOR_THIS_MODEL)).toString());
        assertEquals("true", DartProbe.call(engine.getDartExecutor(), "ichat/renderer_policy", "cacheGpu",
                Collections.singletonMap("gpu", "Mali-G52")).toString());
        // A GPU named unknown is refused with false, and the Mali-G52 cached just before is what
        // telemetry reports later.
        assertEquals("false", DartProbe.call(engine.getDartExecutor(), "ichat/renderer_policy", "cacheGpu",
                Collections.singletonMap("gpu", "unknown")).toString());

        // Forgetting the first start's decision lets the second start decide afresh, which the
        // shell argument check below depends on.
        AppProcess.forgetRendererDecision();
        engine = start();

        assertTrue(engine.getShellArgs().contains("--enable-impeller=false"));
        Map<?, ?> telemetry = (Map<?, ?>) DartProbe.call(engine.getDartExecutor(), "ichat/renderer_policy", "getDecision", null).value;
        assertEquals("skia", telemetry.get("renderer_requested"));
        assertEquals("robo_skia", telemetry.get("rule_id"));
        assertEquals("Mali-G52", telemetry.get("gpu"));

        UserManager users = (UserManager) RuntimeEnvironment.getApplication().getSystemService(Context.USER_SERVICE);
        // Marks the user as not yet unlocked, the state before first unlock in which
        // credential-protected storage cannot be read.
        shadowOf(users).setUserUnlocked(false);

        DartProbe.Reply reply = DartProbe.call(engine.getDartExecutor(), "ichat/renderer_policy", "getDecision", null);

        assertEquals("USER_LOCKED", reply.code);
    }
}

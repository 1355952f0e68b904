/*
 * Robolectric tests that drive the PAG plugin through its method channel as Dart would, using
 * DartProbe to make calls and read back what the plugin sends. Each test writes a three-byte file
 * as the PAG asset and attaches the plugin to a fresh FlutterEngine. The tests then check player
 * creation, calls keyed by texture, frame flush counters and the end-of-animation event. They also
 * check the error codes for a missing player, an unloadable file and an engine destroyed while a
 * call is pending.
 */
package com.example.flutter_pag_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.lanvatec.milelin.ichat.DartProbe;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlutterPagPluginTest {
    /** An engine with the plugin attached, as GeneratedPluginRegistrant does, and a PAG file at pag. */
    private static DartExecutor attach(File pag) throws Exception {
        // DartProbe starts listening before the engine is built, so DartProbe.received() can later
        // show what the plugin sent.
        DartProbe.listen(false);
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.getPlugins().add(new FlutterPagPlugin());
        Files.write(pag.toPath(), new byte[] {'P', 'A', 'G'});
        return engine.getDartExecutor();
    }

    @Test
    public void playsAPagFileOnATexture() throws Exception {
        File pag = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gift.pag");
        DartExecutor dart = attach(pag);

        Map<String, Object> init = new HashMap<>();
        init.put("path", pag.getPath());
        init.put("autoPlay", true);
        // initPag answers with a map whose textureId keys every later call for this player; the
        // second test also reads its duration.
        Map<?, ?> player = (Map<?, ?>) DartProbe.call(dart, "flutter_pag_plugin", "initPag", init).value;
        long textureId = ((Number) player.get("textureId")).longValue();
        // With autoPlay set, an onAnimationStart event must arrive on PAGCallback carrying the
        // same textureId.
        assertTrue(DartProbe.received().stream().anyMatch(line -> line.startsWith("flutter_pag_plugin PAGCallback")
                && line.contains("\"PAGEvent\":\"onAnimationStart\"") && line.contains("\"textureId\":" + textureId)));

        Map<String, Object> point = new HashMap<>();
        point.put("textureId", textureId);
        point.put("x", 1.0);
        point.put("y", 2.0);
        assertEquals("[]", DartProbe.call(dart, "flutter_pag_plugin", "getLayersUnderPoint", point).toString());
        Map<?, ?> stats = (Map<?, ?>) DartProbe.call(dart, "flutter_pag_plugin", "getFlushStats", point).value;
        assertTrue(stats.containsKey("flush_attempts") && stats.containsKey("process_flush_attempts"));
        assertEquals("null", DartProbe.call(dart, "flutter_pag_plugin", "release", point).toString());
        // The texture was just released, so start on it must fail with no_player.
        assertEquals("no_player", DartProbe.call(dart, "flutter_pag_plugin", "start", point).code);

        init.put("path", new File(pag.getParentFile(), "missing.pag").getPath());
        // A path with no file behind it makes initPag fail with load_failed instead of returning a
        // player.
        assertEquals("load_failed", DartProbe.call(dart, "flutter_pag_plugin", "initPag", init).code);
    }

    @Test
    public void setProgressFlushesAFrameAndTheEndComesWithTime() throws Exception {
        File pag = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gift.pag");
        DartExecutor dart = attach(pag);
        Map<String, Object> init = new HashMap<>();
        init.put("path", pag.getPath());
        Map<?, ?> player = (Map<?, ?>) DartProbe.call(dart, "flutter_pag_plugin", "initPag", init).value;
        Map<String, Object> call = new HashMap<>();
        call.put("textureId", player.get("textureId"));
        // Creating the player without autoPlay still flushes one frame; flushChanged polls because
        // that flush happens on a worker thread.
        assertEquals(1, flushChanged(dart, call, 1));

        call.put("progress", 0.5);
        DartProbe.call(dart, "flutter_pag_plugin", "setProgress", call);
        // setProgress(0.5) must add exactly one changed flush, bringing the count to 2.
        assertEquals(2, flushChanged(dart, call, 2));

        DartProbe.call(dart, "flutter_pag_plugin", "start", call);
        // Dividing duration by 1000 and idling that many milliseconds treats it as microseconds;
        // the looper is advanced far enough for the animation to reach its end.
        shadowOf(Looper.getMainLooper()).idleFor(((Number) player.get("duration")).longValue() / 1000, TimeUnit.MILLISECONDS);
        assertTrue(DartProbe.received().stream().anyMatch(line -> line.contains("\"PAGEvent\":\"onAnimationEnd\"")));
    }

    /** Frames are flushed on the player's worker thread: waits (5 s at most) until flush_changed reaches atLeast. */
    private static long flushChanged(DartExecutor dart, Map<String, Object> call, long atLeast) throws InterruptedException {
        // The deadline uses wall-clock time because the worker thread runs in real time. On
        // timeout the last count is returned, and the caller's assertEquals reports the shortfall.
        long deadline = System.currentTimeMillis() + 5_000;
        while (true) {
            Map<?, ?> stats = (Map<?, ?>) DartProbe.call(dart, "flutter_pag_plugin", "getFlushStats", call).value;
            long changed = ((Number) stats.get("flush_changed")).longValue();
            if (changed >= atLeast || System.currentTimeMillis() > deadline) {
                return changed;
            }
            Thread.sleep(5);
        }
    }

    @Test
    public void engineDetachedWhileInitPagIsPendingAnswersInitFailed() throws Exception {
        File pag = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gift.pag");
        DartProbe.listen(false);
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.getPlugins().add(new FlutterPagPlugin());
        Files.write(pag.toPath(), new byte[] {'P', 'A', 'G'});
        Map<String, Object> init = new HashMap<>();
        init.put("path", pag.getPath());
        AtomicReference<String> reply = new AtomicReference<>();
        engine.getDartExecutor().callFromDart("flutter_pag_plugin", "initPag", init, new MethodChannel.Result() {
            @Override
            public void success(Object result) { reply.set("success"); }

            @Override
            public void error(String code, String message, Object details) { reply.set(code); }

            @Override
            public void notImplemented() { reply.set("not implemented"); }
        });
        // The engine is destroyed before the main looper runs, so the initPag call is still
        // pending across the detach, and the plugin must answer it with init_failed.
        engine.destroy();
        long deadline = System.currentTimeMillis() + 5_000;
        // The loop idles the looper because the reply may be posted to the main thread. It stops
        // after 5 s, so a missing reply fails the assertion instead of hanging.
        while (reply.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals("init_failed", reply.get());
    }
}

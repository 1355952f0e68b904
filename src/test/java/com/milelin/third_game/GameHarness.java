package com.milelin.third_game;

import android.app.Activity;
import com.lanvatec.milelin.ichat.DartProbe;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** An engine on an activity with plugins added as GeneratedPluginRegistrant adds them; Dart is DartProbe. */
public final class GameHarness {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final FlutterEngine engine = new FlutterEngine(activity);

    public GameHarness(FlutterPlugin... plugins) {
        DartProbe.listen(false);
        engine.attachToActivity(activity);
        for (FlutterPlugin plugin : plugins) {
            engine.getPlugins().add(plugin);
        }
    }

    public DartProbe.Reply call(String channel, String method, String json) {
        return DartProbe.call(engine.getDartExecutor(), channel, method, DartProbe.parse(json));
    }

    /**
     * Calls third_game init and waits for its reply, which comes once the SDK has its config (its
     * https probes of the game domain take a second or more against the plain HTTP test server).
     */
    public String init(String json) throws InterruptedException {
        AtomicReference<String> reply = new AtomicReference<>();
        engine.getDartExecutor().callFromDart("third_game", "init", DartProbe.parse(json), new MethodChannel.Result() {
            @Override
            public void success(Object result) { reply.set(String.valueOf(result)); }

            @Override
            public void error(String code, String message, Object details) { reply.set("error " + code); }

            @Override
            public void notImplemented() { reply.set("not implemented"); }
        });
        await(() -> reply.get() != null);
        return reply.get();
    }

    /** What native code sent on the channel, as "method json" strings. */
    public static List<String> sent(String channel) {
        ShadowLooper.idleMainLooper();
        List<String> out = new ArrayList<>();
        for (String line : DartProbe.received()) {
            if (line.startsWith(channel + " ")) {
                out.add(line.substring(channel.length() + 1));
            }
        }
        return out;
    }

    /** Runs the main looper until the condition holds (30 s at most). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}

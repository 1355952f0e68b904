/*
 * Robolectric test of the linky/room_memory channel and its event stream. A deep sample must
 * include the native heap and a nonzero PSS, and a checkpoint is stored as JSON in
 * room_memory_observability with a pid added and the scene left out. The first pressure probe must
 * carry sequence number 1. Once a listener subscribes, the two trim callbacks must produce exactly
 * one pressure event.
 */
package com.lanvatec.milelin.ichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RoomMemoryChannelTest {
    @Test
    public void samplesCheckpointsAndSendsPressureEvents() throws Exception {
        AppProcess.restart();
        DartProbe.listen(false);
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();

        Map<?, ?> sample = (Map<?, ?>) DartProbe.call(dart, "linky/room_memory", "sample", java.util.Collections.singletonMap("deep", true)).value;
        assertTrue(sample.containsKey("native_heap"));
        assertTrue(((Number) sample.get("pss")).longValue() != 0);

        Map<String, Object> checkpoint = new HashMap<>();
        checkpoint.put("session_hash", "s1");
        checkpoint.put("in_room", true);
        // A 101-character scene, which the stored context must leave out.
        checkpoint.put("scene", "x".repeat(101));
        assertEquals("{}", DartProbe.call(dart, "linky/room_memory", "checkpoint", checkpoint).toString());
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("room_memory_observability", 0).getString("context", "");
        assertTrue(stored.contains("\"session_hash\":\"s1\"") && stored.contains("\"pid\"") && !stored.contains("scene"));

        Map<?, ?> probe = (Map<?, ?>) DartProbe.call(dart, "linky/room_memory", "probePressure", null).value;
        // The first probe after the restart above is expected to carry sequence number 1.
        assertEquals(1L, probe.get("sample_seq"));
        assertTrue(probe.containsKey("java_heap_used") && probe.containsKey("status"));
        assertEquals("not implemented", DartProbe.call(dart, "linky/room_memory", "nothing", null).toString());

        // Subscribes to the event channel first so the trim callbacks below have a listener.
        DartProbe.call(dart, "linky/room_memory/events", "listen", null);
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // Runs queued main-looper work so posted events reach DartProbe before the check.
        ShadowLooper.idleMainLooper();
        // Level 15 is TRIM_MEMORY_RUNNING_CRITICAL; the list must hold just this event, so the
        // UI-hidden trim sends nothing on this stream.
        assertEquals(java.util.Collections.singletonList("linky/room_memory/events event {\"pressure\":true,\"level\":15}"),
                DartProbe.received().stream().filter(line -> line.startsWith("linky/room_memory/events")).collect(Collectors.toList()));
    }
}

/*
 * Robolectric test of LiveMainStreamerQosChecker. Its inputs are a faked streamer whose video QoS
 * stays fixed, thresholds served by a local AMSServer, and a listener that records bad and warn
 * notifications. The test waits until the fetched thresholds are stored in the checker's
 * preferences, then advances the main looper so the checker can sample. It expects exactly one
 * bad-quality report, for hd video, and no warning.
 */
package com.jalbetec.qos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.jalbetec.AMSServer;
import com.jalbetec.Fakes;
import com.jalbetec.listener.RoomStreamQosListener;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.user.LiveMainStreamerInterface;
import com.jalbetec.utils.StreamContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LiveMainStreamerQosCheckerTest {
    /**
     * The faked 300 kbps and 8 fps fall below the hd bitrate 800 and fps 15 but stay above
     * warn_bitrate 100, so a bad report is expected and a warning is not.
     */
    private static final String THRESHOLDS =
            "{\"window\":4000,\"notifyDelta\":0,\"v1\":{\"hd\":{\"bitrate\":800,\"fps\":15,\"warn_bitrate\":100}}}";

    /**
     * The thresholds come from the QoS server; an hd stream averaging 300 kbps at 8 fps over the
     * 4 s window (two samples) is reported as bad quality.
     */
    @Test
    public void fetchedThresholdsFlagBadPushQuality() throws Exception {
        StreamContext.getInstance().init(RuntimeEnvironment.getApplication());
        StreamerStreamEngineParameter parameter = new StreamerStreamEngineParameter();
        // A 720x1280 video makes the stream the hd class, which the thresholds' hd entry covers.
        parameter.videoParameter.width = 720;
        parameter.videoParameter.height = 1280;
        parameter.videoParameter.bitrateKbps = 1200;
        QosStats stats = new QosStats("video_local");
        stats.netBr = 300;
        stats.expectBr = -1;
        stats.fps = 8;
        Map<String, Object> answers = new HashMap<>();
        answers.put("getVideoQos", stats);
        answers.put("getStreamEngineType", "zorro");
        // Methods not in answers return zero or null through Fakes.
        LiveMainStreamerInterface streamer = Fakes.fake(LiveMainStreamerInterface.class, answers);
        List<String> events = new ArrayList<>();
        RoomStreamQosListener listener = new RoomStreamQosListener() {
            @Override
            public void onNotifyBadPushQuality(boolean hdVideo) {
                events.add("bad hd=" + hdVideo);
            }

            @Override
            public void onWarnBadPushQuality() {
                events.add("warn");
            }
        };
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("LiveMainStreamerQosChecker", Context.MODE_PRIVATE);

        LiveMainStreamerQosChecker checker = new LiveMainStreamerQosChecker(streamer, parameter, listener);
        try (AMSServer server = new AMSServer().put("/qos/live/quality", THRESHOLDS).use()) {
            checker.start();
            AMSServer.Request request = server.take();
            assertNotNull(request);
            assertEquals("/qos/live/quality", request.path);
            // The saved KEY_LIVE_QUALITY_CONFIG shows the thresholds have arrived; the server
            // closes only after that.
            for (int i = 0; i < 500 && prefs.getString("KEY_LIVE_QUALITY_CONFIG", null) == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        // Twelve seconds of looper time give the checker's timed sampling room to fill the 4 s
        // window and report. stop() follows, so no later sample adds events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        checker.stop();

        assertEquals(Collections.singletonList("bad hd=true"), events);
    }
}

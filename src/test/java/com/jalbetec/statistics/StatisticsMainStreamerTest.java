/*
 * Checks what StatisticsMainStreamer posts to the QoS server by driving its session calls against
 * an AMSServer the SDK is pointed at with use(). Each test sets up the StreamContext singleton and
 * a fake peer whose method results come from a map, runs onCreate, optional events and release
 * inside the server's try block, and takes one request before the server closes. The body is
 * newline-separated query-string records, so assertions look at prefixes and key=value fragments
 * rather than whole lines. The PK test moves Robolectric's shadowed clock so the reported duration
 * is exact.
 */
package com.jalbetec.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalbetec.AMSServer;
import com.jalbetec.Fakes;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.utils.StreamContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StatisticsMainStreamerTest {

    /**
     * A streamer session's records reach the QoS server when it is released, each behind the
     * session header (user, live id, engine).
     */
    @Test
    public void sessionRecordsAreReported() throws Exception {
        StreamContext.getInstance().init(RuntimeEnvironment.getApplication());
        // The country code surfaces as app_country, right after userId in each record's prefix.
        StreamContext.getInstance().setCountryCode("ID");
        Map<String, Object> answers = new HashMap<>();
        // Keys are peer method names and values what the fake returns for them; getUserId feeds
        // both userId and the session_id prefix "1001_".
        answers.put("getUserId", "1001");
        answers.put("getStreamEngineType", "zorro");
        answers.put("getStreamEngineSDKVersion", "1.0");
        BasePeerInterface peer = Fakes.fake(BasePeerInterface.class, answers);
        StreamerStreamEngineParameter parameter = new StreamerStreamEngineParameter();
        // The mixed stream id is what records carry as liveId.
        parameter.mixedStreamId = "777";

        AMSServer.Request request;
        try (AMSServer server = new AMSServer().use()) {
            StatisticsMainStreamer.INSTANCE.onCreate(peer, parameter, false, false);
            // Records are only sent on release, so take() must come after it or it would wait for
            // a request that has not been made.
            StatisticsMainStreamer.INSTANCE.release();
            request = server.take();
        }

        assertNotNull(request);
        assertEquals("POST", request.method);
        assertEquals("/qos/live/publish", request.path);
        // Each line is one record, and every record repeats the session header checked in the
        // loop.
        List<String> lines = Arrays.asList(request.body.split("\n"));
        for (String line : lines) {
            assertTrue(line, line.startsWith("userId=1001&app_country=ID&session_id=1001_"));
            assertTrue(line, line.contains("&liveId=777&") && line.contains("&sdk_type=zorro&"));
        }
        // The create record may sit anywhere, but release must be the last record in the body.
        assertTrue(request.body, lines.stream().anyMatch(l -> l.contains("&type=create&")));
        assertTrue(request.body, lines.get(lines.size() - 1).contains("&type=release&"));
    }

    /** The first remote video frame after a PK request is reported as the PK render time. */
    @Test
    public void pkRenderIsReported() throws Exception {
        StreamContext.getInstance().init(RuntimeEnvironment.getApplication());
        Map<String, Object> answers = new HashMap<>();
        answers.put("getUserId", "1001");
        BasePeerInterface peer = Fakes.fake(BasePeerInterface.class, answers);

        AMSServer.Request request;
        try (AMSServer server = new AMSServer().use()) {
            StatisticsMainStreamer.INSTANCE.onCreate(peer, new StreamerStreamEngineParameter(), false, false);
            StatisticsMainStreamer.INSTANCE.onPK(peer, "request", "2002");
            // The shadowed clock moves exactly 800 ms between the PK request and the first remote
            // frame, so duration=800 is deterministic; code=2002 is the remote user passed to both
            // calls.
            ShadowSystemClock.advanceBy(Duration.ofMillis(800));
            StatisticsMainStreamer.INSTANCE.onRemoteVideo("2002");
            StatisticsMainStreamer.INSTANCE.release();
            request = server.take();
        }

        assertNotNull(request);
        assertTrue(request.body, request.body.contains("&type=pk&msg=render&code=2002&duration=800&"));
    }
}

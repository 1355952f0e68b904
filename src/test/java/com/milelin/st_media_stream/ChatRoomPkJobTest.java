/*
 * Runs preparePk, startPk and stopPk on st_media_stream after entering room 1001. It then searches
 * the events received on st_media_stream_events for pkReady, pkStop, and a pkStart that carries
 * local room 1001 and remote room 2002.
 */
package com.milelin.st_media_stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job D: a chat-room PK, prepared, started and stopped, with its events. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomPkJobTest {
    @Test
    public void pkReadyStartStop() {
        MediaStreamHarness host = new MediaStreamHarness();
        host.enterRoom("{}");
        assertEquals("null", host.media("preparePk", "{\"pkStreamType\":\"1\"}"));
        assertEquals("null", host.media("startPk", "{\"roomId\":\"2002\",\"pkId\":\"pk9\",\"durationSec\":300}"));
        assertEquals("null", host.media("stopPk", "{\"pkStreamType\":\"1\"}"));
        String events = MediaStreamHarness.events();
        assertTrue(events, events.contains("\"event\":\"pkReady\""));
        // The whole pkStart object, key order included, must appear as a substring. The remote
        // room comes from startPk's roomId, and the local room comes from enterRoom.
        assertTrue(events, events.contains("{\"data\":{\"localRoomId\":\"1001\",\"remoteRoomId\":\"2002\"},\"type\":\"pkState\",\"event\":\"pkStart\"}"));
        assertTrue(events, events.contains("\"event\":\"pkStop\""));
    }
}

/*
 * Drives the accompaniment methods of the st_media_stream channel through MediaStreamHarness after
 * entering room 1001 and switching role. It checks each reply string: "null" for plain successes,
 * numbers for the queries, and an error for setGuideVolume without its volume argument.
 */
package com.milelin.st_media_stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job C: accompaniment in the voice-chat room, from playAccompany to the scores. */
@RunWith(RobolectricTestRunner.class)
public class AccompanimentJobTest {
    @Test
    public void accompanimentThroughTheScores() {
        MediaStreamHarness host = new MediaStreamHarness();
        host.enterRoom("{}");
        // Role "0" is set before playAccompany is called.
        host.media("switchRole", "{\"role\":\"0\"}");
        assertEquals("null", host.media("playAccompany", "{\"path\":\"/sdcard/song.m4a\",\"guidePath\":\"/sdcard/guide.m4a\",\"startPosition\":1000}"));
        // No audio decoder here: the chat audio server knows no duration (-1) and plays nothing.
        assertEquals("-1", host.media("getAccompanyDuration", null));
        assertEquals("0", host.media("accompanyIsPlaying", null));
        assertEquals("null", host.media("setAccompanyVolume", "{\"volume\":40}"));
        assertEquals("null", host.media("setGuideVolume", "{\"volume\":0.5}"));
        // Without the volume key, the reply is an error starting with MEDIA_STREAM_ERROR instead
        // of "null".
        assertTrue(host.media("setGuideVolume", "{}").startsWith("error MEDIA_STREAM_ERROR"));
        assertEquals("null", host.media("setAccompanyPosition", "{\"position\":2000}"));
        assertEquals("null", host.media("pauseAccompany", null));
        assertEquals("null", host.media("resumeAccompany", null));
        // Both scores read 0, matching the note above that nothing is played.
        assertEquals("0", host.media("getAllScore", null));
        assertEquals("0", host.media("getAverageScore", null));
        assertEquals("null", host.media("sendMediaSideInfoAccompanyStop", null));
        assertEquals("null", host.media("stopAccompany", null));
    }
}

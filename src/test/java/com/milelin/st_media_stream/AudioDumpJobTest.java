/*
 * Calls the audio-dump methods of st_media_stream in order: path, enable, force, duration limit,
 * start and stop, and expects "null" from each. It then checks that a duration-limit call without
 * its duration key answers with an error.
 */
package com.milelin.st_media_stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job E: the audio dump of the voice-chat room. */
@RunWith(RobolectricTestRunner.class)
public class AudioDumpJobTest {
    @Test
    public void dumpStartsAndStops() {
        MediaStreamHarness host = new MediaStreamHarness();
        host.enterRoom("{}");
        assertEquals("null", host.media("setAudioDataDumpPath", "{\"path\":\"/sdcard/dump\"}"));
        assertEquals("null", host.media("enableAudioDataDump", "{\"enable\":true}"));
        assertEquals("null", host.media("setForceDumpAudioData", "{\"force\":true}"));
        assertEquals("null", host.media("setDumpAudioDataDurationLimit", "{\"duration\":120}"));
        assertEquals("null", host.media("startDumpAudio", null));
        assertEquals("null", host.media("stopDumpAudio", null));
        // This is the same method as above without the duration key, so the reply starts with
        // error MEDIA_STREAM_ERROR.
        assertTrue(host.media("setDumpAudioDataDurationLimit", "{}").startsWith("error MEDIA_STREAM_ERROR"));
    }
}

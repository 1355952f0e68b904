package com.milelin.st_media_stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvatec.milelin.ichat.DartProbe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job B: the voice-chat room through st_media_stream, on zorro (the default) and on zego. */
@RunWith(RobolectricTestRunner.class)
public class VoiceChatRoomJobTest {
    @Test
    public void roomOnZorro() {
        MediaStreamHarness host = new MediaStreamHarness();
        host.call("st_media_stream_events", "listen", null);
        host.media("setAppName", "{\"appName\":\"ichat\"}");
        MediaStreamHarness.giveAppIds();
        assertEquals("null", host.media("initVoiceChatUser", null));
        assertEquals("null", host.media("setStreamerStreamEngineParameter", "{\"parameter\":\"{}\"}"));
        assertEquals("null", host.media("init", "{\"userId\":\"u1\"}"));
        assertEquals("null", host.media("enterRoom", "{\"roomId\":\"1001\"}"));
        assertEquals("[]", host.media("getAudioSpeakers", null));
        assertEquals("null", host.media("switchRole", "{\"role\":\"0\"}"));
        assertEquals("[\"u1\"]", host.media("getAudioSpeakers", null));
        assertTrue(DartProbe.received().toString(), DartProbe.received().stream().anyMatch(
                line -> line.startsWith("st_media_stream_events event") && line.contains("roleChanged")));
        assertTrue(host.media("switchRole", "{\"role\":\"9\"}").startsWith("error MEDIA_STREAM_ERROR"));
        assertEquals("null", host.media("enableGroupMode", "{\"enable\":true}"));
        assertEquals("null", host.media("setGroupID", "{\"groupId\":\"7\"}"));
        assertEquals("null", host.media("muteLocalAudio", "{\"mute\":true}"));
        assertEquals("null", host.media("muteRemoteAudio", "{\"userId\":\"u2\",\"mute\":true}"));
        assertEquals("null", host.media("enableAudioNS", "{\"enable\":true}"));
        assertEquals("null", host.media("setVoiceVolume", "{\"volume\":80}"));
        assertEquals("null", host.media("exitRoom", null));
        assertEquals("null", host.media("deinit", null));
    }

    @Test
    public void roomOnZego() {
        MediaStreamHarness host = new MediaStreamHarness();
        host.media("setAppName", "{\"appName\":\"ichat\"}");
        MediaStreamHarness.giveAppIds();
        host.media("initVoiceChatUser", null);
        host.media("setStreamerStreamEngineParameter", "{\"parameter\":\"{\\\"streamEngine\\\":\\\"zego\\\"}\"}");
        assertEquals("null", host.media("init", "{\"userId\":\"u1\"}"));
        assertEquals("null", host.media("enterRoom", "{\"roomId\":\"1001\"}"));
        assertEquals("null", host.media("switchRole", "{\"role\":\"0\"}"));
        assertEquals("null", host.media("exitRoom", null));
    }
}

/*
 * Runs the voice-chat room through the harness, on the default engine and on a second engine
 * picked by streamEngine. On the default engine the speaker list starts empty and gains u1 once
 * the role switches to 0, and a role of 9 is rejected. A run of room settings, exit and deinit
 * must each answer null. The second test switches engines inside the room and checks that the
 * speaker list follows the engine in use.
 */
package com.milelin.st_media_stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job B: the voice-chat room through st_media_stream, on zorro (the default) and on zego. */
@RunWith(RobolectricTestRunner.class)
public class VoiceChatRoomJobTest {
    @Test
    public void roomOnZorro() {
        MediaStreamHarness host = new MediaStreamHarness();
        // An empty JSON object leaves the engine at its default.
        host.enterRoom("{}");
        assertEquals("[]", host.media("getAudioSpeakers", null));
        assertEquals("null", host.media("switchRole", "{\"role\":\"0\"}"));
        assertEquals("[\"u1\"]", host.media("getAudioSpeakers", null));
        assertTrue(MediaStreamHarness.events(), MediaStreamHarness.events().contains("\"event\":\"roleChanged\""));
        // Role 9 is not accepted, so the reply is an error, checked by prefix only.
        assertTrue(host.media("switchRole", "{\"role\":\"9\"}").startsWith("error MEDIA_STREAM_ERROR"));
        for (String call : new String[] {"enableGroupMode {\"enable\":true}", "setGroupID {\"groupId\":\"7\"}",
                "muteLocalAudio {\"mute\":true}", "muteRemoteAudio {\"userId\":\"u2\",\"mute\":true}",
                "muteAllRemoteAudio {\"remoteRoomId\":\"1001\",\"mute\":true}", "setVoiceMute {\"mute\":true}",
                "enableAudioNS {\"enable\":true}", "enableAudioAES {\"enable\":true}", "enableAudioAGC {\"enable\":true}",
                "enableSoft3A {\"enable\":false}", "setVoiceVolume {\"volume\":80}", "setRemoteAudioVolume {\"volume\":60}",
                "setStreamerMaxCount {\"count\":8}", "enableVoiceBackToHeadphone {\"enable\":true}",
                "exitRoom", "deinit"}) {
            // Each entry is a method name and an optional JSON argument, split at the first space;
            // exitRoom and deinit carry no argument and so pass null.
            String[] parts = call.split(" ", 2);
            // The whole call string is the failure message, naming the step that failed.
            assertEquals(call, "null", host.media(parts[0], parts.length > 1 ? parts[1] : null));
        }
    }

    @Test
    public void roomOnZego() {
        MediaStreamHarness host = new MediaStreamHarness();
        host.enterRoom("{\"streamEngine\":\"zego\"}");
        assertEquals("null", host.media("switchRole", "{\"role\":\"0\"}"));
        // On this engine the speaker list stays empty even after the switch to role 0.
        assertEquals("[]", host.media("getAudioSpeakers", null));
        // Back to zorro in the room: the speakers come from the zorro engine again.
        assertEquals("null", host.media("switchStreamEngine", "{\"engineType\":\"zorro\"}"));
        assertEquals("[\"u1\"]", host.media("getAudioSpeakers", null));
        assertTrue(MediaStreamHarness.events(), MediaStreamHarness.events().contains("\"event\":\"roleChanged\""));
        assertEquals("null", host.media("exitRoom", null));
    }
}

/*
 * Robolectric round-trip tests of the side-info helpers, which gather entries from several
 * MediaSideInfo sources and serialize them for sending. The video test appends the data as an SEI
 * NAL unit after a frame, unpacks it by hand and checks each entry by its type key. The audio test
 * serializes to a string and checks which entries are sent again and when the sender is told to
 * stop.
 */
package com.jalbetec.sei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalbetec.utils.JSONExtObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SideInfoTest {

    /**
     * Keys the parsed entries by their type number; a later entry of the same type replaces an
     * earlier one.
     */
    private static Map<Integer, Object> byType(Iterable<Map.Entry<Integer, Object>> entries) {
        Map<Integer, Object> map = new HashMap<>();
        for (Map.Entry<Integer, Object> e : entries) {
            map.put(e.getKey(), e.getValue());
        }
        return map;
    }

    /**
     * The streamer's accompaniment, background and clock offset ride in an SEI NAL after the
     * frame, and a viewer reads them back from its payload.
     */
    @Test
    public void videoSideInfoBuiltIntoFrameParsesBack() {
        VideoSideInfoHelper helper = new VideoSideInfoHelper(VideoSideInfoHelper.SEI_UUID.SM, "u1");
        MediaSideInfoAccompany accompany = new MediaSideInfoAccompany();
        MediaSideInfoBackground background = new MediaSideInfoBackground();
        MediaSideInfoTimeSync timeSync = new MediaSideInfoTimeSync();
        helper.add(accompany);
        helper.add(background);
        helper.add(timeSync);
        // Only the first playing call reports a change. The second, at 2500, returns false, yet
        // the parsed info shows pos 2500, so the position is still updated.
        assertTrue(accompany.playing("song", 1500, 99));
        assertFalse(accompany.playing("song", 2500, 99));
        assertTrue(background.enterBackground(true));
        MediaSideInfoTimeSync.TimeSyncInfo sync = new MediaSideInfoTimeSync.TimeSyncInfo();
        sync.timeOffsetMs = 42;
        sync.timeSource = 3;
        assertTrue(timeSync.enableTimeSync(sync));

        // A four-byte start code, a NAL header byte and three data bytes; the output must begin
        // with exactly these bytes.
        byte[] frame = {0, 0, 0, 1, 0x65, 1, 2, 3};
        ByteBuffer out = helper.onVideoFrame(0, ByteBuffer.wrap(frame), false, 0);
        byte[] bytes = new byte[out.remaining()];
        out.get(bytes);
        assertTrue(Arrays.equals(frame, Arrays.copyOf(bytes, frame.length)));
        // start code, NAL type 6, payload type 5, payload size in 0xFF runs
        int i = frame.length;
        // The SEI is read as starting with its own four-byte start code, so its NAL type byte sits
        // at i+4 and the payload type at i+5.
        assertEquals(6, bytes[i + 4]);
        assertEquals(VideoSideInfoHelper.SEI_TYPE_USER_DATA_UNREG, bytes[i + 5]);
        i += 6;
        int size = 0;
        // Each 0xFF byte adds 255 and the first smaller byte ends the size, so a 300-byte payload
        // is written FF 2D.
        while ((bytes[i] & 0xFF) == 0xFF) {
            size += 0xFF;
            i++;
        }
        size += bytes[i++] & 0xFF;
        byte[] payload = Arrays.copyOfRange(bytes, i, i + size);

        // parse takes the SEI type and payload; parseObject then splits out the uid and the typed
        // entries.
        VideoSideInfoHelper.SEIObjects objects = VideoSideInfoHelper.parseObject(
                VideoSideInfoHelper.parse(VideoSideInfoHelper.SEI_TYPE_USER_DATA_UNREG, payload));
        assertEquals("u1", objects.uid);
        Map<Integer, Object> types = byType(objects.objects);
        // Type 2 is the accompaniment, 1 the background flag and 7 the time sync, as the casts and
        // values below show.
        MediaSideInfoAccompany.AccompanyInfo info = (MediaSideInfoAccompany.AccompanyInfo) types.get(2);
        assertEquals(0, info.act);
        assertEquals("song", info.song);
        assertEquals(2500, info.pos);
        assertEquals(99, info.nTime);
        assertEquals(Boolean.TRUE, types.get(1));
        assertEquals(42, ((MediaSideInfoTimeSync.TimeSyncInfo) types.get(7)).timeOffsetMs);
        assertEquals(3, ((MediaSideInfoTimeSync.TimeSyncInfo) types.get(7)).timeSource);

        // nothing changed since: no SEI is inserted into the next frame
        ByteBuffer next = helper.onVideoFrame(0, ByteBuffer.wrap(frame), false, 0);
        assertEquals(frame.length, next.remaining());
    }

    /**
     * Audio side info: a custom message goes out once, the accompaniment until it stops, and the
     * sender is told to stop after the stop has been sent.
     */
    @Test
    public void audioSideInfoSendsUntilAccompanyStops() {
        AudioSideInfoHelper helper = new AudioSideInfoHelper();
        MediaSideInfoAccompany accompany = new MediaSideInfoAccompany();
        MediaSideInfoCustom custom = new MediaSideInfoCustom(66);
        helper.add(accompany);
        helper.add(custom);
        accompany.playing("song", 1000, 5);
        assertTrue(custom.sendMediaSideInfo("hello"));

        // The first read carries both the custom message (type 3) and the playing accompaniment,
        // and isStop is false.
        AudioSideInfoHelper.SideSendInfo first = helper.getSideInfo();
        assertFalse(first.isStop);
        Map<Integer, Object> types = byType(AudioSideInfoHelper.parse("u2",
                first.data.getBytes(StandardCharsets.UTF_8)).objects);
        assertEquals("hello", types.get(3));
        assertEquals("song", ((MediaSideInfoAccompany.AccompanyInfo) types.get(2)).song);

        // After stop at 3000, the next read has isStop set and carries the accompaniment with act
        // 2 and pos 3000. The custom message, already sent once, is gone.
        assertTrue(accompany.stop("song", 3000));
        AudioSideInfoHelper.SideSendInfo last = helper.getSideInfo();
        assertTrue(last.isStop);
        types = byType(AudioSideInfoHelper.parse("u2", last.data.getBytes(StandardCharsets.UTF_8)).objects);
        assertFalse(types.containsKey(3));
        MediaSideInfoAccompany.AccompanyInfo stopped = (MediaSideInfoAccompany.AccompanyInfo) types.get(2);
        assertNotNull(stopped);
        assertEquals(2, stopped.act);
        assertEquals(3000, stopped.pos);
    }
}

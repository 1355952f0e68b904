package com.milelin.st_media_stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.lorrenia.starmaker.ffmpeg.service.FFmpegService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job F: device audio information, the media scan, an FFmpeg command and the media info. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAndMediaJobTest {
    @Test
    public void deviceScanAndFFmpeg() {
        Application app = RuntimeEnvironment.getApplication();
        // The system binds FFmpegService for FFmpegUtils; Robolectric needs to be told which binder.
        FFmpegService service = Robolectric.setupService(FFmpegService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FFmpegService.class),
                service.onBind(new Intent(app, FFmpegService.class)));
        MediaStreamHarness host = new MediaStreamHarness();
        host.call("st_media_stream_events", "listen", null);

        assertEquals("44100", host.media("getSystemSampleRate", null));
        assertEquals("\"robolectric\"", host.media("getDeviceModel", null));
        assertEquals("true", host.media("isContentUriPath", "{\"path\":\"content://media/1\"}"));
        assertTrue(host.media("getAudioFormat", "{}").startsWith("error AUDIO_UTILS_ERROR"));
        assertEquals("[]", host.media("getScanFilesPath", null));
        assertEquals("0", host.media("executeFFmpegCommand", "{\"command\":\"-i /sdcard/in.mp4 -c copy /sdcard/out.mp4\"}"));
        assertTrue(MediaStreamHarness.events(), MediaStreamHarness.events().contains("\"type\":\"ffmpeg\",\"event\":\"onComplete\""));
        assertEquals("{}", host.media("getMediaInfo", "{\"filePath\":\"/sdcard/in.mp4\"}"));
    }
}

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

import java.io.File;

/** Job F: device audio information, the media scan, an FFmpeg command and the media info. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAndMediaJobTest {
    @Test
    public void deviceScanAndFFmpeg() throws Exception {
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
        File wav = new File(app.getCacheDir(), "a.wav");
        File mp3 = new File(app.getCacheDir(), "a.mp3");
        assertEquals(0, new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=2", wav.getPath()).start().waitFor());
        assertEquals("0", host.media("executeFFmpegCommand", "{\"command\":\"-i " + wav + " " + mp3 + "\"}"));
        assertTrue(mp3.length() > 0);
        assertTrue(MediaStreamHarness.events(), MediaStreamHarness.events().matches(
                "(?s).*\"log\":\"size=[^\"]*time=00:00:02.*\"returnCode\":0.*"));
        String info = host.media("getMediaInfo", "{\"filePath\":\"" + wav + "\"}");
        assertTrue(info, info.contains("\"duration\":2000") && info.contains("\"sampleRate\":44100"));
    }
}

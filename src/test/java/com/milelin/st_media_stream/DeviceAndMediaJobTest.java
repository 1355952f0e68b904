/*
 * Robolectric tests of st_media_stream's device and media methods through MediaStreamHarness. The
 * first test binds a real FFmpegService and uses an ffmpeg executable to make a two-second WAV. It
 * then converts that WAV to MP3 with executeFFmpegCommand and checks the logged event and the
 * media info. The second writes a one-second WAV into a temporary folder named by the
 * media.audio.dir property and checks that the scan lists it. The third shadows NativeLoader so
 * every library load throws, then checks the default answers.
 */
package com.milelin.st_media_stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.providers.media.MediaProvider;
import com.lorrenia.starmaker.ffmpeg.service.FFmpegService;
import com.lorrenia.starmaker.smsoloader.NativeLoader;
import com.lorrenia.starmaker.utils.AudioUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** Job F: device audio information, the media scan, an FFmpeg command and the media info. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAndMediaJobTest {
    @Test
    public void deviceScanAndFFmpeg() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The system binds FFmpegService for FFmpegUtils; Robolectric needs to be told which binder.
        FFmpegService service = Robolectric.setupService(FFmpegService.class);
        // Maps FFmpegService's component to the binder its onBind returns, so a bindService for
        // that component receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FFmpegService.class),
                service.onBind(new Intent(app, FFmpegService.class)));
        MediaStreamHarness host = new MediaStreamHarness();
        // Listens on the event channel before the FFmpeg command runs, so its log event is
        // recorded.
        host.call("st_media_stream_events", "listen", null);

        assertEquals("44100", host.media("getSystemSampleRate", null));
        // String replies come back JSON-quoted, which is why the model name is in quotes.
        assertEquals("\"robolectric\"", host.media("getDeviceModel", null));
        assertEquals("true", host.media("isContentUriPath", "{\"path\":\"content://media/1\"}"));
        // Empty arguments give a reply starting with AUDIO_UTILS_ERROR.
        assertTrue(host.media("getAudioFormat", "{}").startsWith("error AUDIO_UTILS_ERROR"));
        assertEquals("[]", host.media("getScanFilesPath", null));
        File wav = new File(app.getCacheDir(), "a.wav");
        File mp3 = new File(app.getCacheDir(), "a.mp3");
        // Needs an ffmpeg executable on the PATH. The lavfi sine source makes 2 s of a 440 Hz
        // tone, and an exit code of 0 is required.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=2", wav.getPath()).start().waitFor());
        // The reply "0" is the command's return code, which also appears in the event checked
        // below.
        assertEquals("0", host.media("executeFFmpegCommand", "{\"command\":\"-i " + wav + " " + mp3 + "\"}"));
        assertTrue(mp3.length() > 0);
        // (?s) lets .* cross line breaks. The events must hold a size line that reaches time
        // 00:00:02, followed later by returnCode 0.
        assertTrue(MediaStreamHarness.events(), MediaStreamHarness.events().matches(
                "(?s).*\"log\":\"size=[^\"]*time=00:00:02.*\"returnCode\":0.*"));
        String info = host.media("getMediaInfo", "{\"filePath\":\"" + wav + "\"}");
        // Two seconds of audio give a duration of 2000 ms, and the sine source's default rate of
        // 44100 Hz gives the sample rate.
        assertTrue(info, info.contains("\"duration\":2000") && info.contains("\"sampleRate\":44100"));
    }

    @Test
    public void scanListsTheAudioFilesOfTheFolder() throws Exception {
        File dir = Files.createTempDirectory("music").toFile();
        // The format is 8000 Hz, 16-bit, mono, signed and little-endian. The 16000 bytes are 8000
        // two-byte frames, which is one second, hence the duration of 1000.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), format, 8000),
                AudioFileFormat.Type.WAVE, new File(dir, "song.wav"));
        // Points media.audio.dir at the temporary folder. It is cleared in finally so it does not
        // leak into later tests.
        System.setProperty("media.audio.dir", dir.getPath());
        try {
            // Registers MediaProvider under the "media" authority before the scan runs.
            Robolectric.setupContentProvider(MediaProvider.class, "media");
            String scan = new MediaStreamHarness().media("getScanFilesPath", null);
            assertTrue(scan, scan.contains("\"title\":\"song\"") && scan.contains("\"duration\":1000"));
        } finally {
            System.clearProperty("media.audio.dir");
        }
    }

    /** The install lacks the media core libraries: every load fails. */
    @Implements(NativeLoader.class)
    public static class ShadowMissingLibraries {
        @Implementation
        protected static void loadLibrary(String libName) {
            // Throws the kind of error a missing .so gives; for example, the name "x" yields
            // library "libx.so" not found.
            throw new UnsatisfiedLinkError("dlopen failed: library \"lib" + libName + ".so\" not found");
        }
    }

    @Test
    @Config(shadows = ShadowMissingLibraries.class)
    public void missingMediaCoreLibrariesAnswerTheDefaults() {
        // Resets the static load flag so this test starts as if no library had been loaded,
        // whatever earlier tests did.
        ReflectionHelpers.setStaticField(AudioUtils.class, "hasLoadMediaCoreLibrary", false);
        MediaStreamHarness host = new MediaStreamHarness();

        assertEquals("false", host.media("isMMapSupported", null));
        // The two defaults differ: false for MMap support and true for exclusive MMap support.
        assertEquals("true", host.media("isMMapExclusiveSupported", null));
    }
}

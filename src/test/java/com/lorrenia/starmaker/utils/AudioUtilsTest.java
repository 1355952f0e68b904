package com.lorrenia.starmaker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Build;

import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioUtilsTest {

    /**
     * st_media_stream's device queries: the core is loaded once and asked; where it names no chip
     * the build's hardware stands, and an MMap buffer size it can't give falls back to the
     * system's frames per buffer.
     */
    @Test
    public void deviceQueriesFallBackToTheSystemValues() {
        Context context = RuntimeEnvironment.getApplication();
        AudioUtils.loadMediaCoreLibraryOnce();

        assertFalse(AudioUtils.isMMapSupported());
        assertEquals(Build.HARDWARE, AudioUtils.getDeviceChipName());
        SMAudioServerParam mmap = SMAudioServerParam.build().setAudioAdaptationType(1)
                .setEnableMMap(true).setSamplerate(48000);
        int systemFrames = AudioUtils.getSystemBufferSize(context);
        assertEquals(systemFrames, AudioUtils.getSystemBufferSize(context, mmap));
    }
}

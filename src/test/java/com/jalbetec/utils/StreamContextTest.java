package com.jalbetec.utils;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalbetec.log.Spdlog;
import com.lorrenia.starmaker.audio.STAudioEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StreamContextTest {

    /**
     * SdkLoaderZego is not in this build: the reflective call fails, is only logged, and init goes
     * on to the audio engine and the log folders.
     */
    @Test
    public void initStartsEngineAndLogsWithoutZegoLoader() {
        Application app = RuntimeEnvironment.getApplication();
        StreamContext.getInstance().init(app);

        assertSame(app, StreamContext.getInstance().getContext());
        assertSame(app, SystemUtils.getContext());
        assertSame(app, STAudioEngine.getInstance().getApplicationContext());
        String logDir = Spdlog.getLogDirPath();
        assertTrue(logDir, logDir.endsWith("sdk/ams"));
    }
}

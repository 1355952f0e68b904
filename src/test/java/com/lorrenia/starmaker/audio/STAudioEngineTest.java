/*
 * Checks that initialising the audio engine with the application passes that same instance to the
 * engine, the stream protocol factory and the library loader's App holder. It also checks that the
 * engine's key-value store works once init has run. The round trip saves 7 under a key and reads
 * it back with a default of 0, so a value that was not stored would show up as 0.
 */
package com.lorrenia.starmaker.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.lorrenia.starmaker.protocols.STStreamProtocolFactory;
import com.lorrenia.starmaker.smsoloader.App;
import com.lorrenia.starmaker.utils.SMAudioDataUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class STAudioEngineTest {

    /**
     * StreamContext.init starts the engine with the application: its context serves the stream
     * protocols, the library loader and the engine's store.
     */
    @Test
    public void initHandsTheApplicationToTheEngine() {
        Application app = RuntimeEnvironment.getApplication();
        STAudioEngine.getInstance().init(app);

        assertSame(app, STAudioEngine.getInstance().getApplicationContext());
        assertSame(app, STStreamProtocolFactory.getAppContext());
        assertSame(app, App.INSTANCE);
        SMAudioDataUtil.getInstance().saveLong("key", 7L);
        assertEquals(7L, SMAudioDataUtil.getInstance().getLong("key", 0L));
    }
}

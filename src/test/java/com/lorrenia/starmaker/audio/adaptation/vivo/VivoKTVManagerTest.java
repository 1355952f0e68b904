package com.lorrenia.starmaker.audio.adaptation.vivo;

import static org.junit.Assert.assertEquals;

import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VivoKTVManagerTest.ShadowVivoAudioManager.class)
public class VivoKTVManagerTest {

    /**
     * A vivo AudioManager: it takes one "key=value" pair per setParameters call, as VivoKTVManager
     * sends them.
     */
    @Implements(AudioManager.class)
    public static class ShadowVivoAudioManager extends ShadowAudioManager {
        static final Map<String, String> sent = new HashMap<>();

        @Implementation
        @Override
        protected void setParameters(String keyValuePair) {
            String[] pair = keyValuePair.split("=", 2);
            sent.put(pair[0], pair[1]);
        }
    }

    /**
     * The dreamlike effect turns the vivo echo on and sends its row's feedback, delay, wet and dry
     * values to their own keys.
     */
    @Test
    public void dreamlikeSendsItsEchoValuesToTheirKeys() {
        ReflectionHelpers.setStaticField(VivoKTVManager.class, "sInstance", null);
        VivoKTVManager.getInstance(RuntimeEnvironment.getApplication())
                .setCustomMode(VivoKTVManager.MODE_ST_DREAMLIKE);

        StringBuilder echo = new StringBuilder();
        for (String key : new String[] {"enable", "feedback", "delay", "wet", "dry"}) {
            echo.append(key).append('=').append(ShadowVivoAudioManager.sent.get("vivo_ktv_echo_" + key)).append(' ');
        }
        assertEquals("enable=1 feedback=2600 delay=780 wet=2300 dry=1140 ", echo.toString());
    }
}

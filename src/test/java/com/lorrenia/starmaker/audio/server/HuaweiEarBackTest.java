/*
 * Robolectric tests of the system ear-back path on a Huawei phone with a wired headset. Each test
 * initialises the engine singleton, sets the manufacturer through ShadowBuild and adds a
 * wired-headset output device to the shadow AudioManager before any server is built, because
 * support is asserted straight after the constructor. After init the main looper is idled so the
 * work the server posted there runs. The first test checks the feature flag and the stored enable
 * time; the second checks that an async effect completes its listener exactly once in four server
 * kinds.
 */
package com.lorrenia.starmaker.audio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import com.lorrenia.starmaker.audio.STAudioEngine;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.utils.SMAudioDataUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HuaweiEarBackTest {

    /**
     * Live audio on a Huawei phone with a wired headset and the adapted audio path: the system's
     * karaoke ear-back is switched on once the audio kit answers, and the time is kept so that
     * later lives use it until the phone restarts.
     */
    @Test
    public void systemEarBackTurnsOnWhenTheAudioKitAnswers() throws SMAudioException {
        Context app = RuntimeEnvironment.getApplication();
        STAudioEngine.getInstance().init(app);
        // The manufacturer and the headset device have to be set before the server is constructed,
        // or isSupportSystemEarBack would be asked about a different device state.
        ShadowBuild.setManufacturer("HUAWEI");
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The false argument adds the headset without notifying registered audio-device callbacks,
        // so only the device list changes.
        shadowOf(audioManager).addOutputDevice(AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false);

        SMLiveAudioServer server = new SMLiveAudioServer();
        assertTrue(server.isSupportSystemEarBack());
        server.init(SMAudioServerParam.build().setAudioAdaptationType(3).setSamplerate(48000).setBufferSize(960));
        // Right after init the feature still reads as off: switching it on waits for work queued
        // on the main looper.
        assertFalse(server.isEnableSystemEarBackFeature());

        // Idling runs every task posted to the main looper; only after this does the feature read
        // as on and the enable time appear in the store.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.isEnableSystemEarBackFeature());
        // Any positive value passes; 0 is the default returned when the key was never written.
        assertTrue(SMAudioDataUtil.getInstance().getLong("key_sys_ear_back_enable_cur_time", 0) > 0);
        // These calls run with the system ear-back on, and the test only needs them and destroy to
        // finish without throwing.
        server.setEarBack(true);
        server.setVocalVolume(70);
        server.destroy();
    }

    /**
     * An async effect set while the system ear-back is on: the caller's listener is told once, with
     * the engine's result, in each server that mirrors effects to the ear-back.
     */
    @Test
    public void asyncEffectOnSystemEarBackCompletesTheListenerOnce() throws SMAudioException {
        Context app = RuntimeEnvironment.getApplication();
        STAudioEngine.getInstance().init(app);
        ShadowBuild.setManufacturer("HUAWEI");
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audioManager).addOutputDevice(AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false);

        // Four server kinds go through the same init, idle, async effect and destroy sequence, so
        // one loop checks all of them.
        SMBasicAudioServer[] servers = {new SMLiveAudioServer(app), new SMChatAudioServer(app),
                new SMKTVAudioServer(app), new SMRecordAudioServer(app)};
        List<String> completions = new ArrayList<>();
        for (SMBasicAudioServer server : servers) {
            server.init(SMAudioServerParam.build().setAudioAdaptationType(3).setSamplerate(48000).setBufferSize(960));
            // Idling after each init puts the system ear-back on before the effect is set, which
            // is the case under test.
            shadowOf(Looper.getMainLooper()).idle();
            List<SMAudioResult<Void>> results = new ArrayList<>();
            server.setAudioEffectAsync(AudioEffects.HALL, null, results::add);
            // The result list is read right after this synchronous call, so the async completion
            // is expected to have arrived by the time it returns.
            server.setAacVolume(50);
            // Exactly one completion with a successful result gives "1 true"; a doubled or missing
            // callback would change the count.
            completions.add(results.size() + " " + results.get(0).isSuccess());
            server.destroy();
        }
        assertEquals(List.of("1 true", "1 true", "1 true", "1 true"), completions);
    }
}

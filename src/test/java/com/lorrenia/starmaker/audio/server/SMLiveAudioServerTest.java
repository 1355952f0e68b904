/*
 * Robolectric tests of SMLiveAudioServer; setUp initialises STAudioEngine before each test.
 * coreListener reads the private mAudioServerCallback of the inner SMAudioServer by reflection, so
 * the first test can cast it to IPlayEndCallback and IErrorCallback and fire core events as native
 * code would. That test also checks that events after destroy no longer reach the listeners. The
 * second checks that a call after destroy fails with error code 100005.
 */
package com.lorrenia.starmaker.audio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorrenia.starmaker.audio.STAudioEngine;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.IErrorCallback;
import com.lorrenia.starmaker.audio.parms.IPlayEndCallback;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.SMFinishParam;
import com.lorrenia.starmaker.audio.parms.SMFinishResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SMLiveAudioServerTest {

    /**
     * The listener that init hands to the native core, which raises the core's events on it.
     */
    private static Object coreListener(SMBasicAudioServer server) throws ReflectiveOperationException {
        // The field is looked up on SMAudioServer, where it is declared, and read from the object
        // getAudioServer returns; renaming the field breaks this helper.
        Field field = SMAudioServer.class.getDeclaredField("mAudioServerCallback");
        field.setAccessible(true);
        return field.get(server.getAudioServer());
    }

    @Before
    public void setUp() {
        STAudioEngine.getInstance().init(RuntimeEnvironment.getApplication());
    }

    /**
     * The live audio start of the video call, in the order SMLiveController runs it; the core's
     * play-end and error events reach the listeners set after init.
     */
    @Test
    public void startLiveRunsAndForwardsCoreEvents() throws Exception {
        SMLiveAudioServer server = new SMLiveAudioServer();
        SMAudioServerParam param = SMAudioServerParam.build().setAudioAdaptationType(0)
                .setSamplerate(48000).setChannelCount(2).setBufferSize(960).setHardwareLatency(40);
        // Only init comes before the listeners are set, so the test shows events reach listeners
        // set after init.
        server.init(param);
        server.enableRecorder(false);
        server.setMixControl(-20, -14.57);
        server.setAacVolume(50);
        server.setVocalVolume(60);
        server.setGuideVolume(50);
        List<String> events = new ArrayList<>();
        server.setPlayEndCallback(() -> events.add("end"));
        server.setErrorCallback(code -> events.add("error " + code));
        server.setAudioVocalAccompanyDataCallback(11L);
        server.setPullStreamDataCallback(12L);
        server.setPlayerDataCallback(13L);
        server.setStatus(IAudioServer.ServerStatus.START);

        // The listener is taken after START and used directly, standing in for the native core.
        Object core = coreListener(server);
        ((IPlayEndCallback) core).onPlayEnd();
        ((IErrorCallback) core).onError(2001);
        // Both events arrive in the order fired, with the error code passed through unchanged.
        assertEquals(List.of("end", "error 2001"), events);

        server.setStatus(IAudioServer.ServerStatus.STOP);
        // The loudness handed in through SMFinishParam comes back in the finish result, checked to
        // within 1e-9.
        SMFinishResult finish = server.getFinishResult(new SMFinishParam(0, -14.57));
        assertEquals(-14.57, finish.getLoudness(), 1e-9);
        server.destroy();
        ((IPlayEndCallback) core).onPlayEnd();
        assertEquals(2, events.size());
    }

    /**
     * After destroy the server's executor takes no more work: a call fails with the engine's
     * execution error instead of reaching the core.
     */
    @Test
    public void callAfterDestroyFailsWithExecutionError() throws SMAudioException {
        SMLiveAudioServer server = new SMLiveAudioServer();
        server.init(SMAudioServerParam.build().setSamplerate(48000).setBufferSize(960));
        server.destroy();
        try {
            // The executor was shut down by destroy, so this call throws instead of running.
            server.setAacVolume(50);
            fail();
        } catch (SMAudioException e) {
            // Both the error code and the message carry 100005, so either can be used to spot this
            // case.
            assertEquals(100005, e.getErrCode());
            assertTrue(e.getMessage().contains("100005"));
        }
    }
}

package com.lorrenia.starmaker.audio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorrenia.starmaker.audio.STAudioEngine;
import com.lorrenia.starmaker.audio.parms.SMFinishResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveLoudnessPluginTest {

    private static SMFinishResult result(int sentences, double loudness) {
        SMFinishResult result = new SMFinishResult();
        result.setSingedValidSentenceNum(sentences);
        result.setVocalLoudness(loudness);
        return result;
    }

    /**
     * The live vocal loudness that startLive applies: kept in the engine's store, valid once three
     * qualifying lives were saved, then their average; a live at the fallback loudness or too
     * short is not counted.
     */
    @Test
    public void liveLoudnessAveragesThreeQualifyingLives() {
        STAudioEngine.getInstance().init(RuntimeEnvironment.getApplication());
        LiveLoudnessPlugin plugin = LiveLoudnessPlugin.getInstance();

        plugin.saveFinishResult(result(6, -20));
        plugin.saveFinishResult(result(6, -14.57));
        plugin.saveFinishResult(result(2, -40));
        plugin.saveFinishResult(result(5, -30));
        assertFalse(plugin.isLiveVocalLoudnessValid());
        assertEquals(-14.57, plugin.getLiveVocalLoudness(), 1e-9);

        plugin.saveFinishResult(result(8, -25));
        assertTrue(plugin.isLiveVocalLoudnessValid());
        assertEquals(-25, plugin.getLiveVocalLoudness(), 1e-9);
    }
}

/*
 * Robolectric tests of SMChatAudioServer, with ShadowNativeScoreCallbacks standing in for the
 * native setup of the score callback so the test holds the listener Java passed down and can fire
 * it. One test runs init, recorder off, START, accompaniment source, seek, score params and score
 * callback in that order, then raises a score event by hand. The other passes an empty sentence
 * list and expects the refusal to surface as an SMIllegalArgumentException with code -1.
 */
package com.lorrenia.starmaker.audio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.exception.SMIllegalArgumentException;
import com.lorrenia.starmaker.audio.parms.SMAudioInfo;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.SMSourceParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeScoreCallbacks.class)
public class SMChatAudioServerTest {

    /**
     * Two lyric sentences timed in milliseconds: the first runs 0 to 3000 and holds two line
     * entries split at 1500, the second runs 3500 to 7000 with one entry.
     */
    private static final String SENTENCES = "[{\"sentenceIndex\":0,\"startTime\":0,\"endTime\":3000,"
            + "\"line\":[{\"startTime\":0,\"endTime\":1500},{\"startTime\":1500,\"endTime\":3000}]},"
            + "{\"sentenceIndex\":1,\"startTime\":3500,\"endTime\":7000,\"line\":[{\"startTime\":3500,\"endTime\":7000}]}]";

    /**
     * The voice-chat room as SMChatController drives it: the accompaniment plays, the lyric and
     * notes are set for scoring, and the scorer's events reach the room's listener.
     */
    @Test
    public void accompanimentAndScoresReachTheRoom() throws SMAudioException {
        // The server is built with a null context, so nothing in this sequence may need one.
        SMChatAudioServer server = new SMChatAudioServer(null);
        server.init(SMAudioServerParam.build().setSamplerate(48000).setChannelCount(2).setBufferSize(960));
        server.enableRecorder(false);
        server.setStatus(IAudioServer.ServerStatus.START);
        // A non-null SMAudioInfo is the only check on the source; decryption is off and start and
        // duration are both 0.
        SMAudioInfo info = server.setAacParam(SMSourceParam.build().setPath("/sdcard/song.m4a")
                .setStartTime(0).setDuration(0).setNeedDecrypt(false));
        assertNotNull(info);
        server.seek(1000, 0);

        List<SMLyricSentBean> sentences = new Gson().fromJson(SENTENCES,
                new TypeToken<List<SMLyricSentBean>>() {}.getType());
        assertNotNull(server.setScoreParams(sentences,
                Arrays.asList(new SMMidiNote(100, 400, 6000), new SMMidiNote(3600, 900, 6200))));
        List<String> scores = new ArrayList<>();
        // The listener joins its three arguments as recording/score/intonation, so "1/88/2" below
        // pins their order.
        server.setScoreCallback((recording, score, intonation) -> scores.add(recording + "/" + score + "/" + intonation));

        // The shadow kept the listener setScoreParams passed to the native side; calling it
        // directly plays the scorer's event, and it must reach the room's listener set afterwards.
        ShadowNativeScoreCallbacks.scoreCallback.onScoreChanged(1, 88, 2);
        assertEquals(Collections.singletonList("1/88/2"), scores);
    }

    /**
     * A lyric without sentences is refused before the scorer: the server's task reports the
     * refusal as its result's error, and the caller gets that error with its code.
     */
    @Test
    public void emptyLyricIsRefusedWithItsOwnError() throws SMAudioException {
        SMChatAudioServer server = new SMChatAudioServer(null);
        server.init(SMAudioServerParam.build().setSamplerate(48000).setBufferSize(960));
        try {
            // An empty sentence list with null notes must throw before any scorer work, so
            // reaching fail means the check was skipped.
            server.setScoreParams(Collections.emptyList(), null);
            fail();
        } catch (SMIllegalArgumentException e) {
            // The error keeps its code -1 and a message naming the sents argument, rather than
            // being wrapped into a generic failure.
            assertEquals(-1, e.getErrCode());
            assertTrue(e.getErrMsg().contains("sents"));
        }
    }
}

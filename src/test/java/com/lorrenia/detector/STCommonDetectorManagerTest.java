/*
 * Tests the detector manager through its whole life. A config file lists detection chains; a chain
 * that needs a source reports it through onPrepareResource and is then given a path with
 * updateResource. Audio parameters are set, and detection starts, pauses and resumes. Time is
 * moved with ShadowSystemClock, so the 200 ms detection interval and the five second wait for
 * audio parameters are crossed without waiting. Errors arrive through the callback and are kept as
 * type/code strings, which the tests compare as whole lists.
 */
package com.lorrenia.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Pair;

import com.lorrenia.stvideosdk.core.exception.STVideoException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

@RunWith(RobolectricTestRunner.class)
public class STCommonDetectorManagerTest {

    /**
     * Two chains: id 0, solid_color, needs no source, and id 2, vocal, needs a model at an assets
     * path, which is what makes audio parameters required.
     */
    private static final String CONFIG = "{\"version\":\"1.0\",\"detect_time_interval\":200,\"chains\":["
            + "{\"id\":0,\"name\":\"solid_color\",\"need_source\":0},"
            + "{\"id\":2,\"name\":\"vocal\",\"need_source\":1,\"source_path\":\"assets://vocal.model\"}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Records what the live streamer's callback hears. */
    static class Recorder implements ISafetyReviewDetectorCallback {
        /**
         * Filled by onPrepareResource with the chains that still need a source, as id and path
         * pairs.
         */
        final List<Pair<Integer, String>> resources = new ArrayList<>();
        /**
         * Each error is stored as type/code, for example 100/1006, so a whole sequence can be
         * checked with one assertEquals.
         */
        final List<String> errors = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onPrepareResource(List<Pair<Integer, String>> needDownloadList) {
            resources.addAll(needDownloadList);
        }

        @Override
        public void onErrorCallback(int type, int code) {
            errors.add(type + "/" + code);
        }

        @Override
        public void onDetectCallback(int type, int reason, Queue<Bitmap> queue, long begin, long end) {
        }

        @Override
        public void onDetectEmptyLiveTime(long begin, long end) {
        }

        @Override
        public void onDetectTimeFinish(long detectTime) {
        }
    }

    /**
     * Writes the JSON to a fresh file under the temporary folder and returns its path, which is
     * what configDetector takes.
     */
    private String configFile(String json) throws Exception {
        File file = folder.newFile();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(json);
        }
        return file.getPath();
    }

    /** One camera frame as the video scheduler hands it on: image, faces, then the detection. */
    private static void frame(STCommonDetectorManager manager) {
        // A direct buffer of 8 * 8 * 4 = 256 bytes, four per pixel of the 8 by 8 image.
        manager.detectorImageData(ByteBuffer.allocateDirect(8 * 8 * 4), 8, 8, 0, 0);
        // One face with its rect and a four-float point array.
        manager.detectorFaceData(true, 1, new Rect[]{new Rect(0, 0, 4, 4)}, Collections.singletonList(new float[4]));
        manager.detectorPerform();
    }

    private static void advance(long ms) {
        // Moves the shadow system clock, which the manager's timing follows, without sleeping.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    /** A configured, resourced manager, as VideoRecordingController.configDetector leaves it. */
    private STCommonDetectorManager configured(Recorder recorder) throws Exception {
        STCommonDetectorManager manager = new STCommonDetectorManager();
        manager.configDetector(configFile(CONFIG), recorder);
        // Answers the resource request for chain 2 with a local path.
        manager.updateResource(Collections.singletonList(new Pair<>(2, "/data/vocal.model")));
        return manager;
    }

    @Test
    public void liveStreamerConfiguresAudioStartsPausesAndResumesDetection() throws Exception {
        Recorder recorder = new Recorder();
        STCommonDetectorManager manager = configured(recorder);
        // The request carries the config's source_path, not the path given to updateResource
        // afterwards.
        assertEquals(Collections.singletonList(new Pair<>(2, "assets://vocal.model")), recorder.resources);
        assertTrue(manager.isNeedAudioParam());

        manager.configAudioParam(new AudioDetectorConfig(44100, 1, 1024));
        manager.startDetect();
        // Right after startDetect no data is wanted; 500 ms later, past the 200 ms
        // detect_time_interval, it is.
        assertFalse(manager.isNeedDetectData());
        advance(500);
        assertTrue(manager.isNeedDetectData());

        // The pause takes effect when a detection round ends; the detector then asks for no data.
        manager.pauseDetect();
        // Feeds frames until the round in progress ends, with up to 200 tries, each moving the
        // clock 500 ms and sleeping briefly so background work can run.
        for (int i = 0; i < 200 && manager.isNeedDetectData(); i++) {
            frame(manager);
            advance(500);
            Thread.sleep(5);
        }
        assertFalse(manager.isNeedDetectData());

        // After the restart, data is wanted again once the interval has passed.
        manager.restartDetect();
        advance(500);
        assertTrue(manager.isNeedDetectData());
        assertEquals(Collections.emptyList(), recorder.errors);
    }

    @Test
    public void audioParamsMustBeCompleteAndComeInTime() throws Exception {
        Recorder incomplete = new Recorder();
        // A zero in the second field makes the parameters incomplete, giving error type 100, code
        // 1006.
        configured(incomplete).configAudioParam(new AudioDetectorConfig(44100, 0, 1024));
        assertEquals(Collections.singletonList("100/1006"), incomplete.errors);

        // Without audio parameters, frames wait for them for five seconds, then the error comes.
        Recorder late = new Recorder();
        STCommonDetectorManager manager = configured(late);
        manager.startDetect();
        frame(manager);
        // 4000 ms after the first frame is still inside the five second wait, so no error yet.
        advance(4000);
        frame(manager);
        assertEquals(Collections.emptyList(), late.errors);
        // 5500 ms in total passes five seconds, so the next frame reports 100/1006.
        advance(1500);
        frame(manager);
        assertEquals(Collections.singletonList("100/1006"), late.errors);
    }

    @Test
    public void badConfigsAreReported() throws Exception {
        STCommonDetectorManager manager = new STCommonDetectorManager();
        try {
            // A null callback throws STVideoException 1001, since there is no callback to report
            // through.
            manager.configDetector(configFile(CONFIG), null);
            throw new AssertionError("no exception");
        } catch (STVideoException e) {
            assertEquals(1001, e.getErrCode());
        }

        Recorder recorder = new Recorder();
        // Empty chains and a missing file each give 100/1004, and version 1.1 gives 100/1000; none
        // of the three reaches onPrepareResource.
        manager.configDetector(configFile("{\"version\":\"1.0\",\"chains\":[]}"), recorder);
        manager.configDetector(configFile(CONFIG.replace("\"1.0\"", "\"1.1\"")), recorder);
        manager.configDetector(new File(folder.getRoot(), "missing.json").getPath(), recorder);
        assertEquals(Arrays.asList("100/1004", "100/1000", "100/1004"), recorder.errors);
        assertEquals(Collections.emptyList(), recorder.resources);
    }

    @Test
    public void morePointsPerFaceInALaterFrameAreCopied() throws Exception {
        Recorder recorder = new Recorder();
        STCommonDetectorManager manager = configured(recorder);
        manager.configAudioParam(new AudioDetectorConfig(44100, 1, 1024));
        manager.startDetect();
        Rect[] rects = {new Rect(0, 0, 4, 4), new Rect(4, 0, 8, 4), new Rect(0, 4, 4, 8)};
        // Three faces each frame, with one point more per face than in the frame before.
        for (int points = 2; points < 200; points++) {
            float[] face = new float[points * 2];
            manager.detectorImageData(ByteBuffer.allocateDirect(8 * 8 * 4), 8, 8, 0, 0);
            manager.detectorFaceData(true, 3, rects, Arrays.asList(face, face, face));
            manager.detectorPerform();
            Thread.sleep(5);
        }
        // No error after the last frame means each larger face array was taken in.
        assertEquals(Collections.emptyList(), recorder.errors);
    }

    @Test
    public void aConfigWithoutAudioAfterOneWithAudioNeedsNoAudioParams() throws Exception {
        Recorder recorder = new Recorder();
        STCommonDetectorManager manager = configured(recorder);
        // Reconfigured with only a source-free chain, so the audio requirement from the first
        // config must be cleared.
        manager.configDetector(configFile("{\"version\":\"1.0\",\"chains\":[{\"id\":0,\"need_source\":0}]}"), recorder);
        manager.updateResource(Collections.emptyList());
        assertFalse(manager.isNeedAudioParam());
        manager.startDetect();
        frame(manager);
        // 5500 ms passes the five second wait; with no audio needed, no 100/1006 follows.
        advance(5500);
        frame(manager);
        assertEquals(Collections.emptyList(), recorder.errors);
    }
}

/*
 * Checks that STVideoGridMergeScheduler reports onError through its listener when the input video
 * path has no file behind it. It then checks that calling startProcess again on the same
 * scheduler, after that run ended, throws STVideoException. The listener records only finish and
 * error events and ignores progress.
 */
package com.lorrenia.stvideosdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorrenia.stvideosdk.core.common.STVideoSavingInfo;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.media.IMediaProcessListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The grid merge scheduler's run ends through its GL scheduler, which it releases then.
 */
@RunWith(RobolectricTestRunner.class)
public class STVideoGridMergeSchedulerTest {

    /** A second startProcess after the first run has finished is refused, not a crash. */
    @Test
    public void startAgainAfterTheRunFinishedIsRefused() throws Exception {
        final List<String> events = new CopyOnWriteArrayList<>();
        IMediaProcessListener listener = new IMediaProcessListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onFinish(boolean isCancel) {
                events.add("finish " + isCancel);
            }

            @Override
            public void onError(STVideoException e) {
                events.add("error");
            }
        };
        STVideoSavingInfo savingInfo = new STVideoSavingInfo();
        // No file exists at this path, so the run is expected to end in onError rather than
        // onFinish.
        savingInfo.setInputVideoPath("/data/no/such/input.mp4");
        STVideoGridMergeScheduler.VideoGridMergeConfig config = new STVideoGridMergeScheduler.VideoGridMergeConfig();
        STVideoGridMergeScheduler scheduler = new STVideoGridMergeScheduler(RuntimeEnvironment.getApplication());

        scheduler.startProcess(savingInfo, config, listener);
        // Polls, while advancing the main looper, until the first finish or error entry arrives.
        assertTrue(STVideoLiveSchedulerTest.runUntil(() -> !events.isEmpty()));
        assertEquals("[error]", events.toString());

        // Repeats the call with the same inputs. It must throw STVideoException, and fail() is
        // reached only if nothing is thrown.
        try {
            scheduler.startProcess(savingInfo, config, listener);
            fail();
        } catch (STVideoException expected) {
        }
    }
}

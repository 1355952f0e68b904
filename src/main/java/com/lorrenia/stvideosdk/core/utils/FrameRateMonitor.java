/*
 * Throttles frames to a target rate by averaging elapsed time over counted frames. Callers ask
 * isNeedSkip before each frame and call frameIncrease for each frame they keep. The window
 * restarts once it holds more than five seconds' worth of frames.
 */
package com.lorrenia.stvideosdk.core.utils;

/**
 * 功能控制帧率
 *
 */

public class FrameRateMonitor {
    private int frameCount = 0;
    private long startTimeMs = 0;
    private int frameRate;

    public FrameRateMonitor(int frameRate)
    {
        this.frameRate = frameRate;
    }

    public void reset()
    {
        frameCount = 0;
        startTimeMs = 0;
    }

    public void setFrameRate(int frameRate) {
        this.reset();
        this.frameRate = frameRate;
    }

    public boolean isNeedSkip()
    {
        long nowTimeMs = System.currentTimeMillis();
        if (frameCount == 0) {
            startTimeMs = nowTimeMs;
        }

        long frameInterval = 100000L;
        if (frameCount > 0) {
            frameInterval = (nowTimeMs - startTimeMs) / frameCount;
        }

        // For example, at 25 fps the limit is 40 ms. Ten frames in 300 ms average 30 ms, so the
        // frame is skipped.
        return frameInterval < (1000 / frameRate);
    }

    public void frameIncrease()
    {
        frameCount++;
        if (frameCount > frameRate * 5)
        {
            frameCount = 1;
            startTimeMs = System.currentTimeMillis();
        }
    }
}

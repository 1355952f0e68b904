package com.lorrenia.stvideosdk.core.encoder;

import android.os.SystemClock;

/**
 * The recording clock used when the app gives none: it runs only between resumeRecord and
 * pauseRecord, so paused time is left out of the encoded timestamps.
 */
public class DefaultEncodeTimeCallback implements IEncodeTimeCallback {
    private long mAccumulatedMs = 0;
    private long mResumeTimeMs = -1;

    public synchronized void resumeRecord() {
        if (mResumeTimeMs < 0) {
            mResumeTimeMs = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void pauseRecord() {
        if (mResumeTimeMs >= 0) {
            mAccumulatedMs += SystemClock.elapsedRealtime() - mResumeTimeMs;
            mResumeTimeMs = -1;
        }
    }

    public synchronized void reset() {
        mAccumulatedMs = 0;
        mResumeTimeMs = -1;
    }

    @Override
    public synchronized long getTimestampMillis() {
        long running = mResumeTimeMs >= 0 ? SystemClock.elapsedRealtime() - mResumeTimeMs : 0;
        return mAccumulatedMs + running;
    }
}

/*
 * Performs a subclass-supplied seek with a delay-to-record value captured at construction, then
 * hands an SMAudioResult<Long> to an optional ISeekListener.
 */
package com.lorrenia.starmaker.audio.parms.task;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.ISeekListener;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;

/**
 * Seek to position.
 */

public abstract class SeekRunnable implements Runnable {

    private ISeekListener mAsyncTaskListener;

    /**
     * Passed unchanged to seekTo as its second argument, with no range check here.
     */
    private long mDelayTimeMsToRecord;

    private long mSeekTimeMs;

    public SeekRunnable(long time, long delayToRecord, ISeekListener listener) {
        mSeekTimeMs = time;
        mDelayTimeMsToRecord = delayToRecord;
        mAsyncTaskListener = listener;
    }

    @Override
    public void run() {
        SMAudioResult<Long> result = new SMAudioResult<>();
        try {
            seekTo(mSeekTimeMs, mDelayTimeMsToRecord);
            result.setSuccess(true);
        } catch (SMAudioException e) {
            result.setError(e);
        }
        if (mAsyncTaskListener != null) {
            // The requested seek time is put in the result, not a position reported by the seek,
            // and it is set even when the seek failed; when no listener is given the result is
            // never filled.
            result.setResult(mSeekTimeMs);
            mAsyncTaskListener.onSeekComplete(result);
        }
    }

    protected abstract void seekTo(long time, long delayToRecord)
            throws SMAudioException;
}

/*
 * Applies a latency value through a subclass's setLatencyTime on whichever thread runs it, then
 * passes an SMAudioResult to an optional nested listener.
 */
package com.lorrenia.starmaker.audio.parms.task;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;

/**
 * Set latency time in ms.
 */

public abstract class SetLatencyRunnable implements Runnable {

    /**
     * Forwarded as given and not range-checked here, so zero or negative values reach
     * setLatencyTime unchanged.
     */
    private int latencyTimeMs;

    private SetLatencyAsyncTaskListener mAsyncTaskListener;

    public SetLatencyRunnable(int latencyTimeMs, SetLatencyAsyncTaskListener listener) {
        this.latencyTimeMs = latencyTimeMs;
        this.mAsyncTaskListener = listener;
    }

    @Override
    public void run() {
        SMAudioResult<Void> result = new SMAudioResult<>();
        try {
            setLatencyTime(latencyTimeMs);
            result.setSuccess(true);
        } catch (SMAudioException e) {
            result.setError(e);
        }
        // Skipped when no listener was given, in which case the caller never learns of a failure.
        if (null != mAsyncTaskListener) {
            mAsyncTaskListener.onComplete(result);
        }
    }

    protected abstract void setLatencyTime(int latencyTimeMs) throws SMAudioException;

    public interface SetLatencyAsyncTaskListener {

        void onComplete(SMAudioResult<Void> result);
    }
}

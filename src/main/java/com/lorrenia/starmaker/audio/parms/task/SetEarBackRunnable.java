/*
 * Turns ear-back on or off through a subclass's setEarback and reports the outcome to an optional
 * nested listener; the flag is captured at construction.
 */
package com.lorrenia.starmaker.audio.parms.task;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;

/**
 * Set the boolean type param.
 */

public abstract class SetEarBackRunnable implements Runnable {

    private SetEarBackAsyncTaskListener mAsyncTaskListener;

    private boolean mEnable;

    public SetEarBackRunnable(boolean enable, SetEarBackAsyncTaskListener listener) {
        mEnable = enable;
        mAsyncTaskListener = listener;
    }

    @Override
    public void run() {
        SMAudioResult<Void> result = new SMAudioResult<>();
        try {
            // An SMAudioException here becomes the result's error, and success is set only when
            // setEarback returns normally.
            setEarback(mEnable);
            result.setSuccess(true);
        } catch (SMAudioException e) {
            result.setError(e);
        }
        if (null != mAsyncTaskListener) {
            mAsyncTaskListener.onComplete(result);
        }
    }

    protected abstract void setEarback(boolean enable) throws SMAudioException;

    /**
     * Receives a result with no value, so callers check success or the error.
     */
    public interface SetEarBackAsyncTaskListener {

        void onComplete(SMAudioResult<Void> result);
    }
}

/*
 * Runs a subclass-supplied IO reset and reports the outcome to an optional IResetIOCallback, so
 * the caller learns of success or failure through the callback rather than through an exception.
 */
package com.lorrenia.starmaker.audio.parms.task;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.IResetIOCallback;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;

/**
 * reset the audio server's IO device.
 */

public abstract class ResetIORunnable implements Runnable {

    private IResetIOCallback mAsyncTaskListener;

    public ResetIORunnable(IResetIOCallback listener) {
        mAsyncTaskListener = listener;
    }

    @Override
    public void run() {
        SMAudioResult<Void> result = new SMAudioResult<>();
        try {
            resetIO();
            result.setSuccess(true);
        } catch (SMAudioException e) {
            result.setError(e);
        }
        // The callback fires both after success and after a caught SMAudioException; with a null
        // listener the result is dropped, and any other exception leaves run() before this point.
        if (mAsyncTaskListener != null) {
            mAsyncTaskListener.onResetIOComplete(result);
        }
    }

    protected abstract void resetIO() throws SMAudioException;
}

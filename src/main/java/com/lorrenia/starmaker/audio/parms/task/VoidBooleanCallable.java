/*
 * Passes a boolean fixed at construction to a subclass's setEnable and returns an SMAudioResult
 * with no value from call(), so the outcome reaches the caller as a return value rather than
 * through a listener.
 */
package com.lorrenia.starmaker.audio.parms.task;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;

import java.util.concurrent.Callable;

/**
 * Set the boolean type param.
 */

public abstract class VoidBooleanCallable implements Callable<SMAudioResult<Void>> {

    private boolean mEnable;

    public VoidBooleanCallable(boolean enable) {
        mEnable = enable;
    }

    @Override
    public SMAudioResult<Void> call() throws Exception {
        SMAudioResult<Void> result = new SMAudioResult<>();
        // An SMAudioException becomes the result's error; any other exception is thrown out of
        // call().
        try {
            setEnable(mEnable);
            result.setSuccess(true);
        } catch (SMAudioException e) {
            result.setError(e);
        }
        return result;
    }

    protected abstract void setEnable(boolean enable) throws SMAudioException;
}

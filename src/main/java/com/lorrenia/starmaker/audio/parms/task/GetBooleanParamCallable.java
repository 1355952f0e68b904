/*
 * Wraps a subclass-supplied boolean read in a Callable so it can be run on another thread,
 * returning the value or the failure inside an SMAudioResult instead of throwing.
 */
package com.lorrenia.starmaker.audio.parms.task;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;

import java.util.concurrent.Callable;

/**
 * Get the boolean type param.
 */

public abstract class GetBooleanParamCallable implements Callable<SMAudioResult<Boolean>> {

    @Override
    public SMAudioResult<Boolean> call() throws Exception {
        // An SMAudioException is stored as the error, and neither the value nor success is set;
        // any other exception escapes call().
        SMAudioResult<Boolean> result = new SMAudioResult<>();
        try {
            result.setResult(getBooleanParam());
            result.setSuccess(true);
        } catch (SMAudioException e) {
            result.setError(e);
        }
        return result;
    }

    protected abstract Boolean getBooleanParam() throws SMAudioException;
}

/*
 * Passes an int fixed at construction to a subclass's setIntParam and returns a value-less
 * SMAudioResult from call(), recording an SMAudioException as its error instead of throwing it.
 */
package com.lorrenia.starmaker.audio.parms.task;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;

import java.util.concurrent.Callable;

/**
 * Set the int type param.
 */

public abstract class VoidIntCallable implements Callable<SMAudioResult<Void>> {
    /**
     * Stored as given, with no range check on the value here.
     */
    private int mIntParam;

    public VoidIntCallable(int id) {
        mIntParam = id;
    }

    @Override
    public SMAudioResult<Void> call() throws Exception {
        SMAudioResult<Void> result = new SMAudioResult<>();
        try {
            setIntParam(mIntParam);
            result.setSuccess(true);
        } catch (SMAudioException e) {
            result.setError(e);
        }
        return result;
    }

    protected abstract void setIntParam(int id) throws SMAudioException;
}

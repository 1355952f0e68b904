/*
 * Applies one SMSourceParam through a subclass's setSourceParam and returns the SMAudioInfo it
 * yields, wrapped in an SMAudioResult, from call().
 */
package com.lorrenia.starmaker.audio.parms.task;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.exception.SMIllegalArgumentException;
import com.lorrenia.starmaker.audio.parms.SMAudioInfo;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.audio.parms.SMSourceParam;

import java.util.concurrent.Callable;

/**
 * Set SMSourceParam
 */

public abstract class SetSourceParamCallable implements Callable<SMAudioResult<SMAudioInfo>> {

    private SMSourceParam mSourceParam;

    public SetSourceParamCallable(SMSourceParam param) {
        mSourceParam = param;
    }

    @Override
    public SMAudioResult<SMAudioInfo> call() throws Exception {
        SMAudioResult<SMAudioInfo> result = new SMAudioResult<>();
        try {
            // The value is stored before success is set, so when setSourceParam throws, neither is
            // set.
            result.setResult(setSourceParam(mSourceParam));
            result.setSuccess(true);
        } catch (SMIllegalArgumentException e) {
            result.setError(e);
        }
        return result;
    }

    protected abstract SMAudioInfo setSourceParam(SMSourceParam param) throws SMAudioException;
}

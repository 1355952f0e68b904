/*
 * Submits a list of source parameters to a subclass's setSourceParam and returns the resulting
 * list of SMAudioInfo inside an SMAudioResult. Because it is a Callable, the outcome comes back as
 * the return value of call() rather than through a listener.
 */
package com.lorrenia.starmaker.audio.parms.task;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.exception.SMIllegalArgumentException;
import com.lorrenia.starmaker.audio.parms.SMAudioInfo;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.audio.parms.SMSourceParam;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Set multi source param.
 */

public abstract class SetMultiSourceParamCallable implements Callable<SMAudioResult<List<SMAudioInfo>>> {

    /**
     * The list reference is held and passed on as given; null or empty lists are not checked here.
     */
    private List<SMSourceParam> mSourceParamList;

    public SetMultiSourceParamCallable(List<SMSourceParam> params) {
        mSourceParamList = params;
    }

    @Override
    public SMAudioResult<List<SMAudioInfo>> call() throws Exception {
        SMAudioResult<List<SMAudioInfo>> result = new SMAudioResult<>();
        try {
            result.setResult(setSourceParam(mSourceParamList));
            result.setSuccess(true);
        } catch (SMIllegalArgumentException e) {
            result.setError(e);
        }
        return result;
    }

    protected abstract List<SMAudioInfo> setSourceParam(List<SMSourceParam> params) throws SMAudioException;
}

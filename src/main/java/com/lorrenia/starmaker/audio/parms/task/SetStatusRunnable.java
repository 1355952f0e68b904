/*
 * Requests a server status change through a subclass's setStatus and reports it to an optional
 * ISetStatusListener, with the requested status as the result value.
 */
package com.lorrenia.starmaker.audio.parms.task;

import com.lorrenia.starmaker.audio.exception.SMStatusException;
import com.lorrenia.starmaker.audio.parms.ISetStatusListener;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.audio.server.IAudioServer;

/**
 * Set status of audio server.
 */

public abstract class SetStatusRunnable implements Runnable {

    private IAudioServer.ServerStatus mServerStatus;

    private ISetStatusListener mAsyncTaskListener;

    public SetStatusRunnable(IAudioServer.ServerStatus status, ISetStatusListener listener) {
        mServerStatus = status;
        mAsyncTaskListener = listener;
    }

    @Override
    public void run() {
        SMAudioResult<IAudioServer.ServerStatus> result = new SMAudioResult<>();
        // Set before the attempt, so the listener sees which status was requested whether or not
        // setStatus succeeded; a failed change still carries that status beside the error.
        result.setResult(mServerStatus);
        try {
            setStatus(mServerStatus);
            result.setSuccess(true);
        } catch (SMStatusException e) {
            result.setError(e);
        }
        if (mAsyncTaskListener != null) {
            mAsyncTaskListener.onSetStatusComplete(result);
        }
    }

    protected abstract void setStatus(IAudioServer.ServerStatus status) throws SMStatusException;
}

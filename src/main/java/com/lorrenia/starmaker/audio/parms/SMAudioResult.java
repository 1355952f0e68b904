package com.lorrenia.starmaker.audio.parms;

import com.lorrenia.starmaker.audio.exception.SMAudioException;

/**
 * Outcome of a task run on a server's executor: a value when it succeeded, its error when not.
 */
public class SMAudioResult<T> {
    private boolean success;
    private T result;
    private SMAudioException error;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public SMAudioException getError() {
        return error;
    }

    public void setError(SMAudioException error) {
        this.error = error;
    }
}

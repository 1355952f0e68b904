/*
 * Holds an outcome: a success flag, an optional exception and a result.
 */
package com.lorrenia.starmaker.common;

public class TaskResult<T> {
    protected boolean isSuccess;
    protected SMMediaException exception;
    protected T result;

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
        // Marking the result as failed drops any result already stored.
        if (!isSuccess){
            this.result = null;
        }
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public SMMediaException getException() {
        return exception;
    }

    public void setException(SMMediaException exception) {
        // A non-null exception marks failure and clears the result. A null exception leaves the
        // flag unchanged. If setResult is called afterwards, the result is stored again while
        // isSuccess stays false.
        if (exception != null){
            setSuccess(false);
        }
        this.exception = exception;
    }
}

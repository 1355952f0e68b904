/*
 * Reports an outcome as either a typed result or an SMMediaException.
 */
package com.lorrenia.starmaker.common;

public interface ResultCallback<T> {

    public void onSuccess(T result);

    public void onError(SMMediaException exception);
}

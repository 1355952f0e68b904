/*
 * Single generic callback that delivers an error code together with a typed result.
 */
package com.jalbetec.listener;

public interface AMSGameCommonListener<T> {
    void onResult(int errorCode,T result);
}

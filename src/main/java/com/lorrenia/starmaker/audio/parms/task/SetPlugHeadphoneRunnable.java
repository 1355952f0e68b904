/*
 * Passes a boolean headphone setting to a subclass's setPlugHeadphone and reports the outcome to
 * an optional nested listener through an SMAudioResult that carries no value.
 */
package com.lorrenia.starmaker.audio.parms.task;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;

/**
 * set if current IO device can plug into headphone.
 */

public abstract class SetPlugHeadphoneRunnable implements Runnable {

    /**
     * Fixed at construction, so switching the setting needs a new task.
     */
    private boolean mEnable;

    private SetPlugHeadphoneAsyncTaskListener mAsyncTaskListener;

    public SetPlugHeadphoneRunnable(boolean enable, SetPlugHeadphoneAsyncTaskListener listener) {
        mEnable = enable;
        mAsyncTaskListener = listener;
    }

    @Override
    public void run() {
        SMAudioResult<Void> result = new SMAudioResult<>();
        // If setPlugHeadphone throws an SMAudioException, success is not set and the exception is
        // stored; other exceptions leave run() without calling the listener.
        try {
            setPlugHeadphone(mEnable);
            result.setSuccess(true);
        } catch (SMAudioException e) {
            result.setError(e);
        }
        if (null != mAsyncTaskListener) {
            mAsyncTaskListener.onComplete(result);
        }
    }

    protected abstract void setPlugHeadphone(boolean enable) throws SMAudioException;

    public interface SetPlugHeadphoneAsyncTaskListener {

        void onComplete(SMAudioResult<Void> result);
    }
}

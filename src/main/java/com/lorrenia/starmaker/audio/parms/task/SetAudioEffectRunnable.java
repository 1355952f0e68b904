/*
 * Applies one audio effect with its parameter through a subclass's setAudioEffect and reports
 * completion to an optional listener of the nested type. The effect and parameter are fixed when
 * the task is built, so running it again reapplies the same setting.
 */
package com.lorrenia.starmaker.audio.parms.task;

import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;

/**
 * Set audio effect.
 */

public abstract class SetAudioEffectRunnable implements Runnable {

    private AEParam mEffectParam;

    private AudioEffects mAudioEffect;

    private SetAudioEffectAsyncTaskListener mAsyncTaskListener;

    public SetAudioEffectRunnable(AudioEffects effect, AEParam param,
            SetAudioEffectAsyncTaskListener listener) {
        mAudioEffect = effect;
        mEffectParam = param;
        mAsyncTaskListener = listener;
    }

    @Override
    public void run() {
        // Carries no value; only the success flag or the caught SMAudioException tells the
        // listener what happened.
        SMAudioResult<Void> result = new SMAudioResult<>();
        try {
            setAudioEffect(mAudioEffect, mEffectParam);
            result.setSuccess(true);
        } catch (SMAudioException e) {
            result.setError(e);
        }
        if (null != mAsyncTaskListener) {
            mAsyncTaskListener.onComplete(result);
        }
    }

    protected abstract void setAudioEffect(AudioEffects effect, AEParam param) throws SMAudioException;

    /**
     * Called on whichever thread executes run(), once per run, and only when a listener was
     * supplied.
     */
    public interface SetAudioEffectAsyncTaskListener {

        void onComplete(SMAudioResult<Void> result);
    }
}

/*
 * Wraps a native processor that applies a sound effect, a custom equalizer or both to an audio
 * file and writes a WAV file. The static block loads the media library once and runs native_setup,
 * and the constructor calls native_create. startProcess checks the paths and checks that each
 * effect has a matching parameter type, then checks the processor's state. It maps the effects to
 * native ids and starts the job with a wrapper callback that clears the busy flag on finish, so an
 * instance runs only one job at a time. release marks the instance released and frees the native
 * side on a background executor.
 */
package com.lorrenia.starmaker.audio;

import android.os.AsyncTask;

import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.IProcessCallback;
import com.lorrenia.starmaker.audio.parms.SMAudioEffectUtils;
import com.lorrenia.starmaker.audio.parms.effect.AECustomDFReverbParam;
import com.lorrenia.starmaker.audio.parms.effect.AECustomParam;
import com.lorrenia.starmaker.audio.parms.effect.AEImParam;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;
import com.lorrenia.starmaker.audio.parms.effect.AEToneShiftParam;
import com.lorrenia.starmaker.audio.parms.effect.EqCustomParam;
import com.lorrenia.starmaker.utils.AudioUtils;

import java.io.File;
import java.io.IOException;

public class SMAudioEffectProcessor {
    /**
     * Never assigned in Java code; startProcess refuses to run while it is 0.
     */
    private long mNativeContext;

    private static final int SUCCESS = 0;
    private boolean mReleased = false;
    /**
     * Guarded by the instance lock. It is set just before the native call and cleared by
     * onProcessFinish or by a failed native start.
     */
    private boolean mProcessing = false;

    static {
        AudioUtils.loadMediaCoreLibraryOnce();
        native_setup();
    }

    public SMAudioEffectProcessor() {
        native_create();
    }

    /**
     * EQ_CUSTOM becomes an equalizer-only job: its parameter must be an EqCustomParam and goes in
     * the eq slot with no main effect. Any other effect goes in the effect slot with no equalizer.
     */
    public synchronized void startProcess(String inputAudioPath, String outputWavPath, AudioEffects audioEffect,
                                          AEParam effectParam, IProcessCallback callback) throws SMAudioException {
        if (audioEffect == AudioEffects.EQ_CUSTOM) {
            if (!(effectParam instanceof EqCustomParam)) {
                throw new SMAudioException(-1,"audioEffect and effectParam are not match");
            }
            startProcess(inputAudioPath, outputWavPath, AudioEffects.NONE, null, (EqCustomParam) effectParam, callback);
        } else {
            startProcess(inputAudioPath, outputWavPath, audioEffect, effectParam, null, callback);
        }
    }

    /**
     * Accepts a main effect and an equalizer together; either may be absent, but not both.
     */
    public synchronized void startProcess(String inputAudioPath, String outputWavPath, AudioEffects audioEffect,
                                          AEParam effectParam, EqCustomParam eqParam, IProcessCallback callback)
            throws SMAudioException {
        validatePath(inputAudioPath,"inputAudioPath");
        validatePath(outputWavPath,"outputWavPath");
        validateDifferentFiles(inputAudioPath,outputWavPath);

        // A null effect counts the same as NONE, while the equalizer counts as requested whenever
        // eqParam is non-null.
        boolean useAudioEffect = audioEffect != null && audioEffect != AudioEffects.NONE;
        boolean useEq = eqParam != null;

        if (!useAudioEffect && !useEq) {
            throw new SMAudioException(-1,"audioEffect is empty");
        }

        if (useAudioEffect) {
            // EQ_CUSTOM and the other effects listed in validateAudioEffect are rejected in the
            // main-effect slot, so the equalizer can only come through eqParam.
            validateAudioEffect(audioEffect);
            validateAudioEffectParam(audioEffect,effectParam);
        }

        if (useEq) {
            validateAudioEffectParam(AudioEffects.EQ_CUSTOM,eqParam);
        }

        if (callback == null) {
            throw new SMAudioException(-1,"callback is null");
        }

        if (mReleased) {
            throw new SMAudioException(-1,"processor is released");
        }

        if (mNativeContext == 0) {
            throw new SMAudioException(-1,"native context is null");
        }

        if (mProcessing) {
            throw new SMAudioException(-1,"processor is processing");
        }

        // Native id 0 stands for no effect in a slot, so an unused slot passes 0 and its null
        // parameter.
        int nativeAudioEffect;
        if (useAudioEffect) {
            nativeAudioEffect = SMAudioEffectUtils.getNativeEffect(audioEffect);
        } else {
            nativeAudioEffect = 0;
        }

        int nativeEqAudioEffect;
        if (useEq) {
            nativeEqAudioEffect = SMAudioEffectUtils.getNativeEffect(AudioEffects.EQ_CUSTOM);
        } else {
            nativeEqAudioEffect = 0;
        }

        // A requested effect that SMAudioEffectUtils maps to 0 would look like no effect to native
        // code, so it is rejected here before the busy flag is set.
        if (useAudioEffect && nativeAudioEffect == 0) {
            throw new SMAudioException(-1, "unsupported audioEffect: " + audioEffect);
        }

        // onProcessFinish is also synchronized, so a finish callback from another thread waits
        // until this method returns.
        mProcessing = true;

        final int err = native_startProcess(inputAudioPath, outputWavPath,
                nativeAudioEffect, effectParam, nativeEqAudioEffect, eqParam,
                new ProcessCallbackWrapper(callback));

        // A nonzero native result means no job started, so the busy flag is cleared and the native
        // code is carried in the exception.
        if (err != SUCCESS) {
            mProcessing = false;
            throw new SMAudioException(err,"native startProcess error!");
        }
    }

    public synchronized void release() {
        if (!mReleased && mNativeContext != 0) {
            mReleased = true;
            // Runs the native release on AsyncTask's executor, so this returns before the native
            // side is freed; mReleased blocks any later startProcess.
            AsyncTask.execute(this::native_release);
        }
    }

    /**
     * Forwards events to the caller's callback and clears the busy flag when the job finishes.
     */
    private final class ProcessCallbackWrapper implements IProcessCallback {
        private final IProcessCallback callback;

        private ProcessCallbackWrapper(IProcessCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onProgress(int progress) {
            callback.onProgress(progress);
        }

        @Override
        public void onFinish(int errorCode) {
            // finally clears the busy flag even if the caller's onFinish throws.
            try {
                callback.onFinish(errorCode);
            } finally {
                onProcessFinish();
            }
        }
    }

    private synchronized void onProcessFinish() {
        mProcessing = false;
    }

    private static void validatePath(String path, String tip) {
        if (path == null || path.length() == 0) {
            throw new IllegalArgumentException(tip + " is null or empty");
        }
    }

    private static void validateDifferentFiles(String inputPath, String outputPath) throws SMAudioException {
        try {
            // Canonical paths match even when the spelling differs, such as "dir/../a.wav" and
            // "a.wav".
            if (new File(inputPath).getCanonicalPath().equals(new File(outputPath).getCanonicalPath())) {
                throw new SMAudioException(-1, "inputAudioPath and outputWavPath are the same file");
            }
        } catch (IOException e) {
            throw new SMAudioException(-1, "check inputAudioPath and outputWavPath failed", e);
        }
    }

    /**
     * These effects are refused in the main-effect slot; EQ_CUSTOM is reached only through the eq
     * slot.
     */
    private static void validateAudioEffect(AudioEffects audioEffect) throws SMAudioException {
        if (audioEffect == AudioEffects.SPEEDSHIFT
                || audioEffect == AudioEffects.EQ_NONE
                || audioEffect == AudioEffects.EQ_CUSTOM
                || audioEffect == AudioEffects.SPE_NONE) {
            throw new SMAudioException(-1, "unsupported audioEffect: " + audioEffect);
        }
    }

    private static void validateAudioEffectParam(AudioEffects audioEffect, AEParam effectParam)
            throws SMAudioException {
        // effects without a dedicated parameter type accept any parameter
        boolean passed = true;

        // instanceof is false for null, so effects that have their own parameter type also reject
        // a missing parameter; for example TONESHIFT with an AEImParam throws.
        if (audioEffect == AudioEffects.CUSTOM) {
            passed = effectParam instanceof AECustomParam;
        } else if (audioEffect == AudioEffects.IM_EFFECT) {
            passed = effectParam instanceof AEImParam;
        } else if (audioEffect == AudioEffects.TONESHIFT) {
            passed = effectParam instanceof AEToneShiftParam;
        } else if (audioEffect == AudioEffects.EQ_CUSTOM) {
            passed = effectParam instanceof EqCustomParam;
        } else if (audioEffect == AudioEffects.CUSTOM_DF_HALL_REVERB
                || audioEffect == AudioEffects.CUSTOM_DF_PLATE_REVERB) {
            passed = effectParam instanceof AECustomDFReverbParam;
        }

        if (!passed) {
            throw new SMAudioException(-1,"audioEffect and effectParam are not match");
        }
    }

    private native int native_create();

    private static native int native_setup();

    private native void native_release();

    /**
     * Takes both slots at once: a main effect id with its parameter and an equalizer id with its
     * parameter, where 0 marks an unused slot.
     */
    private native int native_startProcess(String inputAudioPath, String outputWavPath, int nativeAudioEffect,
                                           AEParam effectParam, int nativeEqAudioEffect, AEParam eqParam,
                                           IProcessCallback callback);
}

/*
 * Drives a native audio engine in a recorder mode: it sets a guide-vocal source with its volume
 * and tone shift, scoring data and scoring callbacks, and flags for AGC, AEC, ear-back, headphone
 * and pitch smoothing, and it reads back total, multi-level, effect and finish results. The outer
 * class exposes each operation by wrapping a call on the inner NESRecordAudioServer in a Callable
 * or Runnable and handing it to executeSyncTask or executeAsyncTask from SMBasicAudioServer. The
 * inner class does the work against instanceId. Most of its methods pack their argument either
 * into a one-element double array or into a pair of native handles, and send it with a numeric id
 * to a native setter. Most of them turn a non-zero return code into an exception.
 * createAudioServer builds the inner server, and getAudioServer casts mSMAudioServer back to that
 * class, so the two must stay in step.
 */
package com.lorrenia.starmaker.audio.server.easysing;

import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.SMNoteInfo;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.exception.SMIllegalArgumentException;
import com.lorrenia.starmaker.audio.parms.AgcParams;
import com.lorrenia.starmaker.audio.parms.AudioServerCustomParamUtils;
import com.lorrenia.starmaker.audio.parms.ESNoteInfo;
import com.lorrenia.starmaker.audio.parms.INewScoreCallback;
import com.lorrenia.starmaker.audio.parms.INoteCallback;
import com.lorrenia.starmaker.audio.parms.IScoreCallback;
import com.lorrenia.starmaker.audio.parms.IStartSaveAudioCallback;
import com.lorrenia.starmaker.audio.parms.SMAudioEffectUtils;
import com.lorrenia.starmaker.audio.parms.SMAudioInfo;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.SMCiEffect;
import com.lorrenia.starmaker.audio.parms.SMFinishParam;
import com.lorrenia.starmaker.audio.parms.SMFinishResult;
import com.lorrenia.starmaker.audio.parms.SMMultiAllScore;
import com.lorrenia.starmaker.audio.parms.SMScoreMap;
import com.lorrenia.starmaker.audio.parms.SMSourceParam;
import com.lorrenia.starmaker.audio.parms.effect.AEToneShiftParam;
import com.lorrenia.starmaker.audio.parms.task.SetEarBackRunnable;
import com.lorrenia.starmaker.audio.parms.task.SetPlugHeadphoneRunnable;
import com.lorrenia.starmaker.audio.parms.task.SetSourceParamCallable;
import com.lorrenia.starmaker.audio.parms.task.VoidBooleanCallable;
import com.lorrenia.starmaker.audio.parms.task.VoidIntCallable;
import com.lorrenia.starmaker.audio.server.SMAudioServer;
import com.lorrenia.starmaker.audio.server.SMBasicAudioServer;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Each synchronous public operation has the same shape: build a task that calls the matching
 * method on getAudioServer(), run it with executeSyncTask, and pass the SMAudioResult to
 * checkAndGetResult. Some Callables catch SMAudioException and store it with setError. Others let
 * it leave call() as an exception, so a failure takes a different route depending on which shape a
 * method uses.
 */
public class ESRecordAudioServer extends SMBasicAudioServer {

    /**
     * Hands MODE_TYPE_ES_RECORDER to the base constructor; that constructor can throw
     * SMAudioException, so creating this wrapper can fail.
     */
    public ESRecordAudioServer() throws SMAudioException {
        super(SMAudioServerParam.AudioServerType.MODE_TYPE_ES_RECORDER);
    }

    @Override
    protected SMAudioServer createAudioServer(SMAudioServerParam.AudioServerType audioServerType) throws SMAudioException {
        return new NESRecordAudioServer(audioServerType);
    }

    @Override
    public NESRecordAudioServer getAudioServer() {
        return (NESRecordAudioServer) mSMAudioServer;
    }

    /**
     * Returns the SMAudioInfo that the inner method creates and the native call fills;
     * SetSourceParamCallable carries the param, and the override routes it to the inner
     * setGuideVocalParam.
     */
    public SMAudioInfo setGuideVocalParam(SMSourceParam param) throws SMAudioException {
        SetSourceParamCallable callable = new SetSourceParamCallable(param) {
            @Override
            protected SMAudioInfo setSourceParam(SMSourceParam param) throws SMAudioException {
                return getAudioServer().setGuideVocalParam(param);
            }
        };
        SMAudioResult<SMAudioInfo> result = executeSyncTask(callable);
        return checkAndGetResult(result);
    }

    /**
     * No range check is done in Java; the volume reaches nativeSetAudioSourceVolume exactly as
     * given, and a non-zero native code comes back as SMAudioException.
     */
    public void setGuideVocalVolume(int volume) throws SMAudioException {

        VoidIntCallable voidIntCallable = new VoidIntCallable(volume) {
            @Override
            protected void setIntParam(int value) throws SMAudioException {
                getAudioServer().setGuideVocalVolume(value);
            }
        };
        SMAudioResult<Void> result = executeSyncTask(voidIntCallable);
        checkAndGetResult(result);
    }

    /**
     * The SMAudioException is caught inside call() and stored with setError, so the failure
     * travels back inside the SMAudioResult instead of leaving the task as an exception.
     */
    public void setGuideToneShift(AEToneShiftParam param) throws SMAudioException {
        Callable<SMAudioResult<Void>> task = new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    getAudioServer().setGuideToneShift(param);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }

                return result;
            }
        };

        SMAudioResult<Void> taskResult = executeSyncTask(task);

        checkAndGetResult(taskResult);

    }

    /**
     * Uses the same store-the-error pattern as setGuideToneShift; enabling or disabling AGC is
     * done separately through enableAgc or enableAgcAsync.
     */
    public void initAgc(AgcParams params) throws SMAudioException {
        Callable<SMAudioResult<Void>> task = new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    getAudioServer().initAgc(params);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }

                return result;
            }
        };

        SMAudioResult<Void> taskResult = executeSyncTask(task);

        checkAndGetResult(taskResult);
    }

    /**
     * This class has no matching call that turns the measurement off: the inner method sends the
     * value 1 on every call.
     */
    public void turnOnMeasureLatency() throws SMAudioException {
        Callable<SMAudioResult<Void>> task = new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    getAudioServer().turnOnMeasureLatency();
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }

                return result;
            }
        };

        SMAudioResult<Void> taskResult = executeSyncTask(task);

        checkAndGetResult(taskResult);

    }

    /**
     * Only SMIllegalArgumentException is caught and stored, which covers a null or empty sentence
     * list. Any other SMAudioException, such as one from checkInstance or from a non-zero native
     * code, is thrown out of call() instead. The returned SMNoteInfo is the one the inner method
     * reads back while releasing its native parameters.
     */
    public SMNoteInfo setScoreParams(final List<SMLyricSentBean> sents, final List<SMMidiNote> midiNotes) throws SMAudioException {

        Callable<SMAudioResult<SMNoteInfo>> task = new Callable<SMAudioResult<SMNoteInfo>>() {
            @Override
            public SMAudioResult<SMNoteInfo> call() throws SMAudioException {
                SMAudioResult<SMNoteInfo> result = new SMAudioResult<>();
                try {
                    SMNoteInfo noteInfo = getAudioServer().setScoreParams(sents, midiNotes);
                    result.setResult(noteInfo);
                    result.setSuccess(true);
                } catch (SMIllegalArgumentException e) {
                    result.setError(e);
                }

                return result;
            }
        };

        SMAudioResult<SMNoteInfo> taskResult = executeSyncTask(task);

        return checkAndGetResult(taskResult);
    }

    /**
     * The int mode is widened to a double in the inner method, so mode 2 reaches the native setter
     * as 2.0.
     */
    public void setScoreMode(int mode) throws SMAudioException {
        VoidIntCallable voidIntCallable = new VoidIntCallable(mode) {
            @Override
            protected void setIntParam(int value) throws SMAudioException {
                getAudioServer().setScoreMode(value);
            }
        };
        SMAudioResult<Void> result = executeSyncTask(voidIntCallable);
        checkAndGetResult(result);
    }


    /**
     * This Callable does not catch. A rejected map or a native failure throws out of call(), and
     * setSuccess(true) is reached only when the inner setScoreMap returns normally.
     */
    public void setScoreMap(final SMScoreMap map) throws SMAudioException {
        Callable<SMAudioResult<Void>> task = new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() throws SMAudioException {
                SMAudioResult<Void> result = new SMAudioResult<>();

                getAudioServer().setScoreMap(map);
                result.setSuccess(true);

                return result;
            }
        };

        SMAudioResult<Void> taskResult = executeSyncTask(task);

        checkAndGetResult(taskResult);
    }

    /**
     * Uses the same throwing Callable shape as setScoreMap; the int is widened in the inner
     * method, so 40 is sent as 40.0.
     */
    public void setScoreDistance(final int value) throws SMAudioException {
        Callable<SMAudioResult<Void>> task = new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() throws SMAudioException {
                SMAudioResult<Void> result = new SMAudioResult<>();

                getAudioServer().setScoreDistance(value);
                result.setSuccess(true);

                return result;
            }
        };

        SMAudioResult<Void> taskResult = executeSyncTask(task);

        checkAndGetResult(taskResult);
    }

    /**
     * Synchronous counterpart of setPlugHeadphoneAsync; both end in the same inner
     * setPlugHeadphone, but only this one passes a failure to checkAndGetResult.
     */
    public void setPlugHeadphone(boolean plugHeadphone) throws SMAudioException {
        VoidBooleanCallable voidBooleanCallable = new VoidBooleanCallable(plugHeadphone) {
            @Override
            protected void setEnable(boolean enable) throws SMAudioException {
                getAudioServer().setPlugHeadphone(enable);
            }
        };
        SMAudioResult<Void> result = executeSyncTask(voidBooleanCallable);
        checkAndGetResult(result);
    }

    /**
     * Returns void and declares no exception, so a failure can only reach the caller through
     * whatever SetPlugHeadphoneRunnable does with the listener it is given.
     */
    public void setPlugHeadphoneAsync(boolean plugHeadphone, SetPlugHeadphoneRunnable.SetPlugHeadphoneAsyncTaskListener listener) {
        executeAsyncTask(new SetPlugHeadphoneRunnable(plugHeadphone, listener) {
            @Override
            protected void setPlugHeadphone(boolean enable) throws SMAudioException {
                getAudioServer().setPlugHeadphone(enable);
            }
        });
    }

    /**
     * The inner method sends the flag as 1.0 for true and 0.0 for false; a non-zero native code
     * becomes SMAudioException through checkAndGetResult.
     */
    public void setEarBack(boolean nativeEnable) throws SMAudioException {
        VoidBooleanCallable voidBooleanCallable = new VoidBooleanCallable(nativeEnable) {
            @Override
            protected void setEnable(boolean enable) throws SMAudioException {
                getAudioServer().setEarBack(enable);
            }
        };
        SMAudioResult<Void> result = executeSyncTask(voidBooleanCallable);
        checkAndGetResult(result);
    }

    /**
     * Passes null as the listener to SetEarBackRunnable, and the override calls the inner
     * setEarBack with the captured enableEarBack, so this method gives the caller no outcome.
     */
    public void setEarBackAsync(final boolean enableEarBack) {
        executeAsyncTask(new SetEarBackRunnable(enableEarBack, null) {
            @Override
            protected void setEarback(boolean enable) throws SMAudioException {
                getAudioServer().setEarBack(enableEarBack);
            }
        });
    }

    /**
     * A failure here is only printed with printStackTrace; the caller gets neither a result nor an
     * exception.
     */
    public void enableAgcAsync(boolean enable) {
        executeAsyncTask(() -> {
            try {
                getAudioServer().enableAgc(enable);
            } catch (SMAudioException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Synchronous counterpart of enableAgcAsync; both send the flag to the same inner enableAgc,
     * but only this one passes the result to checkAndGetResult.
     */
    public void enableAgc(boolean nativeEnable) throws SMAudioException {
        VoidBooleanCallable voidBooleanCallable = new VoidBooleanCallable(nativeEnable) {
            @Override
            protected void setEnable(boolean enable) throws SMAudioException {
                getAudioServer().enableAgc(enable);
            }
        };
        SMAudioResult<Void> result = executeSyncTask(voidBooleanCallable);
        checkAndGetResult(result);
    }

    /**
     * Same synchronous boolean pattern as enableAgc, routed to the inner enableAECFeature.
     */
    public void enableAECFeature(boolean aecEnable) throws SMAudioException {
        VoidBooleanCallable voidBooleanCallable = new VoidBooleanCallable(aecEnable) {
            @Override
            protected void setEnable(boolean enable) throws SMAudioException {
                getAudioServer().enableAECFeature(enable);
            }
        };
        SMAudioResult<Void> result = executeSyncTask(voidBooleanCallable);
        checkAndGetResult(result);
    }


    /**
     * Same synchronous boolean pattern, routed to the inner setPitchScoreSmooth.
     */
    public void setPitchScoreSmooth(boolean smooth) throws SMAudioException {
        VoidBooleanCallable voidBooleanCallable = new VoidBooleanCallable(smooth) {
            @Override
            protected void setEnable(boolean enable) throws SMAudioException {
                getAudioServer().setPitchScoreSmooth(enable);
            }
        };
        SMAudioResult<Void> result = executeSyncTask(voidBooleanCallable);
        checkAndGetResult(result);
    }

    /**
     * As in setScoreMap, exceptions from the inner call leave call() unhandled, and success is set
     * only after enableMultiScore returns.
     */
    public void enableMultiScore(final boolean enable) throws SMAudioException {
        Callable<SMAudioResult<Void>> task = new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() throws SMAudioException {
                SMAudioResult<Void> result = new SMAudioResult<>();

                getAudioServer().enableMultiScore(enable);
                result.setSuccess(true);

                return result;
            }
        };

        SMAudioResult<Void> taskResult = executeSyncTask(task);

        checkAndGetResult(taskResult);
    }

    /**
     * Same throwing Callable shape as enableMultiScore. Setting this flag and reading
     * getSMCiEffect are separate native calls that use different ids.
     */
    public void enableCiEffect(final boolean enable) throws SMAudioException {
        Callable<SMAudioResult<Void>> task = new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() throws SMAudioException {
                SMAudioResult<Void> result = new SMAudioResult<>();

                getAudioServer().enableCiEffect(enable);
                result.setSuccess(true);

                return result;
            }
        };

        SMAudioResult<Void> taskResult = executeSyncTask(task);

        checkAndGetResult(taskResult);
    }

    /**
     * Hands the callback to the native side through the inner method, and stores any
     * SMAudioException in the result instead of throwing from call(). The three callback setters
     * below repeat this pattern with their own inner methods.
     */
    public void setScoreCallback(final IScoreCallback callback) throws SMAudioException {
        Callable<SMAudioResult<Void>> task = new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    getAudioServer().setScoreCallback(callback);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }

                return result;
            }
        };

        SMAudioResult<Void> taskResult = executeSyncTask(task);

        checkAndGetResult(taskResult);
    }

    /**
     * Same stored-error pattern as setScoreCallback, for the INewScoreCallback registration.
     */
    public void setNewScoreCallback(final INewScoreCallback callback) throws SMAudioException {
        Callable<SMAudioResult<Void>> task = new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    getAudioServer().setNewScoreCallback(callback);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }

                return result;
            }
        };

        SMAudioResult<Void> taskResult = executeSyncTask(task);

        checkAndGetResult(taskResult);
    }

    /**
     * Same stored-error pattern, for the INoteCallback registration.
     */
    public void setNoteCallback(final INoteCallback callback) throws SMAudioException {
        Callable<SMAudioResult<Void>> task = new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    getAudioServer().setNoteCallback(callback);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }

                return result;
            }
        };

        SMAudioResult<Void> taskResult = executeSyncTask(task);

        checkAndGetResult(taskResult);
    }

    /**
     * Same stored-error pattern, for the IStartSaveAudioCallback registration.
     */
    public void setStartSaveAudioCallback(final IStartSaveAudioCallback callback) throws SMAudioException {
        Callable<SMAudioResult<Void>> task = new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    getAudioServer().setStartSaveAudioCallback(callback);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }

                return result;
            }
        };

        SMAudioResult<Void> taskResult = executeSyncTask(task);

        checkAndGetResult(taskResult);
    }

    /**
     * Declares no exception and never calls checkAndGetResult. It returns 0 when executeSyncTask
     * gives back null, and also when the inner getAllScore finds no instance, and neither case can
     * be told apart from a real score of zero.
     */
    public int getAllScore() {
        Callable<SMAudioResult<Integer>> task = new Callable<SMAudioResult<Integer>>() {
            @Override
            public SMAudioResult<Integer> call() {
                SMAudioResult<Integer> result = new SMAudioResult<>();

                int score = getAudioServer().getAllScore();
                result.setSuccess(true);
                result.setResult(score);

                return result;
            }
        };

        SMAudioResult<Integer> taskResult = executeSyncTask(task);
        // A null taskResult is mapped to 0; without this check, unboxing the result would throw
        // NullPointerException.
        if (taskResult != null) {
            return taskResult.getResult();
        } else return 0;
    }

    /**
     * The inner method sets the level on the SMMultiAllScore before handing that object to
     * createGetMultiAllScoreParam, so the level reaches the native side through the built
     * parameters.
     */
    public SMMultiAllScore getMultiAllScore(final int level) throws SMAudioException {
        Callable<SMAudioResult<SMMultiAllScore>> task = new Callable<SMAudioResult<SMMultiAllScore>>() {
            @Override
            public SMAudioResult<SMMultiAllScore> call() {
                SMAudioResult<SMMultiAllScore> result = new SMAudioResult<>();
                try {
                    SMMultiAllScore score = getAudioServer().getMultiAllScore(level);
                    result.setResult(score);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }

                return result;
            }
        };

        SMAudioResult<SMMultiAllScore> taskResult = executeSyncTask(task);

        return checkAndGetResult(taskResult);
    }

    /**
     * The bpm travels the same way as the level in getMultiAllScore: it is set on the SMCiEffect
     * before the parameter handles are built from it.
     */
    public SMCiEffect getSMCiEffect(final int bpm) throws SMAudioException {
        Callable<SMAudioResult<SMCiEffect>> task = new Callable<SMAudioResult<SMCiEffect>>() {
            @Override
            public SMAudioResult<SMCiEffect> call() {
                SMAudioResult<SMCiEffect> result = new SMAudioResult<>();
                try {
                    SMCiEffect score = getAudioServer().getSMCiEffect(bpm);
                    result.setResult(score);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }

                return result;
            }
        };

        SMAudioResult<SMCiEffect> taskResult = executeSyncTask(task);

        return checkAndGetResult(taskResult);
    }

    /**
     * A null finishParam is allowed: the inner method then leaves the first-few-valid-sentence
     * count and the loudness at the values of a freshly created SMFinishResult.
     */
    public SMFinishResult getFinishResult(final SMFinishParam finishParam) throws SMAudioException {
        Callable<SMAudioResult<SMFinishResult>> task = new Callable<SMAudioResult<SMFinishResult>>() {
            @Override
            public SMAudioResult<SMFinishResult> call() {
                SMAudioResult<SMFinishResult> result = new SMAudioResult<>();
                try {
                    SMFinishResult score = getAudioServer().getFinishResult(finishParam);
                    result.setResult(score);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }

                return result;
            }
        };

        SMAudioResult<SMFinishResult> taskResult = executeSyncTask(task);

        return checkAndGetResult(taskResult);
    }

    /**
     * The inner method called here is getESFinishNoteInfo; the wrapper adds only the stored-error
     * task and checkAndGetResult.
     */
    public ESNoteInfo getFinishNoteInfo() throws SMAudioException {
        Callable<SMAudioResult<ESNoteInfo>> task = new Callable<SMAudioResult<ESNoteInfo>>() {
            @Override
            public SMAudioResult<ESNoteInfo> call() {
                SMAudioResult<ESNoteInfo> result = new SMAudioResult<>();
                try {
                    ESNoteInfo noteInfo = getAudioServer().getESFinishNoteInfo();
                    result.setResult(noteInfo);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }

                return result;
            }
        };

        SMAudioResult<ESNoteInfo> taskResult = executeSyncTask(task);

        return checkAndGetResult(taskResult);
    }

    //-----------Recorder Server--------------------------------------------------------------------

    public static class NESRecordAudioServer extends SMAudioServer {

        /**
         * Inner server that calls native functions on instanceId. Almost every method calls
         * checkInstance before touching instanceId and lets its SMAudioException through. The
         * exception is getAllScore, which turns that failure into 0.
         */
        protected NESRecordAudioServer(SMAudioServerParam.AudioServerType audioServerType) throws SMAudioException {
            super(audioServerType);
        }

        public SMAudioInfo setGuideVocalParam(SMSourceParam guideVocalSourceParams) throws SMIllegalArgumentException {
            checkInstance();
            // The SMAudioInfo is created empty and passed to the native call to be filled. It is
            // returned only when ret is 0; any other code throws.
            SMAudioInfo audioInfo = new SMAudioInfo();
            // 6: guide vocal source
            int ret = nativeSetAudioSourceParam(instanceId, 6, guideVocalSourceParams, audioInfo);
            if (ret != 0) {
                throw new SMIllegalArgumentException(ret, "Set guide vocal's params are illegal!");
            }

            return audioInfo;
        }

        /**
         * Targets the same source as setGuideVocalParam and sends the volume unchanged.
         */
        public void setGuideVocalVolume(int volume) throws SMAudioException {
            checkInstance();
            // 6: guide vocal source
            int ret = nativeSetAudioSourceVolume(instanceId, 6, volume);
            if (ret != 0) {
                throw new SMAudioException(ret, "nativeSetGuideVocalVolume error!");
            }
        }

        public void setGuideToneShift(AEToneShiftParam param) throws SMAudioException {
            checkInstance();
            // The two slots receive native handles built by createAudioEffectParams. They are
            // passed as the two long arguments of custom param 51 and then released with the same
            // native effect type.
            long[] params = new long[2];
            AudioEffects type = AudioEffects.TONESHIFT;
            // The native effect type is looked up from TONESHIFT once and reused for both create
            // and destroy, so the handles are released with the type they were built for.
            int nativeType = SMAudioEffectUtils.getNativeEffect(type);
            AudioServerCustomParamUtils.createAudioEffectParams(nativeType, param, params);
            int ret = nativeSetCustomParam2(instanceId, 51, params[0], params[1]);
            // Release happens before the return code is checked, so the handles are freed on
            // failure too; moving the throw above this line would skip the release.
            AudioServerCustomParamUtils.destroyAudioEffectParams(nativeType, params);
            if (ret != 0) {
                throw new SMAudioException(ret, "setGuideToneShift failed!");
            }
        }

        public SMNoteInfo setScoreParams(List<SMLyricSentBean> sents, List<SMMidiNote> midiNotes) throws SMAudioException {
            // The list check runs before checkInstance, so a null or empty sents list fails with
            // code -1 even when there is no instance. midiNotes is not checked here and is passed
            // on as it is.
            if (sents == null || sents.size() <= 0) {
                throw new SMIllegalArgumentException(-1, "sents list can't be null");
            }
            checkInstance();
            long[] params = new long[2];
            AudioServerCustomParamUtils.createScoreParams(sents, midiNotes, params);
            int ret = nativeSetCustomParam2(instanceId, 1, params[0], params[1]);
            // The SMNoteInfo is read out while the handles are released, before ret is checked, so
            // release happens on both paths. On failure that result is dropped by the throw.
            SMNoteInfo result = AudioServerCustomParamUtils.destroyScoreParamAndGetResult(params);

            if (ret != 0) {
                throw new SMAudioException(ret, "setScoreParams failed!");
            }
            return result;
        }

        public void setScoreMode(final int mode) throws SMAudioException {
            checkInstance();
            // The native setter takes a double array and a count; a one-element array with count 1
            // carries the mode, so mode 2 is sent as 2.0.
            double[] values = new double[1];
            values[0] = mode;
            int ret = nativeSetCustomParam(instanceId, 24, values, 1);
            if (ret != 0) {
                throw new SMAudioException(ret, "setScoreMode error!");
            }
        }

        public void setScoreMap(final SMScoreMap map) throws SMAudioException {
            // A null map, or one that fails checkScoreMap, is rejected with code -1 before
            // checkInstance runs. The reported size is 0 for a null map or a null inner map, and
            // otherwise the inner map's size; for example, a three-entry map that fails the check
            // gives size=3.
            if (map == null || !map.checkScoreMap()) {
                int size = 0;
                if (map == null || map.getScoreMap() == null) {
                    size = 0;
                } else {
                    size = map.getScoreMap().size();
                }
                throw new SMIllegalArgumentException(-1, "map size err: size=" + size);
            }
            checkInstance();
            long[] params = new long[2];
            AudioServerCustomParamUtils.createScoreMapParams(map, params);
            int ret = nativeSetCustomParam2(instanceId, 25, params[0], params[1]);
            // The handles are released before the return code is checked, so a native failure
            // still frees them.
            AudioServerCustomParamUtils.destoryScoreMapParams(params);

            if (ret != 0) {
                throw new SMAudioException(ret, "setScoreMapParams failed!");
            }
        }

        public void setScoreDistance(final int value) throws SMAudioException {
            checkInstance();
            double[] values = new double[1];
            // The int is widened to double, so 40 is sent as 40.0.
            values[0] = value;
            // The native return code is ignored, so only checkInstance can make this throw.
            nativeSetCustomParam(instanceId, 52, values, 1);
        }

        public void setPlugHeadphone(boolean plugHeadphone) throws SMAudioException {
            checkInstance();
            double[] params = new double[1];
            // The float literals widen to the doubles 1.0 and 0.0; the other boolean setters below
            // use the same encoding.
            params[0] = plugHeadphone ? 1.0f : 0.0f;
            int ret = nativeSetCustomParam(instanceId, 3, params, 1);
            if (ret != 0) {
                throw new SMAudioException(ret, "nativeSetPlugHeadphone error!");
            }
        }

        public void setEarBack(boolean nativeEnable) throws SMAudioException {
            checkInstance();
            double[] params = new double[1];
            params[0] = nativeEnable ? 1.0f : 0.0f;
            // Custom param 5 carries the flag, and a non-zero native code is thrown with that
            // code.
            int ret = nativeSetCustomParam(instanceId, 5, params, 1);
            if (ret != 0) {
                throw new SMAudioException(ret, "nativeSetEarBack error!");
            }
        }

        public void initAgc(final AgcParams params) throws SMAudioException {
            checkInstance();
            long[] paramTmp = new long[2];
            // Follows the create, send and release order of the other handle-based setters; the
            // release runs before ret is checked, so it happens on both paths.
            AudioServerCustomParamUtils.createInitAgcParams(params, paramTmp);
            int ret = nativeSetCustomParam2(instanceId, 22, paramTmp[0], paramTmp[1]);
            AudioServerCustomParamUtils.destoryInitAgcParams(paramTmp);

            if (ret != 0) {
                throw new SMAudioException(ret, "nativeInitAgc error!");
            }
        }

        public void turnOnMeasureLatency() throws SMAudioException {
            checkInstance();
            double[] params = new double[1];
            // Always 1; no path in this class sends 0 for this id.
            params[0] = 1;
            int ret = nativeSetCustomParam(instanceId, 30, params, 1);

            if (ret != 0) {
                throw new SMAudioException(ret, "nativeInitAgc error!");
            }
        }

        public void enableAgc(boolean nativeEnable) throws SMAudioException {
            checkInstance();
            double[] params = new double[1];
            params[0] = nativeEnable ? 1.0f : 0.0f;
            // Custom param 23 carries the AGC flag as 1.0 or 0.0.
            int ret = nativeSetCustomParam(instanceId, 23, params, 1);

            if (ret != 0) {
                throw new SMAudioException(ret, "nativeEnableAgc error!");
            }
        }

        public void enableAECFeature(boolean aecEnable) throws SMAudioException {
            checkInstance();
            double[] params = new double[1];
            // Custom param 31 carries the flag as 1.0 or 0.0.
            params[0] = aecEnable ? 1.0f : 0.0f;
            int ret = nativeSetCustomParam(instanceId, 31, params, 1);
            if (ret != 0) {
                throw new SMAudioException(ret, "nativeEnableAEC error!");
            }
        }

        public void setPitchScoreSmooth(boolean smooth) throws SMAudioException {
            checkInstance();
            double[] params = new double[1];
            // Custom param 42 carries the flag as 1.0 or 0.0.
            params[0] = smooth ? 1.0f : 0.0f;
            int ret = nativeSetCustomParam(instanceId, 42, params, 1);
            if (ret != 0) {
                throw new SMAudioException(ret, "nativeSetPitchScoreSmooth error!");
            }
        }

        public void enableMultiScore(final boolean enable) throws SMAudioException {
            checkInstance();
            double[] params = new double[1];
            // The int literals 1 and 0 widen to the same 1.0 and 0.0 that the float literals
            // produce elsewhere.
            params[0] = enable ? 1 : 0;
            int ret = nativeSetCustomParam(instanceId, 43, params, 1);
            if (ret != 0) {
                throw new SMAudioException(ret, "enableMultiScore error!");
            }
        }

        public void enableCiEffect(final boolean enable) throws SMAudioException {
            checkInstance();
            double[] params = new double[1];
            // Custom param 45 carries the flag, encoded the same way as in enableMultiScore.
            params[0] = enable ? 1 : 0;
            int ret = nativeSetCustomParam(instanceId, 45, params, 1);
            if (ret != 0) {
                throw new SMAudioException(ret, "enableCiEffect error!");
            }
        }

        public void setScoreCallback(final IScoreCallback callback) throws SMAudioException {
            checkInstance();

            long[] params = new long[2];
            // The callback is wrapped into two native handles. The destroy call's return value is
            // not used, and it runs before ret is checked, so the handles are freed either way.
            AudioServerCustomParamUtils.createSetScoreCallbackParam(callback, params);
            int ret = nativeSetCustomParam2(instanceId, 18, params[0], params[1]);
            AudioServerCustomParamUtils.destroySetScoreCallbackParamAndGetResult(params);
            if (ret != 0) {
                throw new SMAudioException(ret, "setScoreCallback error!");
            }
        }

        public void setNewScoreCallback(final INewScoreCallback callback) throws SMAudioException {
            checkInstance();

            long[] params = new long[2];
            // Same wrap, send and release order as setScoreCallback, with custom param 26.
            AudioServerCustomParamUtils.createSetNewScoreCallbackParam(callback, params);
            int ret = nativeSetCustomParam2(instanceId, 26, params[0], params[1]);
            AudioServerCustomParamUtils.destroySetNewScoreCallbackParamAndGetResult(params);
            if (ret != 0) {
                throw new SMAudioException(ret, "setNewScoreCallback error!");
            }
        }

        public void setNoteCallback(final INoteCallback callback) throws SMAudioException {
            checkInstance();

            long[] params = new long[2];
            // Same wrap, send and release order, with custom param 19.
            AudioServerCustomParamUtils.createSetNoteCallbackParam(callback, params);
            int ret = nativeSetCustomParam2(instanceId, 19, params[0], params[1]);
            AudioServerCustomParamUtils.destroySetNoteCallbackParamAndGetResult(params);
            if (ret != 0) {
                throw new SMAudioException(ret, "setNoteCallback error!");
            }
        }

        public void setStartSaveAudioCallback(final IStartSaveAudioCallback callback) throws SMAudioException {
            checkInstance();

            long[] params = new long[2];
            // Same wrap, send and release order, with custom param 21.
            AudioServerCustomParamUtils.createSetStartSaveAudioCallbackParam(callback, params);
            int ret = nativeSetCustomParam2(instanceId, 21, params[0], params[1]);
            AudioServerCustomParamUtils.destroySetStartSaveAudioCallbackParamAndGetResult(params);
            if (ret != 0) {
                throw new SMAudioException(ret, "setStartSaveAudioCallback error!");
            }
        }

        public int getAllScore() {
            try {
                // A missing instance is printed and reported as score 0 instead of being thrown,
                // which matches the outer getAllScore declaring no exception.
                checkInstance();
            } catch (SMAudioException e) {
                e.printStackTrace();
                return 0;
            }
            double[] values = new double[1];
            // native side writes the total score into values[0]
            nativeSetCustomParam(instanceId, 6, values, 1);
            // The cast truncates toward zero, so 87.9 becomes 87. The native return code is not
            // checked, so if nothing is written values[0] keeps its initial 0.0 and the method
            // returns 0.
            return (int) values[0];
        }

        public SMMultiAllScore getMultiAllScore(final int level) throws SMAudioException {
            checkInstance();

            // The result object carries the requested level into createGetMultiAllScoreParam, and
            // destroyGetMultiAllScoreParam later receives the same object.
            final SMMultiAllScore result = new SMMultiAllScore();
            result.setLevel(level);
            long[] params = new long[2];
            int ret = AudioServerCustomParamUtils.createGetMultiAllScoreParam(params, result);
            // A non-zero code from building the handles stops the method here, before any native
            // call.
            if (ret != 0) {
                throw new SMAudioException(ret, "getMultiAllScore error!");
            }

            ret = nativeSetCustomParam2(instanceId, 44, params[0], params[1]);
            // The release runs before the native code is checked, so it happens whether the call
            // succeeded or not.
            AudioServerCustomParamUtils.destroyGetMultiAllScoreParam(params, result);

            if (ret != 0) {
                throw new SMAudioException(ret, "getMultiAllScore error!");
            }

            return result;
        }


        public SMCiEffect getSMCiEffect(int bpm) throws SMAudioException {
            checkInstance();

            final SMCiEffect result = new SMCiEffect();
            result.setBpmValue(bpm);
            long[] params = new long[2];
            // A non-zero code from building the handles stops the method before the native call
            // with id 46.
            int ret = AudioServerCustomParamUtils.createGetCiEffectParam(params, result);
            if (ret != 0) {
                throw new SMAudioException(ret, "getSMCiEffect error!");
            }

            ret = nativeSetCustomParam2(instanceId, 46, params[0], params[1]);

            // The same SMCiEffect is passed to the release step before ret is checked, and it is
            // returned only when ret is 0.
            AudioServerCustomParamUtils.destroyGetCiEffectParam(params, result);

            if (ret != 0) {
                throw new SMAudioException(ret, "getSMCiEffect error!");
            }

            return result;
        }

        public SMFinishResult getFinishResult(SMFinishParam finishParam) throws SMAudioException {
            checkInstance();

            final SMFinishResult finishResult = new SMFinishResult();
            // With a null finishParam the two input fields keep their starting values; otherwise
            // they are copied across before the handles are built from finishResult.
            if (finishParam != null) {
                finishResult.setFirstFewValidSentNum(finishParam.getFirstFewValidSentNum());
                finishResult.setLoudness(finishParam.getLoudness());
            }
            long[] params = new long[2];
            int ret = AudioServerCustomParamUtils.createGetFinishResultParam(finishResult, params);
            if (ret != 0) {
                throw new SMAudioException(ret, "getFinishResult error!");
            }

            ret = nativeSetCustomParam2(instanceId, 16, params[0], params[1]);
            // finishResult is passed to the release step before the ret check, so a failed native
            // call still releases the handles but then throws, and the result is not returned.
            AudioServerCustomParamUtils.destroyGetFinishResultParamAndGetResult(params, finishResult);

            if (ret != 0) {
                throw new SMAudioException(ret, "getFinishResult error!");
            }

            return finishResult;
        }

        public ESNoteInfo getESFinishNoteInfo() throws SMAudioException {
            checkInstance();

            // Unlike the other getters, the create step receives only params, and finishNoteInfo
            // is first handed over at release time together with those handles.
            ESNoteInfo finishNoteInfo = new ESNoteInfo();
            long[] params = new long[2];
            int ret = AudioServerCustomParamUtils.createGetESFinishNoteInfoParam(params);
            if (ret != 0) {
                throw new SMAudioException(ret, "getESFinishNoteInfo error!");
            }

            ret = nativeSetCustomParam2(instanceId, 54, params[0], params[1]);
            // The release runs before ret is checked, so the handles are freed even when the
            // native call with id 54 fails.
            AudioServerCustomParamUtils.destroyGetESFinishNoteInfoParamAndGetResult(finishNoteInfo, params);

            if (ret != 0) {
                throw new SMAudioException(ret, "getESFinishNoteInfo error!");
            }

            return finishNoteInfo;
        }

    }


}

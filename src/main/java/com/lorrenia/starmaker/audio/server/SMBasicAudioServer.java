/*
 * Wraps an SMAudioServer so that its calls are submitted as tasks through the executeSyncTask and
 * executeAsyncTask methods inherited from SingleThreadExecutor, instead of being made directly on
 * the caller's thread. Each synchronous method builds a Callable that calls one SMAudioServer
 * method, records success or the caught exception on an SMAudioResult, and passes that result to
 * checkAndGetResult. The Async variants queue a Runnable and return without producing a result.
 * Subclasses choose the concrete SMAudioServer and the optional lyric scoring objects through the
 * protected create hooks that the constructor calls.
 */
package com.lorrenia.starmaker.audio.server;

import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.exception.SMIllegalArgumentException;
import com.lorrenia.starmaker.audio.exception.SMStatusException;
import com.lorrenia.starmaker.audio.parms.IErrorCallback;
import com.lorrenia.starmaker.audio.parms.IPlayEndCallback;
import com.lorrenia.starmaker.audio.parms.SMAudioInfo;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.SMLyricMidiNoteScoreInfo;
import com.lorrenia.starmaker.audio.parms.SMRecordNoteCallback;
import com.lorrenia.starmaker.audio.parms.SMSourceParam;
import com.lorrenia.starmaker.audio.parms.effect.AECustomDFReverbParam;
import com.lorrenia.starmaker.audio.parms.effect.AECustomParam;
import com.lorrenia.starmaker.audio.parms.effect.AEImParam;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;
import com.lorrenia.starmaker.audio.parms.effect.AESpeedShiftParam;
import com.lorrenia.starmaker.audio.parms.effect.AEToneShiftParam;
import com.lorrenia.starmaker.audio.parms.effect.EqCustomParam;
import com.lorrenia.starmaker.audio.parms.task.ResetIORunnable;
import com.lorrenia.starmaker.audio.parms.task.SeekRunnable;
import com.lorrenia.starmaker.audio.parms.task.SetAudioEffectRunnable;
import com.lorrenia.starmaker.audio.parms.task.SetLatencyRunnable;
import com.lorrenia.starmaker.audio.parms.task.SetSourceParamCallable;
import com.lorrenia.starmaker.audio.parms.task.SetStatusRunnable;
import com.lorrenia.starmaker.audio.parms.task.VoidBooleanCallable;
import com.lorrenia.starmaker.audio.parms.task.VoidIntCallable;
import com.lorrenia.starmaker.utils.AudioSpeedModel;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * 这个是所有的AudioServer的基类
 */

public class SMBasicAudioServer extends SingleThreadExecutor implements IAudioServer {

    /**
     * Created once in the constructor by createAudioServer and never reassigned in this class;
     * every synchronous and asynchronous task calls into it.
     */
    protected SMAudioServer mSMAudioServer;

    /**
     * The three create hooks run here, inside the superclass constructor, so a subclass override
     * executes before that subclass's own field initializers and constructor body and must not
     * read subclass fields. lyricMIdiNoteInfo and mRecordNoteCallback are declared without
     * initializers, so the values assigned here are kept.
     */
    public SMBasicAudioServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
        mSMAudioServer = createAudioServer(type);

        lyricMIdiNoteInfo = createLyricMidiNoteScoreInfo();
        mRecordNoteCallback = createRecordNoteCallback();
    }

    /**
     * 创建AudioServer
     * @param type 类型
     */
    protected SMAudioServer createAudioServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
        // Subclasses override this to supply a specialised SMAudioServer; the base class returns a
        // plain one of the given type.
        return new SMAudioServer(type);
    }

    @Override
    public void init(SMAudioServerParam param) throws SMAudioException {
        // Only SMIllegalArgumentException is caught inside the task and stored on the result; any
        // other exception from mSMAudioServer.init leaves the Callable uncaught, and its handling
        // is then up to executeSyncTask.
        SMAudioResult result = executeSyncTask(() -> {
            SMAudioResult result1 = new SMAudioResult();
            try {
                mSMAudioServer.init(param);
                result1.setSuccess(true);
            } catch (SMIllegalArgumentException e) {
                result1.setError(e);
            }
            return result1;
        });
        checkAndGetResult(result);
    }

    @Override
    public SMAudioInfo setAacParam(SMSourceParam AACParam) throws SMAudioException {
        // SetSourceParamCallable receives the param and calls the overridden setSourceParam with
        // it; the SMAudioInfo returned reaches the caller through checkAndGetResult. The guide and
        // vocal setters below follow the same pattern and differ only in the server method called.
        SMAudioResult<SMAudioInfo> result = executeSyncTask(new SetSourceParamCallable(AACParam) {
            @Override
            protected SMAudioInfo setSourceParam(SMSourceParam param) throws SMAudioException {
                return mSMAudioServer.setAacParam(param);
            }
        });
        return checkAndGetResult(result);
    }

    @Override
    public SMAudioInfo setGuideParam(SMSourceParam guideParam) throws SMAudioException {
        SMAudioResult<SMAudioInfo> result = executeSyncTask(new SetSourceParamCallable(guideParam) {
            @Override
            protected SMAudioInfo setSourceParam(SMSourceParam param) throws SMAudioException {
                return mSMAudioServer.setGuideParam(param);
            }
        });
        return checkAndGetResult(result);
    }

    @Override
    public SMAudioInfo setVocalParam(SMSourceParam vocalParam) throws SMAudioException {
        SMAudioResult<SMAudioInfo> result = executeSyncTask(new SetSourceParamCallable(vocalParam) {
            @Override
            protected SMAudioInfo setSourceParam(SMSourceParam param) throws SMAudioException {
                return mSMAudioServer.setVocalParam(param);
            }
        });
        return checkAndGetResult(result);
    }

    @Override
    public void setStatus(ServerStatus status) throws SMAudioException {
        // Only SMStatusException is caught, and the status change itself is made inside the task
        // rather than on the calling thread.
        SMAudioResult result = executeSyncTask(() -> {
            SMAudioResult result1 = new SMAudioResult();
            try {
                mSMAudioServer.setStatus(status);
                result1.setSuccess(true);
            } catch (SMStatusException e) {
                result1.setError(e);
            }
            return result1;
        });
        checkAndGetResult(result);
    }

    /**
     * Queues the caller's runnable as is and returns without waiting; unlike setStatus, no
     * SMAudioResult is produced here.
     */
    public void setStatusAsync(SetStatusRunnable setStatusRunnable) {
        executeAsyncTask(setStatusRunnable);
    }

    @Override
    public void seek(long startMs, long seekToMs) throws SMAudioException {
        // startMs and seekToMs are passed through unchanged; any validation belongs to
        // SMAudioServer.seek, whose SMAudioException is stored on the result.
        SMAudioResult result = executeSyncTask(() -> {
            SMAudioResult result1 = new SMAudioResult();
            try {
                mSMAudioServer.seek(startMs, seekToMs);
                result1.setSuccess(true);
            } catch (SMAudioException e) {
                result1.setError(e);
            }
            return result1;
        });
        checkAndGetResult(result);
    }

    @Override
    public void seekPrelude(long preludeMs, long vocalStartMs, long guideStartMs, long totalMs) throws SMAudioException {
        // All four times go to SMAudioServer.seekPrelude in a single task, so they are applied
        // together rather than as separate queued calls.
        SMAudioResult result = executeSyncTask(() -> {
            SMAudioResult result1 = new SMAudioResult();
            try {
                mSMAudioServer.seekPrelude(preludeMs, vocalStartMs, guideStartMs, totalMs);
                result1.setSuccess(true);
            } catch (SMAudioException e) {
                result1.setError(e);
            }
            return result1;
        });
        checkAndGetResult(result);
    }

    public void seekAsync(SeekRunnable seekRunnable) {
        executeAsyncTask(seekRunnable);
    }

    @Override
    public void setAudioEffect(AudioEffects audioEffects, AEParam param) throws SMAudioException {
        // The type check runs on the calling thread before any task is queued, so a mismatch
        // throws code 100008 at once. For example, TONESHIFT with an AESpeedShiftParam fails,
        // while a type with no dedicated param class passes even with a null param.
        if(!isAudioEffectParamMatch(audioEffects, param)) {
            throw new SMAudioException(100008 , "setAudioEffect AudioEffects and AEParam is not match !");
        }

        SMAudioResult result = executeSyncTask(() -> {
            SMAudioResult result1 = new SMAudioResult();
            try {
                mSMAudioServer.setAudioEffect(audioEffects, param);
                result1.setSuccess(true);
            } catch (SMAudioException e) {
                result1.setError(e);
            }
            return result1;
        });
        checkAndGetResult(result);
    }

    public void setAudioEffectAsync(AudioEffects audioEffects, AEParam param, SetAudioEffectRunnable.SetAudioEffectAsyncTaskListener listener) {
        // This path does not call isAudioEffectParamMatch, so the pair reaches
        // mSMAudioServer.setAudioEffect unchecked; the caller's listener is handed to
        // SetAudioEffectRunnable.
        executeAsyncTask(new SetAudioEffectRunnable(audioEffects, param, listener) {
            @Override
            protected void setAudioEffect(AudioEffects audioEffects, AEParam param) throws SMAudioException {
                mSMAudioServer.setAudioEffect(audioEffects, param);
            }
        });
    }

    @Override
    public void getAudioEffectParams(AudioEffects type, AEParam param) throws SMAudioException {
        // No result value is set in this task; param is handed to the server as given.
        final SMAudioResult result = executeSyncTask(() -> {
            SMAudioResult result1 = new SMAudioResult();

            try {
                mSMAudioServer.getAudioEffectParams(type, param);
                result1.setSuccess(true);
            } catch (SMAudioException e) {
                result1.setError(e);
            }
            return result1;
        });
        checkAndGetResult(result);
    }

    @Override
    public void setAacVolume(int volume) throws SMAudioException {
        // VoidIntCallable holds the int and calls setIntParam with it; the three volume setters
        // and setLatency share this pattern and differ only in the server method called.
        SMAudioResult result = executeSyncTask(new VoidIntCallable(volume) {
            @Override
            protected void setIntParam(int param) throws SMAudioException {
                mSMAudioServer.setAacVolume(param);
            }
        });
        checkAndGetResult(result);
    }

    @Override
    public void setVocalVolume(int volume) throws SMAudioException {
        SMAudioResult result = executeSyncTask(new VoidIntCallable(volume) {
            @Override
            protected void setIntParam(int param) throws SMAudioException {
                mSMAudioServer.setVocalVolume(param);
            }
        });
        checkAndGetResult(result);
    }

    @Override
    public void setGuideVolume(int volume) throws SMAudioException {
        SMAudioResult result = executeSyncTask(new VoidIntCallable(volume) {
            @Override
            protected void setIntParam(int param) throws SMAudioException {
                mSMAudioServer.setGuideVolume(param);
            }
        });
        checkAndGetResult(result);
    }

    @Override
    public void setLatency(int latency) throws SMAudioException {
        SMAudioResult result = executeSyncTask(new VoidIntCallable(latency) {
            @Override
            protected void setIntParam(int param) throws SMAudioException {
                mSMAudioServer.setLatency(param);
            }
        });
        checkAndGetResult(result);
    }

    public void setLatencyAsync(int latency) {
        // No listener is given to SetLatencyRunnable, unlike setAudioEffectAsync, which forwards
        // the caller's listener.
        SetLatencyRunnable runnable = new SetLatencyRunnable(latency, null) {
            @Override
            protected void setLatencyTime(int latency) throws SMAudioException {
                mSMAudioServer.setLatency(latency);
            }
        };

        executeAsyncTask(runnable);
    }

    @Override
    public long getDisplayTimeMs() {
        // The server call is not wrapped in try/catch, so any exception from getDisplayTimeMs is
        // left to executeSyncTask.
        SMAudioResult result = executeSyncTask(new Callable<SMAudioResult<Long>>() {
            @Override
            public SMAudioResult<Long> call() throws Exception {
                SMAudioResult<Long> result = new SMAudioResult<>();
                long time = mSMAudioServer.getDisplayTimeMs();
                result.setSuccess(true);
                result.setResult(time);
                return result;
            }
        });
        // Returns 0 ms when executeSyncTask returns null; otherwise the Long set in the task is
        // unboxed.
        if(result != null) return (long)result.getResult();
        else return 0;
    }

    @Override
    public void resetIO() throws SMAudioException {
        SMAudioResult result = executeSyncTask(() -> {
            SMAudioResult result1 = new SMAudioResult();
            try {
                mSMAudioServer.resetIO();
                result1.setSuccess(true);
            } catch (SMAudioException e) {
                result1.setError(e);
            }
            return result1;
        });
        checkAndGetResult(result);
    }

    public void resetIOAsync(ResetIORunnable resetIORunnable) {
        executeAsyncTask(resetIORunnable);
    }

    @Override
    public void setNoiseReductionEnable(boolean enable) throws SMAudioException {
        // VoidBooleanCallable passes the flag to setEnable inside the task.
        SMAudioResult result = executeSyncTask(new VoidBooleanCallable(enable) {
            @Override
            protected void setEnable(boolean isEnable) throws SMAudioException {
                mSMAudioServer.setNoiseReductionEnable(isEnable);
            }
        });
        checkAndGetResult(result);
    }

    @Override
    public void setPlayEndCallback(IPlayEndCallback callback) throws SMAudioException {
        // The callback is registered on the server inside a task, like the other setters, rather
        // than from the calling thread.
        SMAudioResult result = executeSyncTask(() -> {
            SMAudioResult result1 = new SMAudioResult();
            try {
                mSMAudioServer.setPlayEndCallback(callback);
                result1.setSuccess(true);
            } catch (SMAudioException e) {
                result1.setError(e);
            }
            return result1;
        });
        checkAndGetResult(result);
    }

    @Override
    public void setErrorCallback(IErrorCallback callback) throws SMAudioException {
        SMAudioResult result = executeSyncTask(() -> {
            SMAudioResult result1 = new SMAudioResult();
            try {
                mSMAudioServer.setErrorCallback(callback);
                result1.setSuccess(true);
            } catch (SMAudioException e) {
                result1.setError(e);
            }
            return result1;
        });
        checkAndGetResult(result);
    }

    @Override
    public void setMixControl(double vocalGain, double AACGain) throws SMAudioException {
        // Both gains are applied in one task, so the vocal and AAC levels change together.
        SMAudioResult result = executeSyncTask(() -> {
            SMAudioResult result1 = new SMAudioResult();
            try {
                mSMAudioServer.setMixControl(vocalGain, AACGain);
                result1.setSuccess(true);
            } catch (SMAudioException e) {
                result1.setError(e);
            }
            return result1;
        });
        checkAndGetResult(result);
    }

    @Override
    public void setDenoiseType(int denoiseType) throws SMAudioException {
        SMAudioResult result = executeSyncTask(() -> {
            SMAudioResult result1 = new SMAudioResult();
            try {
                mSMAudioServer.setDenoiseType(denoiseType);
                result1.setSuccess(true);
            } catch (SMAudioException e) {
                result1.setError(e);
            }
            return result1;
        });

        checkAndGetResult(result);
    }

    @Override
    public void destroy() {
        // Server teardown is submitted through executeSyncTask before shutdownNow, so it takes the
        // same path as every other call. The task returns null, and no checkAndGetResult follows.
        executeSyncTask(() -> {
            mSMAudioServer.destroy();
            return null;
        });

        shutdownNow();
    }

    /**
     * Returns the wrapped server itself; calls made on it directly do not go through
     * executeSyncTask.
     */
    public SMAudioServer getAudioServer() {
        return mSMAudioServer;
    }

    /**
     * Each listed effect needs a non-null param of its own class, and the two DF reverb types
     * share AECustomDFReverbParam.
     */
    protected boolean isAudioEffectParamMatch(AudioEffects type, AEParam param) {
        if (type == AudioEffects.CUSTOM) {
            return param != null && (param instanceof AECustomParam);
        } else if (type == AudioEffects.IM_EFFECT) {
            return param != null && (param instanceof AEImParam);
        } else if (type == AudioEffects.SPEEDSHIFT) {
            return param != null && (param instanceof AESpeedShiftParam);
        }
        else if (type == AudioEffects.TONESHIFT) {
            return param != null && (param instanceof AEToneShiftParam);
        }else if (type == AudioEffects.EQ_CUSTOM) {
            return param != null && (param instanceof EqCustomParam);
        }
        else if (type == AudioEffects.CUSTOM_DF_HALL_REVERB || type == AudioEffects.CUSTOM_DF_PLATE_REVERB) {
            return param != null && (param instanceof AECustomDFReverbParam);
        }
        // Any other effect type is accepted with any param, including null.
        return true;
    }


    /**
     * Set from createLyricMidiNoteScoreInfo; it is null in the base class, which makes the lyric
     * methods below do nothing or return null.
     */
    protected SMLyricMidiNoteScoreInfo lyricMIdiNoteInfo;
    /**
     * Set from createRecordNoteCallback and null unless a subclass supplies one; it is not read
     * anywhere in this class.
     */
    protected SMRecordNoteCallback mRecordNoteCallback;


    /**
     * Runs on the calling thread, not through the task methods, and does nothing when no lyric
     * info was created.
     */
    public void configSingSentenceList(SMLyricMidiNoteScoreInfo.SingRoleLyricBean singRoleLyricBean,
                                       List<SMLyricSentBean> list, int heightMidiNote, int lowMidiNote, String speedMap){
        if (lyricMIdiNoteInfo != null) {
            lyricMIdiNoteInfo.configSingSentenceList(singRoleLyricBean, list, heightMidiNote, lowMidiNote, speedMap);
        }
    }

    public SMLyricMidiNoteScoreInfo.LyricMidiNoteScoreParam getMidiNoteScoreArrayObject(){
        // Defaults the duration to -1 and, through the next overload, the speed model to null.
        return getMidiNoteScoreArrayObject(-1);
    }

    public SMLyricMidiNoteScoreInfo.LyricMidiNoteScoreParam getMidiNoteScoreArrayObject(int duration){
        return getMidiNoteScoreArrayObject(duration, null);
    }

    public SMLyricMidiNoteScoreInfo.LyricMidiNoteScoreParam getMidiNoteScoreArrayObject(int duration, AudioSpeedModel audioSpeedModel){
        // Returns null when no lyric info exists, which is the case for the base class and for any
        // subclass that does not override createLyricMidiNoteScoreInfo.
        if (lyricMIdiNoteInfo == null) {
            return null;
        }
        return lyricMIdiNoteInfo.getMidiNoteScoreArrayObject(duration, audioSpeedModel);
    }

    /**
     * Hook for subclasses; the base class creates no lyric scoring info.
     */
    protected SMLyricMidiNoteScoreInfo createLyricMidiNoteScoreInfo() {
        return null;
    }

    /**
     * Hook for subclasses; the base class creates no record note callback.
     */
    protected SMRecordNoteCallback createRecordNoteCallback() {
        return null;
    }
}

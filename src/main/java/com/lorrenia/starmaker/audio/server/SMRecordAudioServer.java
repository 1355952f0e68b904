package com.lorrenia.starmaker.audio.server;

import android.content.Context;

import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.SMNoteInfo;
import com.lorrenia.starmaker.audio.adaptation.AdaptationConfig;
import com.lorrenia.starmaker.audio.adaptation.AudioAdapterUtil;
import com.lorrenia.starmaker.audio.adaptation.DeviceAudioAdapterFactory;
import com.lorrenia.starmaker.audio.adaptation.IDeviceAudioAdapter;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.callback.IEnvNoiseStatusDetectCallBack;
import com.lorrenia.starmaker.audio.callback.IVolumeDetectCallback;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.exception.SMIllegalArgumentException;
import com.lorrenia.starmaker.audio.exception.SMStatusException;
import com.lorrenia.starmaker.audio.parms.AgcParams;
import com.lorrenia.starmaker.audio.parms.AudioServerCustomParamUtils;
import com.lorrenia.starmaker.audio.parms.IFrameFlowCallback;
import com.lorrenia.starmaker.audio.parms.INewScoreCallback;
import com.lorrenia.starmaker.audio.parms.INoteCallback;
import com.lorrenia.starmaker.audio.parms.INoteTimePitchHitCallback;
import com.lorrenia.starmaker.audio.parms.IScoreCallback;
import com.lorrenia.starmaker.audio.parms.ISentenceEndCallback;
import com.lorrenia.starmaker.audio.parms.IServerStatusChangeListener;
import com.lorrenia.starmaker.audio.parms.IStartSaveAudioCallback;
import com.lorrenia.starmaker.audio.parms.NoiseGateParam;
import com.lorrenia.starmaker.audio.parms.SMAudioEffectUtils;
import com.lorrenia.starmaker.audio.parms.SMAudioInfo;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.SMCiEffect;
import com.lorrenia.starmaker.audio.parms.SMFinishParam;
import com.lorrenia.starmaker.audio.parms.SMFinishResult;
import com.lorrenia.starmaker.audio.parms.SMLyricMidiNoteScoreInfo;
import com.lorrenia.starmaker.audio.parms.SMMultiAllScore;
import com.lorrenia.starmaker.audio.parms.SMMultiAllScoreContainer;
import com.lorrenia.starmaker.audio.parms.SMMultiAllScoreParam;
import com.lorrenia.starmaker.audio.parms.SMRecordNoteCallback;
import com.lorrenia.starmaker.audio.parms.SMScoreMap;
import com.lorrenia.starmaker.audio.parms.SMSourceParam;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;
import com.lorrenia.starmaker.audio.parms.effect.AEToneShiftParam;
import com.lorrenia.starmaker.audio.parms.task.SetAudioEffectRunnable;
import com.lorrenia.starmaker.audio.parms.task.SetEarBackRunnable;
import com.lorrenia.starmaker.audio.parms.task.SetPlugHeadphoneRunnable;
import com.lorrenia.starmaker.audio.parms.task.SetSourceParamCallable;
import com.lorrenia.starmaker.audio.parms.task.VoidBooleanCallable;
import com.lorrenia.starmaker.audio.parms.task.VoidIntCallable;
import com.lorrenia.starmaker.utils.AudioSpeedModel;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * 录音音频服务,用于录音
 */
public class SMRecordAudioServer extends SMBasicAudioServer {
    /**
     * Null when the server was built with a null context. Every adapter branch checks for null and
     * then falls back to the engine path, so without a context all ear-back settings go to the
     * engine only.
     */
    private IDeviceAudioAdapter mDeviceAudioAdapter;

    /**
     * The recorder server type goes to the base constructor. The adapter is created only for a
     * non-null context, and the factory call may throw SMAudioException out of the constructor.
     */
    public SMRecordAudioServer(Context context) throws SMAudioException {
        super(SMAudioServerParam.AudioServerType.RECORDER);
        if (context != null) {
            this.mDeviceAudioAdapter = DeviceAudioAdapterFactory.createInstance(context);
        }
    }

    /**
     * Reports false when no adapter exists. This flag decides, across the class, whether volume,
     * vocal effects and ear-back enabling are sent to the adapter.
     */
    public boolean isEnableSystemEarBackFeature() {
        if (mDeviceAudioAdapter != null) {
            return mDeviceAudioAdapter.isEnableSystemEarBackFeature();
        }
        return false;
    }

    /**
     * Reports false when no adapter exists, so callers without a context see no system ear-back
     * support.
     */
    public boolean isSupportSystemEarBack() {
        if (mDeviceAudioAdapter != null) {
            return mDeviceAudioAdapter.isSupportSystemEarBack();
        }
        return false;
    }

    /**
     * Builds the inner server that all engine calls in this class go to; getAudioServer's cast
     * depends on this type.
     */
    @Override
    protected SMAudioServer createAudioServer(SMAudioServerParam.AudioServerType serverType) throws SMAudioException {
        return new NRecordAudioServer(serverType);
    }

    /**
     * The cast expects mSMAudioServer to hold the NRecordAudioServer made by createAudioServer.
     * Any other type there would make every wrapper in this class fail with ClassCastException.
     */
    @Override
    public NRecordAudioServer getAudioServer() {
        return (NRecordAudioServer) mSMAudioServer;
    }

    /**
     * Configures the adapter and attaches the status listener before super.init runs. Without an
     * adapter, only the base init happens and engine status changes are not forwarded anywhere.
     */
    @Override
    public void init(SMAudioServerParam requestParam) throws SMAudioException {
        if (mDeviceAudioAdapter != null) {
            // Whether the system ear-back feature is on comes only from the request's adaptation
            // type. The same type is also passed to the adapter below.
            boolean enableSystemEarBackFeature = AudioAdapterUtil.isEnableSystemEarBackFeature(requestParam.getAudioAdaptationType());
            mDeviceAudioAdapter.init(AdaptationConfig.build()
                    .setSampleRate(requestParam.getSamplerate())
                    .setRecordChannels(requestParam.getRecorderChannelCount())
                    .setPlayChannels(requestParam.getChannelCount())
                    .setBufferSize(requestParam.getBufferSize())
                    .setEnableSystemEarBackFeature(enableSystemEarBackFeature)
                    .setAudioRecordAdaptationType(requestParam.getAudioAdaptationType()));
            // The lambda reads mDeviceAudioAdapter each time a status arrives, so it uses the
            // adapter as it is at that moment. The switch has no default, so statuses other than
            // the four listed reach no adapter call.
            getAudioServer().setServerStatusChangeListener(serverStatus -> {
                switch (serverStatus) {
                    case START:
                        mDeviceAudioAdapter.start();
                        break;
                    case PAUSE:
                        mDeviceAudioAdapter.pause();
                        break;
                    case RESUME:
                        mDeviceAudioAdapter.resume();
                        break;
                    case STOP:
                        mDeviceAudioAdapter.stop();
                        break;
                }
            });
        }
        super.init(requestParam);
    }

    /**
     * 初始化自动音频处理参数,默认不授权系统耳返才可用
     */
    public void initAgc(AgcParams agcParams) throws SMAudioException {
        // AGC parameters go to the engine only when they are non-null and the system ear-back
        // feature is off or there is no adapter. In every other case the call returns quietly,
        // with no exception and no engine change.
        if (agcParams != null && (mDeviceAudioAdapter == null || !mDeviceAudioAdapter.isEnableSystemEarBackFeature())) {
            getAudioServer().initAgc(agcParams);
        }
    }

    /**
     * 开启测量延迟功能
     */
    public void turnOnMeasureLatency() throws SMAudioException {
        // Unlike most setters here, this calls the engine directly on the caller's thread instead
        // of through executeSyncTask.
        getAudioServer().turnOnMeasureLatency();
    }

    /**
     * 设置提示音param
     */
    public SMAudioInfo setMidiScoreParam(final SMSourceParam param) throws SMAudioException {
        // SetSourceParamCallable runs setSourceParam on the sync executor and carries its
        // SMAudioInfo or error back. checkAndGetResult then gives the info to the caller or
        // throws.
        SMAudioResult<SMAudioInfo> asyncTask =
                executeSyncTask(new SetSourceParamCallable(param) {
                    @Override
                    protected SMAudioInfo setSourceParam(SMSourceParam param) throws SMAudioException {
                        return getAudioServer().setMidiScoreParam(param);
                    }
                });
        return checkAndGetResult(asyncTask);
    }

    /**
     * Example: with the feature on and needSelfEarBack false, only the adapter's ear-back volume
     * changes. With needSelfEarBack true, both the adapter and the engine get the volume. With no
     * adapter or the feature off, only the engine gets it.
     */
    @Override
    public void setVocalVolume(int vocalVolume) throws SMAudioException {
        if (mDeviceAudioAdapter != null && mDeviceAudioAdapter.isEnableSystemEarBackFeature()) {
            //需要系统耳反
            mDeviceAudioAdapter.setEarBackVolume(vocalVolume);
            if (mDeviceAudioAdapter.needSelfEarBack()) {
                super.setVocalVolume(vocalVolume);
            }
        } else {
            super.setVocalVolume(vocalVolume);
        }
    }

    /**
     * Routes like setVocalVolume, but only for vocal effects. TONESHIFT fails isVocalEffect, so it
     * goes to the engine through super even when the system ear-back feature is on.
     */
    @Override
    public void setAudioEffect(AudioEffects audioEffect, AEParam aeParam) throws SMAudioException {
        if (mDeviceAudioAdapter != null && mDeviceAudioAdapter.isEnableSystemEarBackFeature() && isVocalEffect(audioEffect)) {
            //需要系统耳反
            mDeviceAudioAdapter.setEarBackEffect(audioEffect, aeParam);
            if (mDeviceAudioAdapter.needSelfEarBack()) {
                super.setAudioEffect(audioEffect, aeParam);
            }
        } else {
            super.setAudioEffect(audioEffect, aeParam);
        }
    }

    /**
     * 设置原声音高效果
     */
    public void setGuideToneShift(final AEToneShiftParam aeParam) throws SMAudioException {
        // The task catches SMAudioException into the result, so an engine failure reaches the
        // caller through checkAndGetResult rather than out of call().
        SMAudioResult<Void> asyncTask = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    getAudioServer().setGuideToneShift(aeParam);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        checkAndGetResult(asyncTask);
    }

    /**
     * Every effect except TONESHIFT counts as vocal, so TONESHIFT is the only effect that skips
     * the adapter routing.
     */
    private boolean isVocalEffect(AudioEffects audioEffect) {
        return audioEffect != AudioEffects.TONESHIFT;
    }

    @Override
    public void setAudioEffectAsync(AudioEffects audioEffect, AEParam aeParam, SetAudioEffectRunnable.SetAudioEffectAsyncTaskListener listener) {
        if (mDeviceAudioAdapter != null && mDeviceAudioAdapter.isEnableSystemEarBackFeature() && isVocalEffect(audioEffect)) {
            // The adapter effect runs on the async executor. When needSelfEarBack is true, the
            // listener is completed only by the base call, with the engine's result; otherwise
            // this task tells it success without any check of the adapter call.
            executeAsyncTask(() -> {
                mDeviceAudioAdapter.setEarBackEffect(audioEffect, aeParam);
                if (listener != null && !mDeviceAudioAdapter.needSelfEarBack()) {
                    SMAudioResult<Void> result = new SMAudioResult<>();
                    result.setSuccess(true);
                    listener.onComplete(result);
                }
            });
            // needSelfEarBack is read here on the caller's thread, outside the queued task. When
            // it is true, the base async call queues the engine change and completes the listener.
            if (mDeviceAudioAdapter.needSelfEarBack()) {
                super.setAudioEffectAsync(audioEffect, aeParam, listener);
            }
        } else {
            // Used with no adapter, with the feature off, or for TONESHIFT. The listener is then
            // completed only by the base implementation.
            super.setAudioEffectAsync(audioEffect, aeParam, listener);
        }
    }

    /**
     * Hands both lists to the engine and returns the note info it reports. On success the lists
     * are also appended to the shared lyric info.
     */
    public SMNoteInfo setScoreParams(final List<SMLyricSentBean> sentList, final List<SMMidiNote> noteList) throws SMAudioException {
        SMAudioResult<SMNoteInfo> asyncTask = executeSyncTask(new Callable<SMAudioResult<SMNoteInfo>>() {
            @Override
            public SMAudioResult<SMNoteInfo> call() throws Exception {
                SMAudioResult<SMNoteInfo> result = new SMAudioResult<>();
                try {
                    // A null or empty sentence list throws SMIllegalArgumentException inside the
                    // inner call, and that becomes an error result. A plain SMAudioException from
                    // a failed native call is not caught here, so it leaves call() and its
                    // handling depends on executeSyncTask.
                    result.setResult(getAudioServer().setScoreParams(sentList, noteList));
                    // Appended only after the engine accepted the lists, so a rejected call leaves
                    // lyricMIdiNoteInfo unchanged. This is the same object that
                    // getLyricMIdiNoteInfo returns.
                    lyricMIdiNoteInfo.addSentenceList(sentList);
                    lyricMIdiNoteInfo.addNoteList(noteList);
                    result.setSuccess(true);
                } catch (SMIllegalArgumentException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        return checkAndGetResult(asyncTask);
    }

    /**
     * 设置打分模式
     *
     * @param mode 打分模式
     * @see SMNScoreAudioServer
     */
    public void setScoreMode(final int mode) throws SMAudioException {
        // The override uses the captured mode rather than intParam; VoidIntCallable receives the
        // same value, so the two are equal.
        SMAudioResult<Void> asyncTask = executeSyncTask(new VoidIntCallable(mode) {
            @Override
            protected void setIntParam(int intParam) throws SMAudioException {
                getAudioServer().setScoreMode(mode);
            }
        });
        checkAndGetResult(asyncTask);
    }

    /**
     * 设置打分表
     *
     * @param map 用户设置的打分表
     * @see SMNScoreAudioServer
     */
    public void setScoreMap(final SMScoreMap map) throws SMAudioException {
        // There is no try/catch. A null or invalid map makes the inner setter throw
        // SMIllegalArgumentException out of call(), and executeSyncTask deals with that exception.
        SMAudioResult<Void> asyncTask = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() throws Exception {
                SMAudioResult<Void> result = new SMAudioResult<>();
                getAudioServer().setScoreMap(map);
                result.setSuccess(true);
                return result;
            }
        });
        checkAndGetResult(asyncTask);
    }

    /**
     * Blocks until the engine has applied the headphone state, and throws through
     * checkAndGetResult on failure.
     */
    public void setPlugHeadphone(final boolean isPlugHeadphone) throws SMAudioException {
        SMAudioResult<Void> asyncTask =
                executeSyncTask(new VoidBooleanCallable(isPlugHeadphone) {
                    @Override
                    protected void setEnable(boolean enable) throws SMAudioException {
                        getAudioServer().setPlugHeadphone(isPlugHeadphone);
                    }
                });
        checkAndGetResult(asyncTask);
    }

    /**
     * Queues the change and returns at once. SetPlugHeadphoneRunnable calls the override and
     * reports to the listener.
     */
    public void setPlugHeadphoneAsync(boolean isPlugHeadphone, SetPlugHeadphoneRunnable.SetPlugHeadphoneAsyncTaskListener listener) {
        executeAsyncTask(new SetPlugHeadphoneRunnable(isPlugHeadphone, listener) {
            @Override
            protected void setPlugHeadphone(boolean isPlugHeadphone) throws SMAudioException {
                getAudioServer().setPlugHeadphone(isPlugHeadphone);
            }
        });
    }

    /**
     * 设置耳返
     *
     * @param isEarBack 是否开启耳返
     * @throws SMAudioException
     */
    public void setEarBack(final boolean isEarBack) throws SMAudioException {
        // With the feature on, the adapter enable runs on the caller's thread first. The engine
        // change follows through the sync executor only when needSelfEarBack is true, and only
        // that engine step can throw through checkAndGetResult.
        if (mDeviceAudioAdapter != null && mDeviceAudioAdapter.isEnableSystemEarBackFeature()) {
            //授权耳返，获取系统能力
            mDeviceAudioAdapter.enableEarBack(isEarBack);
            if (mDeviceAudioAdapter.needSelfEarBack()) {
                SMAudioResult<Void> asyncTask =
                        executeSyncTask(new VoidBooleanCallable(isEarBack) {
                            @Override
                            protected void setEnable(boolean enable) throws SMAudioException {
                                getAudioServer().setEarBack(isEarBack);
                            }
                        });
                checkAndGetResult(asyncTask);
            }
        } else {
            SMAudioResult<Void> asyncTask =
                    executeSyncTask(new VoidBooleanCallable(isEarBack) {
                        @Override
                        protected void setEnable(boolean enable) throws SMAudioException {
                            getAudioServer().setEarBack(isEarBack);
                        }
                    });
            checkAndGetResult(asyncTask);
        }
    }

    /**
     * No listener is passed, so the caller gets no result. Unlike setEarBack, the adapter call
     * also runs on the async executor here.
     */
    public void setEarBackAsync(final boolean isEarBack) {
        executeAsyncTask(new SetEarBackRunnable(isEarBack, null) {
            @Override
            protected void setEarback(boolean isEarBack) throws SMAudioException {
                // Same routing as setEarBack: the adapter first, and the engine only when
                // needSelfEarBack is true or the feature is unavailable.
                if (mDeviceAudioAdapter != null && mDeviceAudioAdapter.isEnableSystemEarBackFeature()) {
                    mDeviceAudioAdapter.enableEarBack(isEarBack);
                    if (mDeviceAudioAdapter.needSelfEarBack()) {
                        getAudioServer().setEarBack(isEarBack);
                    }
                } else {
                    getAudioServer().setEarBack(isEarBack);
                }
            }
        });
    }

    /**
     * 开启AGC（自动增益控制）功能
     */
    public void enableAgcAsync(final boolean b) {
        // Errors are printed only; the caller gets neither a result nor an exception.
        executeAsyncTask(() -> {
            try {
                getAudioServer().enableAgc(b);
            } catch (SMAudioException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 开启AGC（自动增益控制）功能
     *
     * @throws SMAudioException
     */
    public void enableAgc(final boolean b) throws SMAudioException {
        // The sync counterpart of enableAgcAsync: a native failure is thrown to the caller.
        SMAudioResult<Void> asyncTask =
                executeSyncTask(new VoidBooleanCallable(b) {
                    @Override
                    protected void setEnable(boolean enable) throws SMAudioException {
                        getAudioServer().enableAgc(b);
                    }
                });
        checkAndGetResult(asyncTask);
    }


    /**
     * 开启AEC回声消除功能
     *
     * @throws SMAudioException
     */
    public void enableAECFeature(final boolean b) throws SMAudioException {
        // Switches echo cancellation on or off in the engine. setVocalParamForAECBefore is meant
        // to run before this is turned on.
        SMAudioResult<Void> asyncTask =
                executeSyncTask(new VoidBooleanCallable(b) {
                    @Override
                    protected void setEnable(boolean enable) throws SMAudioException {
                        getAudioServer().enableAECFeature(b);
                    }
                });
        checkAndGetResult(asyncTask);
    }

    /**
     * 设置耳麦模式
     **/
    public void setAecEarplugMode(final boolean bWireConnectType) throws SMAudioException {
        // Sends true or false to the engine as 1 or 0; a nonzero native result throws to the
        // caller.
        SMAudioResult<Void> asyncTask =
                executeSyncTask(new VoidBooleanCallable(bWireConnectType) {
                    @Override
                    protected void setEnable(boolean enable) throws SMAudioException {
                        getAudioServer().setAecEarplugMode(bWireConnectType);
                    }
                });
        checkAndGetResult(asyncTask);
    }


    /**
     * 开启pitch平滑滤波功能
     *
     * @throws SMAudioException
     */
    public void setPitchScoreSmooth(final boolean b) throws SMAudioException {
        // Toggles pitch smoothing for scoring in the engine, blocking until it is applied.
        SMAudioResult<Void> asyncTask =
                executeSyncTask(new VoidBooleanCallable(b) {
                    @Override
                    protected void setEnable(boolean enable) throws SMAudioException {
                        getAudioServer().setPitchScoreSmooth(b);
                    }
                });
        checkAndGetResult(asyncTask);
    }


    /**
     * 开启多级打分
     *
     * @throws SMAudioException
     */
    public void enableMultiScore(final boolean b) throws SMAudioException {
        // There is no try/catch, so an engine SMAudioException leaves call() directly instead of
        // becoming an error result.
        SMAudioResult<Void> asyncTask = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() throws Exception {
                SMAudioResult<Void> result = new SMAudioResult<>();
                getAudioServer().enableMultiScore(b);
                result.setSuccess(true);
                return result;
            }
        });
        checkAndGetResult(asyncTask);
    }

    /**
     * 开启音准库检测
     *
     * @throws SMAudioException
     */
    public void enableCiEffect(final boolean b) throws SMAudioException {
        // Like enableMultiScore, any engine exception leaves call() directly.
        SMAudioResult<Void> asyncTask = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() throws Exception {
                SMAudioResult<Void> result = new SMAudioResult<>();
                getAudioServer().enableCiEffect(b);
                result.setSuccess(true);
                return result;
            }
        });
        checkAndGetResult(asyncTask);
    }

    /**
     * The parameter goes unchanged to the inner setter, which converts it into native handles.
     */
    public void setNoiseGateParams(NoiseGateParam noiseGateParam) throws SMAudioException {
        SMAudioResult<Void> asyncTask = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() throws Exception {
                SMAudioResult<Void> result = new SMAudioResult<>();
                getAudioServer().setNoiseGateParams(noiseGateParam);
                result.setSuccess(true);
                return result;
            }
        });
        checkAndGetResult(asyncTask);
    }

    /**
     * Registers the shared forwarder with the engine, then stores the user callback on it. If the
     * native registration throws, the store is skipped and the error goes back through the result.
     */
    public void setScoreCallback(final IScoreCallback callback) throws SMAudioException {
        SMAudioResult<Void> asyncTask = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    // If mRecordNoteCallback is the inner server's own forwarder, which
                    // createRecordNoteCallback hands out, the inner identity check registers it
                    // unchanged.
                    getAudioServer().setScoreCallback(mRecordNoteCallback);
                    mRecordNoteCallback.mScoreCallback = callback;
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        checkAndGetResult(asyncTask);
    }

    /**
     * Same pattern as setScoreCallback, for the new-score channel: register the forwarder, then
     * store the user callback on it.
     */
    public void setNewScoreCallback(final INewScoreCallback callback) throws SMAudioException {
        SMAudioResult<Void> asyncTask = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    getAudioServer().setNewScoreCallback(mRecordNoteCallback);
                    mRecordNoteCallback.mNewScoreCallback = callback;
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        checkAndGetResult(asyncTask);
    }

    public void setVocalRateEnable(final boolean enable) throws SMAudioException {
        SMAudioResult<Void> asyncTask = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    getAudioServer().setVocalRateEnable(enable);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        checkAndGetResult(asyncTask);
    }

    /**
     * Registers the forwarder for sentence-end events, then stores the user callback on it after
     * the native call succeeds.
     */
    public void setSentenceEndCallback(final ISentenceEndCallback callback) throws SMAudioException {
        SMAudioResult<Void> asyncTask = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    getAudioServer().setSentenceEndCallback(mRecordNoteCallback);
                    mRecordNoteCallback.mSentenceEndCallback = callback;
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        checkAndGetResult(asyncTask);
    }

    /**
     * Registers the forwarder for both note and note-time-pitch-hit events.
     */
    public void setNoteCallback(final INoteCallback callback) throws SMAudioException {
        SMAudioResult<Void> asyncTask = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    getAudioServer().setNoteCallback(mRecordNoteCallback);
                    // Trace: the inner setNoteCallback ends with
                    // setNoteTimePitchHitCallback(null), which sets the forwarder's time-pitch-hit
                    // field to null and registers the forwarder. This second call passes the
                    // forwarder itself, so it is registered again and the field stays null.
                    getAudioServer().setNoteTimePitchHitCallback(mRecordNoteCallback);
                    mRecordNoteCallback.mNoteCallback = callback;
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        checkAndGetResult(asyncTask);
    }

    /**
     * This callback is passed to the engine as given; it does not go through the shared forwarder.
     */
    public void setStartSaveAudioCallback(final IStartSaveAudioCallback callback) throws SMAudioException {
        SMAudioResult<Void> asyncTask = executeSyncTask(new Callable<SMAudioResult<Void>>() {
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
        });
        checkAndGetResult(asyncTask);
    }

    public void setFrameFlowCallback(final IFrameFlowCallback callback) throws SMAudioException {
        // A null callback returns at once and sends nothing to the engine. The inner setter also
        // ignores null.
        if (callback == null) {
            return;
        }
        SMAudioResult<Void> asyncTask = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    getAudioServer().setFrameFlowCallback(callback);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        checkAndGetResult(asyncTask);
    }

    /**
     * 获取所有打分
     *
     * @return 总分
     */
    public int getAllScore() {
        // Blocks for the total score. No exception is thrown: if executeSyncTask returns null, 0
        // is returned.
        SMAudioResult<Integer> asyncTask = executeSyncTask(new Callable<SMAudioResult<Integer>>() {
            @Override
            public SMAudioResult<Integer> call() {
                SMAudioResult<Integer> result = new SMAudioResult<>();
                int score = getAudioServer().getAllScore();
                result.setSuccess(true);
                result.setResult(score);
                return result;
            }
        });
        if (asyncTask != null) {
            return asyncTask.getResult();
        }
        return 0;
    }

    /**
     * 获取多级打分，原生AudioServer
     *
     * @throws SMAudioException
     */
    public SMMultiAllScore getMultiAllScore(int level) throws SMAudioException {
        // A null hit model is passed on, and the inner server wraps it unchanged in
        // SMMultiAllScoreParam.
        return getMultiAllScore(level, null);
    }


    /**
     * 获取多级打分，原生AudioServer
     *
     * @throws SMAudioException
     */
    public SMMultiAllScore getMultiAllScore(final int level, final int[] hitmodel) throws SMAudioException {
        // The level and the optional hit model go to the engine. The returned score object has the
        // level set and is then filled by the engine.
        SMAudioResult<SMMultiAllScore> asyncTask = executeSyncTask(new Callable<SMAudioResult<SMMultiAllScore>>() {
            @Override
            public SMAudioResult<SMMultiAllScore> call() {
                SMAudioResult<SMMultiAllScore> result = new SMAudioResult<>();
                try {
                    result.setResult(getAudioServer().getMultiAllScore(level, hitmodel));
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        return checkAndGetResult(asyncTask);
    }


    /**
     * 获取SMMultiAllScoreContainer,封装底层的音符数据
     *
     * @param level 难度等级
     * @return {@link SMMultiAllScoreContainer}
     * @see SMMultiAllScoreContainer
     */
    public SMMultiAllScoreContainer getSMMultiAllScoreContainer(final int level) throws SMAudioException {
        // Returns both the multi-level score and the per-note score info. That info can later be
        // fed back through loadMultiAllScoreContainer.
        SMAudioResult<SMMultiAllScoreContainer> asyncTask = executeSyncTask(new Callable<SMAudioResult<SMMultiAllScoreContainer>>() {
            @Override
            public SMAudioResult<SMMultiAllScoreContainer> call() {
                SMAudioResult<SMMultiAllScoreContainer> result = new SMAudioResult<>();
                try {
                    result.setResult(getAudioServer().getSMMultiAllScoreContainer(level));
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        return checkAndGetResult(asyncTask);
    }

    /**
     * 获取音符、打分数据等
     *
     * @see AudioSpeedModel
     */
    public AudioSpeedModel getAudioSpeedModel() throws SMAudioException {
        // getAudioSpeedModel comes from the inner server's parent class. Failures come back to the
        // caller through the result.
        SMAudioResult<AudioSpeedModel> asyncTask = executeSyncTask(new Callable<SMAudioResult<AudioSpeedModel>>() {
            @Override
            public SMAudioResult<AudioSpeedModel> call() {
                SMAudioResult<AudioSpeedModel> result = new SMAudioResult<>();
                try {
                    result.setResult(getAudioServer().getAudioSpeedModel());
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        return checkAndGetResult(asyncTask);
    }


    /**
     * 加载SMMultiAllScoreContainer到底层，用以计算
     *
     * @param multiAllScoreContainer {@link SMMultiAllScoreContainer}，底层音符数据的封装
     * @param startMs                起始打分时间，单位毫秒
     * @param endMs                  结束打分时间，单位毫秒
     */
    public void loadMultiAllScoreContainer(final SMMultiAllScoreContainer multiAllScoreContainer,
                                           final int startMs,
                                           final int endMs) throws SMAudioException {
        // The start and end times are written into the container's scoreInfo by the inner method,
        // so the caller's object is changed.
        SMAudioResult<Void> asyncTask = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    getAudioServer().loadMultiAllScoreContainer(multiAllScoreContainer, startMs, endMs);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        checkAndGetResult(asyncTask);
    }

    /**
     * 获取音准库高亮音
     *
     * @throws SMAudioException
     */
    public SMCiEffect getSMCiEffect(final int bpmVal) throws SMAudioException {
        // The bpm value is stored on the result object before the engine fills it.
        SMAudioResult<SMCiEffect> asyncTask = executeSyncTask(new Callable<SMAudioResult<SMCiEffect>>() {
            @Override
            public SMAudioResult<SMCiEffect> call() {
                SMAudioResult<SMCiEffect> result = new SMAudioResult<>();
                try {
                    result.setResult(getAudioServer().getSMCiEffect(bpmVal));
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        return checkAndGetResult(asyncTask);
    }

    /**
     * SDK设置打分视图的横坐标移动的距离
     */
    public void setScoreToUIDistance(final float distance) throws SMAudioException {
        // Only a missing instance can fail here: the inner setter throws from checkInstance, and
        // the native return value is not read.
        SMAudioResult<Void> asyncTask = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() throws Exception {
                SMAudioResult<Void> result = new SMAudioResult<>();
                getAudioServer().setScoreToUIDistance(distance);
                result.setSuccess(true);
                return result;
            }
        });
        checkAndGetResult(asyncTask);
    }

    /**
     * SDK 设置打分的平移值（平移.midi提示音）
     *
     * @param scoreShift 偏移值
     */
    public void setScoreShift(final int scoreShift) throws SMAudioException {
        // The shift goes to the engine as a double. The inner setter does not read the native
        // return value.
        SMAudioResult<Void> asyncTask = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    getAudioServer().setScoreShift(scoreShift);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        checkAndGetResult(asyncTask);
    }

    /**
     * The float speed is widened to double for the engine. As with setScoreShift, only
     * checkInstance can make this throw.
     */
    public void setSpeedShift(final float speed) throws SMAudioException {
        SMAudioResult<Void> asyncTask = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    getAudioServer().setSpeedShift(speed);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        checkAndGetResult(asyncTask);
    }

    /**
     * 开启环境噪音检测
     *
     * @throws SMAudioException
     */
    public void enableEnvNoiseDetect(final boolean enable) throws SMAudioException {
        // The flag is sent as 1 or 0. Detection results reach the callback set by
        // setEnvNoiseStatusDetectCallBack.
        SMAudioResult<Void> asyncTask = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    getAudioServer().enableEnvNoiseDetect(enable);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        checkAndGetResult(asyncTask);
    }


    public void setEnvNoiseStatusDetectCallBack(final IEnvNoiseStatusDetectCallBack callBack) throws SMAudioException {
        // A native failure is thrown to the caller through checkAndGetResult.
        SMAudioResult<Void> asyncTask = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    getAudioServer().setEnvNoiseStatusDetectCallBack(callBack);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        checkAndGetResult(asyncTask);
    }


    /**
     * 开启音量检测
     *
     * @throws SMAudioException
     */
    public void enableVolumeDetect(final boolean enable) throws SMAudioException {
        // The flag is sent as 1 or 0. Results reach the callback set by setVolumeDetectCallBack.
        executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    getAudioServer().enableVolumeDetect(enable);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
    }


    public void setVolumeDetectCallBack(final IVolumeDetectCallback callBack) throws SMAudioException {
        // Native errors reach the caller through checkAndGetResult.
        SMAudioResult<Void> asyncTask = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    getAudioServer().setVolumeDetectCallBack(callBack);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        checkAndGetResult(asyncTask);
    }

    /**
     * 设置aec的原声，需再aec还未开启前调用
     *
     * @throws SMAudioException
     */
    public SMAudioInfo setVocalParamForAECBefore(final SMSourceParam param) throws SMAudioException {
        // Uses the same SetSourceParamCallable wrapper as setMidiScoreParam but a different native
        // source slot, and returns the engine's info on the source.
        SMAudioResult<SMAudioInfo> asyncTask =
                executeSyncTask(new SetSourceParamCallable(param) {
                    @Override
                    protected SMAudioInfo setSourceParam(SMSourceParam param) throws SMAudioException {
                        return getAudioServer().setVocalParamForAECBefore(param);
                    }
                });
        return checkAndGetResult(asyncTask);
    }


    /**
     * 返回打分结果
     */
    public SMFinishResult getFinishResult(final SMFinishParam finishparam) throws SMAudioException {
        // A null finish param is allowed; the result then keeps SMFinishResult's own field values
        // before the engine fills it.
        SMAudioResult<SMFinishResult> asyncTask = executeSyncTask(new Callable<SMAudioResult<SMFinishResult>>() {
            @Override
            public SMAudioResult<SMFinishResult> call() {
                SMAudioResult<SMFinishResult> result = new SMAudioResult<>();
                try {
                    result.setResult(getAudioServer().getFinishResult(finishparam));
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        return checkAndGetResult(asyncTask);
    }

    /**
     * Returns the shared object itself, not a copy. setScoreParams appends to this same object.
     */
    public SMLyricMidiNoteScoreInfo getLyricMIdiNoteInfo() {
        return lyricMIdiNoteInfo;
    }

    /**
     * The base teardown runs first, then the adapter is released. After that the user callbacks
     * are cleared from the shared forwarder and the reference is dropped, so the forwarder no
     * longer holds the user's objects.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (mDeviceAudioAdapter != null) {
            mDeviceAudioAdapter.release();
        }
        if (mRecordNoteCallback != null) {
            mRecordNoteCallback.mNoteCallback = null;
            mRecordNoteCallback.mNoteTimePitchHitCallback = null;
            mRecordNoteCallback.mScoreCallback = null;
            mRecordNoteCallback.mNewScoreCallback = null;
            mRecordNoteCallback.mSentenceEndCallback = null;
            mRecordNoteCallback = null;
        }
    }

    /**
     * Calls the engine through the base-typed mSMAudioServer instead of getAudioServer. Returns 0
     * when executeSyncTask gives no result.
     */
    public long getSpeedDisplayTimeMs() {
        SMAudioResult<Long> asyncTask = executeSyncTask(new Callable<SMAudioResult<Long>>() {
            @Override
            public SMAudioResult<Long> call() throws Exception {
                SMAudioResult<Long> result = new SMAudioResult<>();
                long speedDisplayTimeMs = mSMAudioServer.getSpeedDisplayTimeMs();
                result.setSuccess(true);
                result.setResult(speedDisplayTimeMs);
                return result;
            }
        });
        if (asyncTask != null) {
            return asyncTask.getResult();
        }
        return 0;
    }

    /**
     * Hands out the inner server's own lyric info, so the outer and inner servers share one
     * instance.
     */
    @Override
    protected SMLyricMidiNoteScoreInfo createLyricMidiNoteScoreInfo() {
        return getAudioServer().lyricMIdiNoteInfo;
    }

    /**
     * Hands out the inner server's forwarder, so callbacks stored through either server end up on
     * the same object.
     */
    @Override
    protected SMRecordNoteCallback createRecordNoteCallback() {
        return getAudioServer().mRecordNoteCallback;
    }

    /**
     * Holds the native instance and translates each setting into nativeSetCustomParam or
     * nativeSetCustomParam2 calls. It also forwards every status change to one optional listener.
     */
    public static class NRecordAudioServer extends SMNScoreAudioServer {
        /**
         * Only one listener is kept; each set replaces the last, and null stops forwarding.
         */
        private IServerStatusChangeListener serverStatusChangeListener;

        protected NRecordAudioServer(SMAudioServerParam.AudioServerType audioServerType) throws SMAudioException {
            super(audioServerType);
        }

        /**
         * 设置服务状态变更的回调
         */
        public void setServerStatusChangeListener(IServerStatusChangeListener listener) {
            this.serverStatusChangeListener = listener;
        }

        /**
         * 设置提示音param
         */
        public SMAudioInfo setMidiScoreParam(SMSourceParam param) throws SMIllegalArgumentException {
            // Fills info through the native source-param call. A nonzero code throws
            // SMIllegalArgumentException carrying that code.
            checkInstance();
            int result;
            SMAudioInfo info = new SMAudioInfo();
            result = nativeSetAudioSourceParam(instanceId, 5, param, info);
            if (result != 0) {
                throw new SMIllegalArgumentException(result, "Set short midi score file's params are illegal!");
            }
            return info;
        }

        public SMNoteInfo setScoreParams(List<SMLyricSentBean> sentList, List<SMMidiNote> noteList) throws SMAudioException {
            // Checked before checkInstance, so an empty or null sentence list is rejected with -1
            // even when no instance exists. The note list is passed on without a check.
            if (sentList == null || sentList.size() <= 0) {
                throw new SMIllegalArgumentException(-1, "sents list can't be null");
            }
            checkInstance();
            // Slots 0 and 1 receive the two native handles that createScoreParams builds from the
            // lists.
            long[] scoreParams = new long[2];
            AudioServerCustomParamUtils.createScoreParams(sentList, noteList, scoreParams);
            int result = nativeSetCustomParam2(instanceId, 1, scoreParams[0], scoreParams[1]);
            // This runs before the result check, so the handles are released and the note info is
            // read even when the native call failed.
            SMNoteInfo info = AudioServerCustomParamUtils.destroyScoreParamAndGetResult(scoreParams);
            if (result != 0) {
                throw new SMAudioException(result, "setScoreParams failed!");
            }
            return info;
        }

        /**
         * 设置打分模式
         *
         * @param mode 打分模式
         * @see SMNScoreAudioServer
         */
        public void setScoreMode(final int mode) throws SMAudioException {
            // The mode goes to native as a one-element double array. A nonzero native result
            // throws.
            checkInstance();
            double[] scoreMode = new double[1];
            scoreMode[0] = mode;
            int ret = nativeSetCustomParam(instanceId, 24, scoreMode, 1);
            if (ret != 0) {
                throw new SMAudioException(ret, "setScoreMode error!");
            }
        }

        /**
         * 设置打分表
         *
         * @param map 用户设置的打分表
         * @see SMNScoreAudioServer
         */
        public void setScoreMap(final SMScoreMap map) throws SMAudioException {
            // Example: a map whose inner score map is null fails checkScoreMap and throws with
            // "size=0". A null map gives the same message.
            if (map == null || !map.checkScoreMap()) {
                int val = 0;
                if (map != null && map.getScoreMap() != null) {
                    val = map.getScoreMap().size();
                }
                throw new SMIllegalArgumentException(-1, "map size err: size=" + val);
            }
            checkInstance();
            long[] scoreMapParams = new long[2];
            // The handles are built from the map, used once, and freed before the result is
            // checked, so a failure does not skip the free.
            AudioServerCustomParamUtils.createScoreMapParams(map, scoreMapParams);
            int result = nativeSetCustomParam2(instanceId, 25, scoreMapParams[0], scoreMapParams[1]);
            AudioServerCustomParamUtils.destoryScoreMapParams(scoreMapParams);
            if (result != 0) {
                throw new SMAudioException(result, "setScoreMapParams failed!");
            }
        }

        public void setPlugHeadphone(final boolean isPlugHeadphone) throws SMAudioException {
            checkInstance();
            int result;
            double[] plugHeadphone = new double[1];
            // Booleans go to native as 1.0 or 0.0 in a one-element double array; the boolean
            // setters below use the same encoding.
            plugHeadphone[0] = isPlugHeadphone ? 1 : 0;
            result = nativeSetCustomParam(instanceId, 3, plugHeadphone, 1);
            if (result != 0) {
                throw new SMAudioException(result, "nativeSetPlugHeadphone error!");
            }
        }

        public void setEarBack(boolean isEarBack) throws SMAudioException {
            checkInstance();
            int result;
            double[] earBackParams = new double[1];
            earBackParams[0] = isEarBack ? 1 : 0;
            // Same one-element 1/0 encoding as setPlugHeadphone, under a different param id. A
            // nonzero result throws.
            result = nativeSetCustomParam(instanceId, 5, earBackParams, 1);
            if (result != 0) {
                throw new SMAudioException(result, "nativeSetEarBack error!");
            }
        }

        public void initAgc(AgcParams agcParams) throws SMAudioException {
            checkInstance();
            int result;
            long[] initAgcParams = new long[2];
            // AgcParams is converted into two native handles, which are freed right after the
            // native call, whether it failed or not.
            AudioServerCustomParamUtils.createInitAgcParams(agcParams, initAgcParams);
            result = nativeSetCustomParam2(instanceId, 22, initAgcParams[0], initAgcParams[1]);
            AudioServerCustomParamUtils.destoryInitAgcParams(initAgcParams);
            if (result != 0) {
                throw new SMAudioException(result, "nativeInitAgc error!");
            }
        }

        public void turnOnMeasureLatency() throws SMAudioException {
            checkInstance();
            int result;
            double[] unused = new double[1];
            // Sends the value 1 in a one-element array; there is no switch-off counterpart in this
            // class.
            unused[0] = 1;
            result = nativeSetCustomParam(instanceId, 30, unused, 1);
            if (result != 0) {
                throw new SMAudioException(result, "nativeInitAgc error!");
            }
        }

        public void enableAgc(boolean b) throws SMAudioException {
            checkInstance();
            int result;
            double[] agc = new double[1];
            agc[0] = b ? 1 : 0;
            // Sends 1 or 0. This toggle is separate from initAgc, which loads the parameters.
            result = nativeSetCustomParam(instanceId, 23, agc, 1);
            if (result != 0) {
                throw new SMAudioException(result, "nativeEnableAgc error!");
            }
        }

        public void enableAECFeature(boolean b) throws SMAudioException {
            checkInstance();
            int result;
            double[] aec = new double[1];
            aec[0] = b ? 1 : 0;
            result = nativeSetCustomParam(instanceId, 31, aec, 1);
            if (result != 0) {
                throw new SMAudioException(result, "nativeEnableAEC error!");
            }
        }

        /**
         * 设置耳麦模式
         **/
        public void setAecEarplugMode(boolean bWireConnectType) throws SMAudioException {
            checkInstance();
            int result;
            double[] aec = new double[1];
            aec[0] = bWireConnectType ? 1 : 0;
            // Sends 1 for true and 0 for false; a nonzero native result throws with its code.
            result = nativeSetCustomParam(instanceId, 69, aec, 1);
            if (result != 0) {
                throw new SMAudioException(result, "setAecEarplugMode error!");
            }
        }


        public void setPitchScoreSmooth(boolean b) throws SMAudioException {
            checkInstance();
            int result;
            double[] earBackParams = new double[1];
            earBackParams[0] = b ? 1 : 0;
            result = nativeSetCustomParam(instanceId, 42, earBackParams, 1);
            if (result != 0) {
                throw new SMAudioException(result, "nativeSetPitchScoreSmooth error!");
            }
        }

        public void enableMultiScore(boolean b) throws SMAudioException {
            checkInstance();
            int result;
            double[] enableMultiscore = new double[1];
            enableMultiscore[0] = b ? 1 : 0;
            // Sends 1 or 0 to turn multi-level scoring on or off, which getMultiAllScore reads
            // from.
            result = nativeSetCustomParam(instanceId, 43, enableMultiscore, 1);
            if (result != 0) {
                throw new SMAudioException(result, "enableMultiScore error!");
            }
        }

        public void enableCiEffect(boolean b) throws SMAudioException {
            checkInstance();
            int result;
            double[] enableCiEffect = new double[1];
            enableCiEffect[0] = b ? 1 : 0;
            // Sends 1 or 0. getSMCiEffect reads the highlighted notes this produces.
            result = nativeSetCustomParam(instanceId, 45, enableCiEffect, 1);
            if (result != 0) {
                throw new SMAudioException(result, "enableCiEffect error!");
            }
        }

        public void setNoiseGateParams(NoiseGateParam noiseGateParam) throws SMAudioException {
            checkInstance();
            int result;
            long[] noiseGate = new long[2];
            // The gate parameters become two native handles, freed after the call and before the
            // result check.
            AudioServerCustomParamUtils.createNoiseGateParams(noiseGateParam, noiseGate);
            result = nativeSetCustomParam2(instanceId, 29, noiseGate[0], noiseGate[1]);
            AudioServerCustomParamUtils.destroyNoiseGateParams(noiseGate);
            if (result != 0) {
                throw new SMAudioException(result, "setNoiseGateParams error!");
            }
        }

        public void setScoreCallback(IScoreCallback callback) throws SMAudioException {
            checkInstance();
            int result;
            long[] setScoreCallback = new long[2];
            // Example: passing user callback U registers the forwarder with native and sets its
            // mScoreCallback to U. Passing the forwarder itself registers it and leaves that field
            // as it was. The field is set before the native call, so it stays set if registration
            // then fails.
            IScoreCallback c = callback;
            if (callback != mRecordNoteCallback) {
                c = mRecordNoteCallback;
                mRecordNoteCallback.mScoreCallback = callback;
            }
            AudioServerCustomParamUtils.createSetScoreCallbackParam(c, setScoreCallback);
            result = nativeSetCustomParam2(instanceId, 18, setScoreCallback[0], setScoreCallback[1]);
            AudioServerCustomParamUtils.destroySetScoreCallbackParamAndGetResult(setScoreCallback);
            if (result != 0) {
                throw new SMAudioException(result, "setScoreCallback error!");
            }
        }

        public void setNewScoreCallback(INewScoreCallback callback) throws SMAudioException {
            checkInstance();
            int result;
            long[] setScoreCallback = new long[2];
            // Same substitution as setScoreCallback: native always gets the forwarder, and the
            // argument is stored in mNewScoreCallback.
            INewScoreCallback c = callback;
            if (callback != mRecordNoteCallback) {
                c = mRecordNoteCallback;
                mRecordNoteCallback.mNewScoreCallback = callback;
            }
            AudioServerCustomParamUtils.createSetNewScoreCallbackParam(c, setScoreCallback);
            result = nativeSetCustomParam2(instanceId, 26, setScoreCallback[0], setScoreCallback[1]);
            AudioServerCustomParamUtils.destroySetNewScoreCallbackParamAndGetResult(setScoreCallback);
            if (result != 0) {
                throw new SMAudioException(result, "setNewScoreCallback error!");
            }
        }

        public void setNoteCallback(INoteCallback callback) throws SMAudioException {
            checkInstance();
            int result;
            long[] setNoteCallbackParams = new long[2];
            // Same substitution: native gets the forwarder, and a user callback is stored in its
            // mNoteCallback field.
            INoteCallback c = callback;
            if (callback != mRecordNoteCallback) {
                c = mRecordNoteCallback;
                mRecordNoteCallback.mNoteCallback = callback;
            }
            AudioServerCustomParamUtils.createSetNoteCallbackParam(c, setNoteCallbackParams);
            result = nativeSetCustomParam2(instanceId, 19, setNoteCallbackParams[0], setNoteCallbackParams[1]);
            AudioServerCustomParamUtils.destroySetNoteCallbackParamAndGetResult(setNoteCallbackParams);
            if (result != 0) {
                throw new SMAudioException(result, "setNoteCallback error!");
            }
            // Passing null clears the forwarder's time-pitch-hit field and registers the forwarder
            // for that channel. This runs only after the note registration succeeded.
            setNoteTimePitchHitCallback(null);
        }

        public void setNoteTimePitchHitCallback(INoteTimePitchHitCallback callback) throws SMAudioException {
            checkInstance();
            int result;
            long[] setNoteCallbackParams = new long[2];
            // Null or a user callback is stored in mNoteTimePitchHitCallback, and native gets the
            // forwarder in either case.
            INoteTimePitchHitCallback c = callback;
            if (callback != mRecordNoteCallback) {
                c = mRecordNoteCallback;
                mRecordNoteCallback.mNoteTimePitchHitCallback = callback;
            }
            AudioServerCustomParamUtils.createSetNoteTimePitchHitCallbackParam(c, setNoteCallbackParams);
            result = nativeSetCustomParam2(instanceId, 76, setNoteCallbackParams[0], setNoteCallbackParams[1]);
            AudioServerCustomParamUtils.destroySetNoteTimePitchHitCallbackParamAndGetResult(setNoteCallbackParams);
            if (result != 0) {
                throw new SMAudioException(result, "setNoteCallback error!");
            }
        }

        public void setStartSaveAudioCallback(IStartSaveAudioCallback callback) throws SMAudioException {
            checkInstance();
            int result;
            long[] setStartSaveAudioCallback = new long[2];
            // The callback is converted directly; there is no forwarder substitution for this
            // channel.
            AudioServerCustomParamUtils.createSetStartSaveAudioCallbackParam(callback, setStartSaveAudioCallback);
            result = nativeSetCustomParam2(instanceId, 21, setStartSaveAudioCallback[0], setStartSaveAudioCallback[1]);
            AudioServerCustomParamUtils.destroySetStartSaveAudioCallbackParamAndGetResult(setStartSaveAudioCallback);
            if (result != 0) {
                throw new SMAudioException(result, "setStartSaveAudioCallback error!");
            }
        }


        public void setFrameFlowCallback(IFrameFlowCallback callback) throws SMAudioException {
            // Null does nothing, not even an instance check.
            if (callback != null) {
                checkInstance();
                int result;
                long[] setFrameFlowCallback = new long[2];
                // Building the handles can fail on its own. Its code is thrown after the handles
                // are freed, and the native call is skipped.
                result = AudioServerCustomParamUtils.createSetFrameFlowCallbackParam(callback, setFrameFlowCallback);
                if (result != 0) {
                    AudioServerCustomParamUtils.destroySetFrameFlowCallbackParam(setFrameFlowCallback);
                    throw new SMAudioException(result, "setFrameFlowCallback error!");
                }
                result = nativeSetCustomParam2(instanceId, 85, setFrameFlowCallback[0], setFrameFlowCallback[1]);
                AudioServerCustomParamUtils.destroySetFrameFlowCallbackParam(setFrameFlowCallback);
                if (result != 0) {
                    throw new SMAudioException(result, "setFrameFlowCallback error!");
                }
            }
        }

        public void setGuideToneShift(AEToneShiftParam aeParam) throws SMAudioException {
            checkInstance();
            int result;
            long[] noiseGate = new long[2];
            // The native effect id for TONESHIFT is looked up once and passed to both create and
            // destroy, so the free matches the kind of param that was built.
            int audioEffect = SMAudioEffectUtils.getNativeEffect(AudioEffects.TONESHIFT);
            AudioServerCustomParamUtils.createAudioEffectParams(audioEffect, aeParam, noiseGate);
            result = nativeSetCustomParam2(instanceId, 51, noiseGate[0], noiseGate[1]);
            AudioServerCustomParamUtils.destroyAudioEffectParams(audioEffect, noiseGate);
            if (result != 0) {
                throw new SMAudioException(result, "setGuideToneShift failed!");
            }
        }

        public int getAllScore() {
            try {
                // Without an instance this prints the stack trace and returns 0 instead of
                // throwing.
                checkInstance();
            } catch (SMAudioException e) {
                e.printStackTrace();
                return 0;
            }
            double[] allScore = new double[1];
            // The score is read back from the array the native call fills. A Java double array
            // starts at 0.0, so 0 comes back if nothing is written. The cast truncates, e.g. 87.9
            // becomes 87.
            nativeSetCustomParam(instanceId, 6, allScore, 1);
            return (int) allScore[0];
        }

        public SMMultiAllScore getMultiAllScore(int level) throws SMAudioException {
            return getMultiAllScore(level, null);
        }

        public SMMultiAllScore getMultiAllScore(int level,
                                                int[] hitmodels) throws SMAudioException {
            checkInstance();
            int result;
            SMMultiAllScore multiAllScore = new SMMultiAllScore();
            multiAllScore.setLevel(level);
            // A null hit model array is wrapped as it is; the single-argument overload relies on
            // that.
            SMMultiAllScoreParam smMultiAllScoreParam = new SMMultiAllScoreParam(hitmodels);
            long[] getMultiAllScoreParam = new long[2];
            // A failure while building the handles throws before any native call, with that code.
            result = AudioServerCustomParamUtils.createGetMultiAllScoreParam(getMultiAllScoreParam, multiAllScore, smMultiAllScoreParam);
            if (result != 0) {
                throw new SMAudioException(result, "getMultiAllScore error!");
            }

            result = nativeSetCustomParam2(instanceId, 44, getMultiAllScoreParam[0], getMultiAllScoreParam[1]);
            // Fills multiAllScore from the handles and frees them. It runs before the result
            // check, so a failed native call still releases the handles.
            AudioServerCustomParamUtils.destroyGetMultiAllScoreParam(getMultiAllScoreParam, multiAllScore);
            if (result != 0) {
                throw new SMAudioException(result, "getMultiAllScore error!");
            }
            return multiAllScore;
        }

        public SMMultiAllScoreContainer getSMMultiAllScoreContainer(int level) throws SMAudioException {
            checkInstance();
            int result;
            SMMultiAllScoreContainer smMultiAllScoreContainer = new SMMultiAllScoreContainer();
            // The level is set on the container's score before the first native call.
            smMultiAllScoreContainer.score.setLevel(level);
            SMMultiAllScoreParam smMultiAllScoreParam = new SMMultiAllScoreParam(null);
            long[] getMultiAllScoreParam = new long[2];
            result = AudioServerCustomParamUtils.createGetMultiAllScoreParam(getMultiAllScoreParam, smMultiAllScoreContainer.score, smMultiAllScoreParam);
            if (result != 0) {
                throw new SMAudioException(result, "getMultiAllScore createGetMultiAllScoreParam error!");
            }
            // The first call fills the score. Only on success is a second handle built whose first
            // slot is this call's second handle, and that handle fetches the per-note info into
            // scoreInfo.
            result = nativeSetCustomParam2(instanceId, 44, getMultiAllScoreParam[0], getMultiAllScoreParam[1]);
            if (result == 0) {
                long[] getMultiAllScoreInfoParam = new long[2];
                getMultiAllScoreInfoParam[0] = getMultiAllScoreParam[1];
                result = AudioServerCustomParamUtils.createGetMultiAllScoreInfoParam(getMultiAllScoreInfoParam);
                if (result == 0) {
                    result = nativeSetCustomParam2(instanceId, 65, getMultiAllScoreInfoParam[0], getMultiAllScoreInfoParam[1]);
                }
                // Runs whenever the first call succeeded, even if creating or calling the info
                // handle failed, so that handle is always released.
                AudioServerCustomParamUtils.destroyGetMultiAllScoreInfoParam(getMultiAllScoreInfoParam, smMultiAllScoreContainer.scoreInfo);
            }
            // Always runs after a successful create. result holds the last failing step's code,
            // e.g. a failed info create skips the second native call and its code is thrown here.
            AudioServerCustomParamUtils.destroyGetMultiAllScoreParam(getMultiAllScoreParam, smMultiAllScoreContainer.score);
            if (result != 0) {
                throw new SMAudioException(result, "getMultiAllScore error!");
            }
            return smMultiAllScoreContainer;
        }

        public void loadMultiAllScoreContainer(SMMultiAllScoreContainer multiAllScoreContainer, int startMs, int endMs)
                throws SMAudioException {
            checkInstance();
            // checkInstance runs before this check, so with no instance the status error wins over
            // the null-container error.
            if (multiAllScoreContainer == null || multiAllScoreContainer.scoreInfo == null) {
                throw new SMIllegalArgumentException(-1, "multiAllScoreContainer is null");
            }
            // The window is written into the caller's scoreInfo before conversion, so the object
            // keeps these times after the call.
            multiAllScoreContainer.scoreInfo.startMs = startMs;
            multiAllScoreContainer.scoreInfo.endMs = endMs;
            int result;
            long[] loadMultiAllScoreInfoParam = new long[2];
            AudioServerCustomParamUtils.loadMultiAllScoreInfoParam(loadMultiAllScoreInfoParam, multiAllScoreContainer.scoreInfo);
            result = nativeSetCustomParam2(instanceId, 66, loadMultiAllScoreInfoParam[0], loadMultiAllScoreInfoParam[1]);
            // Freed right after the native call, before the result check.
            AudioServerCustomParamUtils.destroyLoadMultiAllScoreInfoParam(loadMultiAllScoreInfoParam);
            if (result != 0) {
                throw new SMAudioException(result, "loadMultiAllScore error!");
            }
        }

        public SMCiEffect getSMCiEffect(int bpmVal) throws SMAudioException {
            checkInstance();
            int result;
            SMCiEffect smCiEffect = new SMCiEffect();
            // The bpm is stored on the result object before the handles are built from it.
            smCiEffect.setBpmValue(bpmVal);
            long[] getCiEffectParam = new long[2];
            result = AudioServerCustomParamUtils.createGetCiEffectParam(getCiEffectParam, smCiEffect);
            if (result != 0) {
                throw new SMAudioException(result, "getSMCiEffect error!");

            }
            result = nativeSetCustomParam2(instanceId, 46, getCiEffectParam[0], getCiEffectParam[1]);
            // Copies the engine's data into smCiEffect and frees the handles before the result
            // check.
            AudioServerCustomParamUtils.destroyGetCiEffectParam(getCiEffectParam, smCiEffect);
            if (result != 0) {
                throw new SMAudioException(result, "getSMCiEffect error!");
            }
            return smCiEffect;
        }

        public SMFinishResult getFinishResult(SMFinishParam finishParam) throws SMAudioException {
            checkInstance();
            int result;
            SMFinishResult smFinishResult = new SMFinishResult();
            // Without a finish param, the result keeps SMFinishResult's own defaults for the
            // sentence count and loudness before the engine fills it.
            if (finishParam != null) {
                smFinishResult.setFirstFewValidSentNum(finishParam.getFirstFewValidSentNum());
                smFinishResult.setLoudness(finishParam.getLoudness());
            }
            long[] getFinishResultParam = new long[2];
            result = AudioServerCustomParamUtils.createGetFinishResultParam(smFinishResult, getFinishResultParam);
            if (result != 0) {
                throw new SMAudioException(result, "getFinishResult error!");
            }
            result = nativeSetCustomParam2(instanceId, 16, getFinishResultParam[0], getFinishResultParam[1]);
            // Fills smFinishResult from the handles and frees them, even when the native call
            // failed.
            AudioServerCustomParamUtils.destroyGetFinishResultParamAndGetResult(getFinishResultParam, smFinishResult);
            if (result != 0) {
                throw new SMAudioException(result, "getFinishResult error!");
            }
            return smFinishResult;
        }

        /**
         * The listener is told after the status is changed on the base server. If super.setStatus
         * throws SMStatusException, the device adapter keeps its current state.
         */
        @Override
        public void setStatus(IAudioServer.ServerStatus status) throws SMStatusException {
            super.setStatus(status);
            if (serverStatusChangeListener != null) {
                serverStatusChangeListener.onStatusChanged(status);
            }
        }

        public void setScoreToUIDistance(float distance) throws SMAudioException {
            checkInstance();
            double[] offset = new double[1];
            // The float is widened to double; the native return value is not read, so only
            // checkInstance can throw.
            offset[0] = distance;
            nativeSetCustomParam(instanceId, 64, offset, 1);
        }

        public void setScoreShift(int scoreShift) throws SMAudioException {
            checkInstance();
            double[] scoreShiftParam = new double[1];
            // The int shift is sent as a double in a one-element array.
            scoreShiftParam[0] = scoreShift;
            nativeSetCustomParam(instanceId, 68, scoreShiftParam, 1);
        }

        public void setSpeedShift(float speed) throws SMAudioException {
            checkInstance();
            double[] speedParam = new double[1];
            // Sent as a double under its own param id; only checkInstance can throw here.
            speedParam[0] = speed;
            nativeSetCustomParam(instanceId, 77, speedParam, 1);
        }

        public void enableEnvNoiseDetect(boolean enable) throws SMAudioException {
            checkInstance();
            double[] enableParam = new double[1];
            // Sends 1 or 0; only checkInstance can throw here.
            enableParam[0] = enable ? 1 : 0;
            nativeSetCustomParam(instanceId, 71, enableParam, 1);
        }

        /**
         * A nonzero native result throws here. The outer wrapper passes that error on.
         */
        public void setEnvNoiseStatusDetectCallBack(IEnvNoiseStatusDetectCallBack callBack) throws SMAudioException {
            checkInstance();
            int result;
            long[] setNoiseResultCallbackParam = new long[2];
            // The callback goes to native as given and is not wrapped by the forwarder. The
            // handles are freed before the result check.
            AudioServerCustomParamUtils.createSetEnvNoiseStatusDetectCallbackParam(callBack, setNoiseResultCallbackParam);
            result = nativeSetCustomParam2(instanceId, 70, setNoiseResultCallbackParam[0], setNoiseResultCallbackParam[1]);
            AudioServerCustomParamUtils.destroySetEnvNoiseStatusDetectCallbackParamAndGetResult(setNoiseResultCallbackParam);
            if (result != 0) {
                throw new SMAudioException(result, "setEnvNoiseStatusDetectCallBack error!");
            }
        }


        public void enableVolumeDetect(boolean enable) throws SMAudioException {
            checkInstance();
            double[] enableParam = new double[1];
            // Sends 1 or 0; only checkInstance can throw here.
            enableParam[0] = enable ? 1 : 0;
            nativeSetCustomParam(instanceId, 72, enableParam, 1);
        }

        public void setVolumeDetectCallBack(IVolumeDetectCallback callBack) throws SMAudioException {
            checkInstance();
            int result;
            long[] setVolumeResultCallbackParam = new long[2];
            // The callback is converted directly to handles, used once and freed before the result
            // is checked.
            AudioServerCustomParamUtils.createSetVolumeDetectCallbackParam(callBack, setVolumeResultCallbackParam);
            result = nativeSetCustomParam2(instanceId, 73, setVolumeResultCallbackParam[0], setVolumeResultCallbackParam[1]);
            AudioServerCustomParamUtils.destroySetVolumeDetectCallbackParamAndGetResult(setVolumeResultCallbackParam);
            if (result != 0) {
                throw new SMAudioException(result, "setVolumeDetectCallBack error!");
            }
        }

        public SMAudioInfo setVocalParamForAECBefore(SMSourceParam param) throws SMIllegalArgumentException {
            checkInstance();
            int result;
            SMAudioInfo info = new SMAudioInfo();
            // Same source-param call as setMidiScoreParam under a different slot. A nonzero code
            // throws SMIllegalArgumentException and info is discarded.
            result = nativeSetAudioSourceParam(instanceId, 7, param, info);
            if (result != 0) {
                throw new SMIllegalArgumentException(result, "Set aec before vocal file's params are illegal!");
            }
            return info;
        }
    }
}

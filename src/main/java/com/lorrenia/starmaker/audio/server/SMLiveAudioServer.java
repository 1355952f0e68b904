/*
 * Drives a live-streaming native audio server and, when a context is given, a device audio adapter
 * that can provide system ear-back (in-ear monitoring). Most public methods on the outer class run
 * their native work as a task through executeSyncTask and unwrap the outcome with
 * checkAndGetResult, which surfaces failures as SMAudioException. init configures the adapter from
 * the server parameters and installs a status listener on the inner NLiveAudioServer. Each START,
 * PAUSE, RESUME or STOP status set on that server is then mirrored to the adapter. Volume, effect
 * and ear-back setters reach the adapter first when its system ear-back feature is on, then the
 * engine. destroy tears down the engine before releasing the adapter.
 */
package com.lorrenia.starmaker.audio.server;

import android.content.Context;

import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.SMNoteInfo;
import com.lorrenia.starmaker.audio.STAudioEngine;
import com.lorrenia.starmaker.audio.adaptation.AdaptationConfig;
import com.lorrenia.starmaker.audio.adaptation.AudioAdapterUtil;
import com.lorrenia.starmaker.audio.adaptation.DeviceAudioAdapterFactory;
import com.lorrenia.starmaker.audio.adaptation.IDeviceAudioAdapter;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.exception.SMIllegalArgumentException;
import com.lorrenia.starmaker.audio.exception.SMStatusException;
import com.lorrenia.starmaker.audio.parms.AudioServerCustomParamUtils;
import com.lorrenia.starmaker.audio.parms.IServerStatusChangeListener;
import com.lorrenia.starmaker.audio.parms.SMAudioInfo;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.SMFinishParam;
import com.lorrenia.starmaker.audio.parms.SMFinishResult;
import com.lorrenia.starmaker.audio.parms.SMSourceParam;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;
import com.lorrenia.starmaker.audio.parms.task.GetBooleanParamCallable;
import com.lorrenia.starmaker.audio.parms.task.SetAudioEffectRunnable;
import com.lorrenia.starmaker.audio.parms.task.SetSourceParamCallable;
import com.lorrenia.starmaker.audio.parms.task.VoidBooleanCallable;
import com.lorrenia.starmaker.audio.parms.task.VoidIntCallable;

import java.util.List;

/**
 * 直播音频服务
 */
public class SMLiveAudioServer extends SMBaseStreamMediaServer {

    /**
     * Null when the server was built with a null context; every use is guarded, so without it the
     * ear-back queries return false and only the engine is driven.
     */
    private IDeviceAudioAdapter mDeviceAudioAdapter;

    public SMLiveAudioServer() throws SMAudioException {
        // If the engine singleton has no application context, the adapter is simply not created.
        this(STAudioEngine.getInstance().getApplicationContext());
    }

    public SMLiveAudioServer(Context context) throws SMAudioException {
        super(SMAudioServerParam.AudioServerType.LIVE);
        if (context != null) {
            // Assigned only after the base constructor has returned, so the adapter is still null
            // during anything the base constructor does.
            mDeviceAudioAdapter = DeviceAudioAdapterFactory.createInstance(context);
        }
    }

    /**
     * 是否支持使用系统耳返效果
     */
    public boolean isEnableSystemEarBackFeature() {
        // Without an adapter the feature is reported as unavailable.
        if (mDeviceAudioAdapter != null) {
            return mDeviceAudioAdapter.isEnableSystemEarBackFeature();
        }
        return false;
    }

    /**
     * 系统是否支持耳返特效
     */
    public boolean isSupportSystemEarBack() {
        // Same fallback as above: no adapter means no system ear-back support.
        if (mDeviceAudioAdapter != null) {
            return mDeviceAudioAdapter.isSupportSystemEarBack();
        }
        return false;
    }

    @Override
    protected SMAudioServer createAudioServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
        // Supplies the live-specific native wrapper, the type getAudioServer casts to.
        return new NLiveAudioServer(type);
    }

    @Override
    public NLiveAudioServer getAudioServer() {
        // The cast assumes mSMAudioServer was built by createAudioServer above; any other type
        // would throw ClassCastException.
        return (NLiveAudioServer) this.mSMAudioServer;
    }

    @Override
    public void init(SMAudioServerParam param) throws SMAudioException {
        if (mDeviceAudioAdapter != null) {
            // The system ear-back flag comes from the adaptation type in param, not from asking
            // the device adapter.
            boolean isEnableSystemEarBackFeature = AudioAdapterUtil.isEnableSystemEarBackFeature(param.getAudioAdaptationType());
            // The adapter receives the same sample rate, record and play channel counts and buffer
            // size as the engine.
            mDeviceAudioAdapter.init(AdaptationConfig.build()
                    .setSampleRate(param.getSamplerate())
                    .setRecordChannels(param.getRecorderChannelCount())
                    .setPlayChannels(param.getChannelCount())
                    .setBufferSize(param.getBufferSize())
                    .setEnableSystemEarBackFeature(isEnableSystemEarBackFeature)
                    .setAudioRecordAdaptationType(param.getAudioAdaptationType()));
            // Installed before super.init, and only when an adapter exists; statuses other than
            // the four listed are ignored.
            getAudioServer().setServerStatusChangeListener(status -> {
                switch (status) {
                    case START :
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
        // Base init runs last, after the adapter is configured; when an adapter exists, param is
        // dereferenced above, so a null param fails there first.
        super.init(param);
    }

    @Override
    public void setVocalVolume(int volume) throws SMAudioException {
        // The ear-back volume follows the vocal volume only while the system feature is on; the
        // engine always receives the value too.
        if (mDeviceAudioAdapter != null && mDeviceAudioAdapter.isEnableSystemEarBackFeature()) {
            mDeviceAudioAdapter.setEarBackVolume(volume);
        }
        super.setVocalVolume(volume);
    }

    @Override
    public void setAudioEffect(AudioEffects effects, AEParam aeParam) throws SMAudioException {
        // The adapter's effect is applied on the caller's thread and before the engine's, and only
        // while the system feature is on.
        if (mDeviceAudioAdapter != null && mDeviceAudioAdapter.isEnableSystemEarBackFeature()) {
            mDeviceAudioAdapter.setEarBackEffect(effects, aeParam);
        }
        super.setAudioEffect(effects, aeParam);
    }

    @Override
    public void setAudioEffectAsync(AudioEffects effects, AEParam aeParam, SetAudioEffectRunnable.SetAudioEffectAsyncTaskListener l) {
        if (mDeviceAudioAdapter != null && mDeviceAudioAdapter.isEnableSystemEarBackFeature()) {
            // The adapter effect runs as its own async task, ahead of the engine task. l is
            // completed once, by the base call below, with the engine's result.
            executeAsyncTask(() -> {
                mDeviceAudioAdapter.setEarBackEffect(effects, aeParam);
            });
        }
        super.setAudioEffectAsync(effects, aeParam, l);
    }

    /**
     * 设置耳机插入和拔出
     *
     * @param isPlugHeadphone 是否插入耳机
     */
    public void setPlugHeadphone(final boolean isPlugHeadphone) throws SMAudioException {
        // The boolean is handed to the native setter inside the task; checkAndGetResult rethrows
        // any error it reports.
        checkAndGetResult(executeSyncTask(new VoidBooleanCallable(isPlugHeadphone) {
            @Override
            protected void setEnable(boolean isEnable) throws SMAudioException {
                getAudioServer().setPlugHeadphone(isEnable);
            }
        }));
    }

    /**
     * 设置有电话干扰
     *
     * @param isPhoneBlock 是否有干扰
     */
    public void setPhoneBlock(final boolean isPhoneBlock) throws SMAudioException {
        // Same task pattern as setPlugHeadphone, targeting the native phone-interruption setter.
        checkAndGetResult(executeSyncTask(new VoidBooleanCallable(isPhoneBlock) {
            @Override
            protected void setEnable(boolean isEnable) throws SMAudioException {
                getAudioServer().setPhoneBlock(isEnable);
            }
        }));
    }

    /**
     * 设置是否使用耳返
     *
     * @param earBack 是否使用耳返
     */
    public void setEarBack(final boolean earBack) throws SMAudioException {
        // With the system feature on, the adapter owns ear-back; the engine's own ear-back is
        // switched only if the adapter still needs it, otherwise the engine is left unchanged.
        if (mDeviceAudioAdapter != null && mDeviceAudioAdapter.isEnableSystemEarBackFeature()) {
            mDeviceAudioAdapter.enableEarBack(earBack);
            if (mDeviceAudioAdapter.needSelfEarBack()) {
                checkAndGetResult(executeSyncTask(new VoidBooleanCallable(earBack) {
                    @Override
                    protected void setEnable(boolean isEnable) throws SMAudioException {
                        getAudioServer().setEarBack(isEnable);
                    }
                }));
            }
        } else {
            // Without an adapter or the system feature, ear-back is always handled by the engine
            // alone.
            checkAndGetResult(executeSyncTask(new VoidBooleanCallable(earBack) {
                @Override
                protected void setEnable(boolean isEnable) throws SMAudioException {
                    getAudioServer().setEarBack(isEnable);
                }
            }));
        }
    }

    /**
     * 设置录音数据的回调
     *
     * @param callbackPointer 回调的地址
     */
    public void setAudioRecordDataCallback(long callbackPointer) throws SMAudioException {

        // The result is built by hand: success on a normal return, the error stored on
        // SMAudioException, so checkAndGetResult can rethrow it to the caller.
        checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult<Void> result = new SMAudioResult<>();
            try {
                getAudioServer().setAudioRecordDataCallback(callbackPointer);
                result.setSuccess(true);
            } catch (SMAudioException e) {
                result.setError(e);
            }
            return result;
        }));
    }

    /**
     * 设置人声伴奏数据回调
     *
     * @param callbackPointer 回调指针
     */
    public void setAudioVocalAccompanyDataCallback(long callbackPointer) throws SMAudioException {
        // Same hand-built result pattern as setAudioRecordDataCallback; the pointer goes to the
        // native layer unchanged.
        checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult<Void> result = new SMAudioResult<>();
            try {
                getAudioServer().setAudioVocalAccompanyDataCallback(callbackPointer);
                result.setSuccess(true);
            } catch (SMAudioException e) {
                result.setError(e);
            }
            return result;
        }));
    }

    /**
     * 设置短音乐参数
     * @param param 资源参数
     * @return 资源相关信息
     */
    public SMAudioInfo setShortMusicParam(final SMSourceParam param) throws SMAudioException {
        // Returns the audio info the native layer filled in for the loaded short music.
        return checkAndGetResult(executeSyncTask(new SetSourceParamCallable(param) {
            @Override
            protected SMAudioInfo setSourceParam(SMSourceParam sourceParam) throws SMAudioException {
                return getAudioServer().setShortMusicParam(sourceParam);
            }
        }));
    }

    /**
     * 短音乐音量
     * @param volume 音量
     */
    public void setShortMusicVolume(final int volume) throws SMAudioException {
        // The volume goes to the same native source slot that setShortMusicParam loads.
        checkAndGetResult(executeSyncTask(new VoidIntCallable(volume) {
            @Override
            protected void setIntParam(int param) throws SMAudioException {
                getAudioServer().setShortMusicVolume(param);
            }
        }));
    }

    /**
     * 短音乐状态
     * @param status 状态值
     */
    public void setMusicStatus(final int status) throws SMAudioException {
        checkAndGetResult(executeSyncTask(new VoidIntCallable(status) {
            @Override
            protected void setIntParam(int param) throws SMAudioException {
                getAudioServer().setMusicStatus(param);
            }
        }));
    }

    /**
     * 获取当前短音乐是否正在播放
     * @return true-播放, false-未播放
     */
    public boolean musicIsPlaying() throws SMAudioException {
        // The Boolean produced on the task comes back unboxed through checkAndGetResult.
        return checkAndGetResult(executeSyncTask(new GetBooleanParamCallable() {
            @Override
            protected Boolean getBooleanParam() throws SMAudioException {
                return getAudioServer().musicIsPlaying();
            }
        }));
    }

    /**
     * 设置歌词与打分参数
     *
     * @return 返回处理后的音符信息
     */
    public SMNoteInfo setScoreParams(final List<SMLyricSentBean> sents, final List<SMMidiNote> midi) throws SMAudioException {
        // Only SMIllegalArgumentException is turned into an error result here; any other
        // SMAudioException leaves the lambda as a thrown exception and is handled however
        // executeSyncTask handles those.
        return checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult<SMNoteInfo> result = new SMAudioResult<>();
            try {
                result.setResult(getAudioServer().setScoreParams(sents, midi));
                result.setSuccess(true);
            } catch (SMIllegalArgumentException e) {
                result.setError(e);
            }
            return result;
        }));
    }

    /**
     * 获取最终音频处理结果
     *
     * @return 返回音频结果
     */
    public SMFinishResult getFinishResult(final SMFinishParam finishParam) throws SMAudioException {
        // finishParam may be null; the inner getFinishResult then uses a default SMFinishResult.
        return checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult<SMFinishResult> result = new SMAudioResult<>();
            try {
                result.setResult(getAudioServer().getFinishResult(finishParam));
                result.setSuccess(true);
            } catch (SMAudioException e) {
                result.setError(e);
            }
            return result;
        }));
    }

    @Override
    public void destroy() {
        // The engine is torn down first, then the adapter is released; the field keeps the
        // released adapter.
        super.destroy();
        if (mDeviceAudioAdapter != null) {
            mDeviceAudioAdapter.release();
        }
    }

    /**
     * Live-specific native wrapper: each setter checks the instance, packs its argument for a
     * numbered custom parameter and turns a non-zero native result into an exception carrying that
     * code.
     */
    public static class NLiveAudioServer extends NBaseStreamMediaServer {

        /**
         * Set by the outer init; while null, status changes only reach the base class.
         */
        private IServerStatusChangeListener serverStatusChangeListener;

        protected NLiveAudioServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
            super(type);
        }

        public void setServerStatusChangeListener(IServerStatusChangeListener listener) {
            this.serverStatusChangeListener = listener;
        }

        /**
         * 设置是否插入耳机
         *
         * @param isPlugHeadphone 是否用耳机
         */
        public void setPlugHeadphone(boolean isPlugHeadphone) throws SMAudioException {

            // The boolean is sent as 1 or 0 in a one-element double array, the form
            // nativeSetCustomParam takes.
            checkInstance();
            double[] params = new double[1];
            params[0] = isPlugHeadphone ? 1 : 0;
            int setResult = nativeSetCustomParam(instanceId, 3, params, 1);
            if (setResult != 0) {
                throw new SMAudioException(setResult, "nativeSetPlugHeadphone error!");
            }
        }

        /**
         * 设置耳返
         *
         * @param earBack 是否设置耳返
         */
        public void setEarBack(boolean earBack) throws SMAudioException {

            checkInstance();
            double[] params = new double[1];
            params[0] = earBack ? 1 : 0;
            int setResult = nativeSetCustomParam(instanceId, 5, params, 1);
            if (setResult != 0) {
                throw new SMAudioException(setResult, "nativeSetEarBack error!");
            }
        }

        /**
         * 设置短音乐资源参数
         */
        public SMAudioInfo setShortMusicParam(SMSourceParam sourceParam) throws SMIllegalArgumentException {
            checkInstance();
            SMAudioInfo audioInfo = new SMAudioInfo();
            // The native call fills audioInfo in place; source slot 4 is the one
            // setShortMusicVolume also targets.
            int result = nativeSetAudioSourceParam(instanceId, 4, sourceParam, audioInfo);
            if (result != 0) {
                throw new SMIllegalArgumentException(result, "Set short music's params are illegal!");
            }
            return audioInfo;
        }

        /**
         * 短音音量处理
         */
        public void setShortMusicVolume(int volume) throws SMAudioException {
            checkInstance();
            // Uses slot 4, matching setShortMusicParam.
            int result = nativeSetAudioSourceVolume(instanceId, 4, volume);
            if (result != 0) {
                throw new SMAudioException(result, "setShortMusicVolume error!");
            }
        }

        /**
         * 短音声音状态
         * @param musicStatus 状态值
         */
        public void setMusicStatus(int musicStatus) throws SMAudioException {
            checkInstance();
            // The int status is widened to a double, e.g. 2 becomes 2.0.
            double[] params = new double[1];
            params[0] = musicStatus;
            int setResult = nativeSetCustomParam(instanceId, 111, params, params.length);
            if (setResult != 0) {
                throw new SMAudioException(setResult, "setMusicStatus error!");
            }
        }

        /**
         * 获取短音乐状态
         * @return 返回真-播放, 假-未播放
         */
        public boolean musicIsPlaying() throws SMAudioException{
            checkInstance();
            double[] params = new double[1];
            params[0] = 0;
            // params is also the output: the native layer writes the state into params[0], preset
            // to 0 so an untouched value reads as not playing.
            int setResult = nativeSetCustomParam(instanceId, 113, params, params.length);
            if (setResult != 0) {
                throw new SMAudioException(setResult, "musicIsPlaying error!");
            }
            // Only exactly 1 counts as playing; 0, 2 or any other value returns false.
            return (params[0] == 1);
        }

        /**
         * 设置手机是否发生干扰(如电话等)
         *
         * @param isPhoneBlock 是否干扰
         */
        public void setPhoneBlock(boolean isPhoneBlock) throws SMAudioException {
            checkInstance();
            double[] params = new double[1];
            // Same 1/0 packing as the other boolean setters.
            params[0] = isPhoneBlock ? 1 : 0;
            int setResult = nativeSetCustomParam(instanceId, 114, params, 1);
            if (setResult != 0) {
                throw new SMAudioException(setResult, "nativeSetPlugHeadphone error!");
            }
        }

        /**
         * 设置录音数据的回调
         *
         * @param callbackPointer 回调的地址
         */
        public void setAudioRecordDataCallback(long callbackPointer) throws SMAudioException {
            checkInstance();
            // The pointer travels as the first long argument with 0 as the second.
            int setResult = nativeSetCustomParam2(instanceId,
                    101, callbackPointer, 0);
            if (setResult != 0) {
                throw new SMAudioException(setResult, "setAudioRecordDataCallback error!");
            }
        }

        /**
         * 设置人声伴奏回调
         *
         * @param callbackPointer 回调指针
         */
        public void setAudioVocalAccompanyDataCallback(long callbackPointer) throws SMAudioException {
            checkInstance();
            // Same two-long form as the record-data callback, with 0 as the second argument.
            int setResult = nativeSetCustomParam2(instanceId, 103, callbackPointer, 0);
            if (setResult != 0) {
                throw new SMAudioException(setResult, "setAudioVocalAccompanyDataCallback error!");
            }
        }

        @Override
        public void setStatus(IAudioServer.ServerStatus status) throws SMStatusException {
            // The listener fires before the base records the status, so the adapter is switched
            // even if super.setStatus then throws SMStatusException.
            if (serverStatusChangeListener != null) {
                serverStatusChangeListener.onStatusChanged(status);
            }
            super.setStatus(status);
        }

        /**
         * 设置歌词及midi等打分参数信息
         *
         * @param sents 歌词信息
         * @param midi  midi信息
         * @return 处理后的音符信息
         */
        public SMNoteInfo setScoreParams(List<SMLyricSentBean> sents, List<SMMidiNote> midi) throws SMAudioException {
            // A null or empty sentence list is rejected before the instance check; midi is passed
            // on as is.
            if (sents == null || sents.size() <= 0) {
                throw new SMIllegalArgumentException(-1, "sents list can't be null");
            }
            checkInstance();
            long[] score = new long[2];
            // Fills score with two native handles that travel as the two long arguments below.
            AudioServerCustomParamUtils.createScoreParams(sents, midi, score);
            int setResult = nativeSetCustomParam2(instanceId,
                    1, score[0], score[1]);
            // Destroyed before checking setResult, so the handles are released on failure too; the
            // note info is then discarded and the error thrown.
            SMNoteInfo noteInfo = AudioServerCustomParamUtils.destroyScoreParamAndGetResult(score);
            if (setResult != 0) {
                throw new SMAudioException(setResult, "setScoreParams failed!");
            }
            return noteInfo;
        }

        /**
         * 获取音频数据处理的结果
         *
         * @param finishParam 音频处理的一些数据
         */
        public SMFinishResult getFinishResult(SMFinishParam finishParam) throws SMAudioException {
            checkInstance();
            SMFinishResult result = new SMFinishResult();
            // With a null finishParam the result keeps its default sentence count and loudness.
            if (finishParam != null) {
                result.setFirstFewValidSentNum(finishParam.getFirstFewValidSentNum());
                result.setLoudness(finishParam.getLoudness());
            }
            long[] param = new long[2];
            // If building the handles fails, nothing reaches the native layer and no destroy call
            // is made.
            int createResult = AudioServerCustomParamUtils.createGetFinishResultParam(result, param);
            if (createResult != 0) {
                throw new SMAudioException(createResult, "getFinishResult error!");
            }
            int setResult = nativeSetCustomParam2(instanceId,
                    16, param[0], param[1]);
            // Runs before the status check, so the handles are released whether or not the native
            // call succeeded; result is returned only on success.
            AudioServerCustomParamUtils.destroyGetFinishResultParamAndGetResult(param, result);
            if (setResult != 0) {
                throw new SMAudioException(setResult, "getFinishResult error!");
            }
            return result;
        }

    }
}

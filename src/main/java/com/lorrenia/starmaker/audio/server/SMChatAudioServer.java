/*
 * Wraps the native engine in a voice-chat audio server and adds optional device ear-back
 * adaptation, karaoke-style scoring, short-music playback and data-callback hooks. Each public
 * method on the outer class wraps a call to the inner NChatAudioServer in a task run through
 * executeSyncTask, and checkAndGetResult returns the value or rethrows the stored error.
 * NChatAudioServer packs arguments into a double array or a native pointer pair and passes them to
 * nativeSetCustomParam or nativeSetCustomParam2 with a numeric parameter id, turning any nonzero
 * return into an SMAudioException. When a device adapter exists, init wires it to server status
 * changes, and the ear-back, volume and effect setters send the same settings to both the adapter
 * and the engine. Client score, sentence-end and note callbacks are stored on one shared
 * SMRecordNoteCallback, which destroy clears.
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
import com.lorrenia.starmaker.audio.parms.INewScoreCallback;
import com.lorrenia.starmaker.audio.parms.INoteCallback;
import com.lorrenia.starmaker.audio.parms.INoteTimePitchHitCallback;
import com.lorrenia.starmaker.audio.parms.IScoreCallback;
import com.lorrenia.starmaker.audio.parms.ISentenceEndCallback;
import com.lorrenia.starmaker.audio.parms.IServerStatusChangeListener;
import com.lorrenia.starmaker.audio.parms.SMAudioInfo;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.SMFinishParam;
import com.lorrenia.starmaker.audio.parms.SMFinishResult;
import com.lorrenia.starmaker.audio.parms.SMLyricMidiNoteScoreInfo;
import com.lorrenia.starmaker.audio.parms.SMRecordNoteCallback;
import com.lorrenia.starmaker.audio.parms.SMSourceParam;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;
import com.lorrenia.starmaker.audio.parms.task.GetBooleanParamCallable;
import com.lorrenia.starmaker.audio.parms.task.SetAudioEffectRunnable;
import com.lorrenia.starmaker.audio.parms.task.SetSourceParamCallable;
import com.lorrenia.starmaker.audio.parms.task.VoidBooleanCallable;
import com.lorrenia.starmaker.audio.parms.task.VoidIntCallable;

import java.util.List;
import java.util.concurrent.Callable;

public class SMChatAudioServer extends SMBaseStreamMediaServer {

    /**
     * Device-specific ear-back helper; stays null when the constructor gets a null context, and
     * every method that uses it checks for null first.
     */
    private IDeviceAudioAdapter mDeviceAudioAdapter;

    public SMChatAudioServer() throws SMAudioException {
        // Uses the engine's application context, so STAudioEngine must already hold one when this
        // constructor runs.
        this(STAudioEngine.getInstance().getApplicationContext());
    }

    public SMChatAudioServer(Context context) throws SMAudioException {
        // The server type is fixed to voice chat here; createAudioServer receives this type when
        // it builds the inner server.
        super(SMAudioServerParam.AudioServerType.MODE_TYPE_VOICE_CHAT);
        if (context != null) {
            // Only a non-null context creates an adapter; without one, isSupportSystemEarBack and
            // isEnableSystemEarBackFeature both return false and every ear-back call goes to the
            // engine.
            mDeviceAudioAdapter = DeviceAudioAdapterFactory.createInstance(context);
        }
    }

    /**
     * 是否启用了系统原生耳返
     *
     * @return <code>true</code>: 系统原生耳返可用
     */
    public boolean isEnableSystemEarBackFeature() {
        // With no adapter, system ear back counts as disabled, so callers take the engine-only
        // path.
        if (mDeviceAudioAdapter != null) {
            return mDeviceAudioAdapter.isEnableSystemEarBackFeature();
        }
        return false;
    }

    /**
     * 当前设备是否支持系统原生耳返
     *
     * @return <code>true</code>: 该设备支持系统原生耳返
     */
    public boolean isSupportSystemEarBack() {
        // Reports device capability rather than the current setting; with no adapter it returns
        // false.
        if (mDeviceAudioAdapter != null) {
            return mDeviceAudioAdapter.isSupportSystemEarBack();
        }
        return false;
    }

    @Override
    protected SMAudioServer createAudioServer(SMAudioServerParam.AudioServerType audioServerType)
            throws SMAudioException {
        // The base class calls this factory method; getAudioServer casts mSMAudioServer back to
        // this concrete type.
        return new NChatAudioServer(audioServerType);
    }

    @Override
    public NChatAudioServer getAudioServer() {
        // The cast holds only because createAudioServer is the factory that produces
        // mSMAudioServer.
        return (NChatAudioServer) mSMAudioServer;
    }

    @Override
    public void init(SMAudioServerParam param) throws SMAudioException {
        // Adapter setup happens before super.init, so the adapter already has its configuration
        // when the engine starts sending status changes.
        if (mDeviceAudioAdapter != null) {
            // Whether system ear back is used is derived from the adaptation type in param, so the
            // same type is also handed to the adapter below.
            boolean useSystemEarBackFeature = AudioAdapterUtil
                    .isEnableSystemEarBackFeature(param.getAudioAdaptationType());

            // The adapter gets the same sample rate, recorder and playback channel counts and
            // buffer size as the engine, so both sides handle audio in the same format.
            mDeviceAudioAdapter.init(AdaptationConfig.build()
                    .setSampleRate(param.getSamplerate())
                    .setRecordChannels(param.getRecorderChannelCount())
                    .setPlayChannels(param.getChannelCount())
                    .setBufferSize(param.getBufferSize())
                    .setEnableSystemEarBackFeature(useSystemEarBackFeature)
                    .setAudioRecordAdaptationType(param.getAudioAdaptationType()));

            // getAudioServer() is called before super.init, so the inner server must already exist
            // at this point; the listener makes the adapter start, pause, resume and stop together
            // with the engine.
            getAudioServer().setServerStatusChangeListener(serverStatus -> {
                // Statuses not listed here fall through without touching the adapter.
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
        // The engine is initialised last, after the adapter is configured and the status listener
        // is attached.
        super.init(param);
    }

    @Override
    public void setVocalVolume(int volume) throws SMAudioException {
        // When the device does its own ear back, the monitoring volume is also set on the adapter;
        // the engine's vocal volume is set in every case.
        if (mDeviceAudioAdapter != null && mDeviceAudioAdapter
                .isEnableSystemEarBackFeature()) {
            mDeviceAudioAdapter.setEarBackVolume(volume);
        }
        super.setVocalVolume(volume);
    }

    @Override
    public void setAudioEffect(AudioEffects audioEffect, AEParam aeParam)
            throws SMAudioException {
        // Same split as setVocalVolume: the adapter receives the effect only while system ear back
        // is enabled, and the engine always does.
        if (mDeviceAudioAdapter != null && mDeviceAudioAdapter
                .isEnableSystemEarBackFeature()) {
            mDeviceAudioAdapter.setEarBackEffect(audioEffect, aeParam);
        }
        super.setAudioEffect(audioEffect, aeParam);
    }

    @Override
    public void setAudioEffectAsync(AudioEffects audioEffect, AEParam aeParam,
                                    SetAudioEffectRunnable.SetAudioEffectAsyncTaskListener listener) {
        // The adapter task and the engine task are queued separately; the adapter call sends no
        // result to listener.
        if (mDeviceAudioAdapter != null && mDeviceAudioAdapter
                .isEnableSystemEarBackFeature()) {
            // With system ear back active, this task applies the adapter effect first. The listener
            // is completed once, by super.setAudioEffectAsync below, with the engine's result.
            executeAsyncTask(() -> {
                mDeviceAudioAdapter.setEarBackEffect(audioEffect, aeParam);
            });
        }
        super.setAudioEffectAsync(audioEffect, aeParam, listener);
    }

    /**
     * Tells the engine whether a headphone is plugged in.
     */
    public void setPlugHeadphone(boolean plugHeadphone) throws SMAudioException {
        // VoidBooleanCallable hands the flag to setEnable inside the task, and checkAndGetResult
        // rethrows any error that the task recorded.
        checkAndGetResult(executeSyncTask(new VoidBooleanCallable(plugHeadphone) {
            @Override
            protected void setEnable(boolean enable) throws SMAudioException {
                getAudioServer().setPlugHeadphone(enable);
            }
        }));
    }

    /**
     * Turns phone blocking on/off.
     */
    public void setPhoneBlock(boolean enable) throws SMAudioException {
        // Same pattern as setPlugHeadphone, with the engine's phone-block parameter instead.
        checkAndGetResult(executeSyncTask(new VoidBooleanCallable(enable) {
            @Override
            protected void setEnable(boolean enable) throws SMAudioException {
                getAudioServer().setPhoneBlock(enable);
            }
        }));
    }

    /**
     * common function: set ear back on/off!
     */
    public void setEarBack(boolean bEarBack) throws SMAudioException {
        // System ear back; the engine's own ear back is only set when the adapter still needs it
        IDeviceAudioAdapter adapter = mDeviceAudioAdapter;
        // The local copy is read once, so the check and the calls below use the same adapter
        // object.
        if (adapter != null && adapter.isEnableSystemEarBackFeature()) {
            // The adapter switches the device's own monitoring on or off first.
            adapter.enableEarBack(bEarBack);
            // If the adapter reports that it still needs the engine's ear back, the engine is set
            // as well; otherwise only the device handles monitoring.
            if (adapter.needSelfEarBack()) {
                checkAndGetResult(executeSyncTask(new VoidBooleanCallable(bEarBack) {
                    @Override
                    protected void setEnable(boolean enable) throws SMAudioException {
                        getAudioServer().setEarBack(enable);
                    }
                }));
            }
            // Returning here keeps the engine-only path below from running a second time when the
            // adapter is in use.
            return;
        }

        // Engine-only path, used when there is no adapter or system ear back is disabled.
        checkAndGetResult(executeSyncTask(new VoidBooleanCallable(bEarBack) {
            @Override
            protected void setEnable(boolean enable) throws SMAudioException {
                getAudioServer().setEarBack(enable);
            }
        }));
    }

    /**
     * Sends the lyric sentences and MIDI notes to the native scorer and returns the SMNoteInfo
     * built from the native result.
     */
    public SMNoteInfo setScoreParams(final List<SMLyricSentBean> sentList,
                                     final List<SMMidiNote> noteList)
            throws SMAudioException {

        // Each task catches SMAudioException and stores it in the result rather than throwing, so
        // the error reaches checkAndGetResult on the calling side.
        Callable<SMAudioResult<SMNoteInfo>> callable = () -> {
            SMAudioResult<SMNoteInfo> result = new SMAudioResult<>();
            try {
                // The inner call throws on an empty sentence list or a native failure, so the two
                // lines that record the lists into lyricMIdiNoteInfo are skipped in those cases.
                result.setResult(getAudioServer().setScoreParams(sentList, noteList));
                // lyricMIdiNoteInfo records the lists only after the native side has accepted
                // them.
                lyricMIdiNoteInfo.addSentenceList(sentList);
                lyricMIdiNoteInfo.addNoteList(noteList);
                result.setSuccess(true);
                return result;
            } catch (SMAudioException e) {
                result.setError(e);
                return result;
            }
        };

        return checkAndGetResult(executeSyncTask(callable));
    }

    /**
     * Unlike setScoreParams, this sends sentences only and does not record them in
     * lyricMIdiNoteInfo.
     */
    public void setSentenceList(final List<SMLyricSentBean> sentList)
            throws SMAudioException {

        Callable<SMAudioResult<Void>> callable = () -> {
            SMAudioResult<Void> result = new SMAudioResult<>();
            try {
                getAudioServer().setSentenceList(sentList);
                result.setSuccess(true);
                return result;
            } catch (SMAudioException e) {
                result.setError(e);
                return result;
            }
        };

        checkAndGetResult(executeSyncTask(callable));
    }

    /**
     * Passes the enable flag through to the engine's vocal-rate parameter.
     */
    public void setVocalRateEnable(boolean enable) throws SMAudioException {
        checkAndGetResult(executeSyncTask(new VoidBooleanCallable(enable) {
            @Override
            protected void setEnable(boolean enable) throws SMAudioException {
                getAudioServer().setVocalRateEnable(enable);
            }
        }));
    }

    /**
     * The native side is always registered with the shared mRecordNoteCallback, never with the
     * client's object; the client callback is stored on it and receives events through it.
     */
    public void setScoreCallback(final IScoreCallback scoreCallback)
            throws SMAudioException {

        Callable<SMAudioResult<Void>> callable = () -> {
            SMAudioResult<Void> result = new SMAudioResult<>();
            try {
                // Passing the shared callback makes the inner identity check see an equal object,
                // so the inner method registers it without replacing any stored client callback.
                getAudioServer().setScoreCallback(mRecordNoteCallback);
                // The client callback is stored only after registration succeeds; if it fails, the
                // previously stored callback stays.
                mRecordNoteCallback.mScoreCallback = scoreCallback;
                result.setSuccess(true);
                return result;
            } catch (SMAudioException e) {
                result.setError(e);
                return result;
            }
        };
        checkAndGetResult(executeSyncTask(callable));
    }

    /**
     * Same shared-callback scheme as setScoreCallback, for the new-score event.
     */
    public void setNewScoreCallback(final INewScoreCallback newScoreCallback)
            throws SMAudioException {

        Callable<SMAudioResult<Void>> callable = () -> {
            SMAudioResult<Void> result = new SMAudioResult<>();
            try {
                getAudioServer().setNewScoreCallback(mRecordNoteCallback);
                mRecordNoteCallback.mNewScoreCallback = newScoreCallback;
                result.setSuccess(true);
                return result;
            } catch (SMAudioException e) {
                result.setError(e);
                return result;
            }
        };

        checkAndGetResult(executeSyncTask(callable));
    }

    /**
     * Same shared-callback scheme, for the event at the end of each sentence.
     */
    public void setSentenceEndCallback(final ISentenceEndCallback sentenceEndCallback)
            throws SMAudioException {

        Callable<SMAudioResult<Void>> callable = () -> {
            SMAudioResult<Void> result = new SMAudioResult<>();
            try {
                getAudioServer().setSentenceEndCallback(mRecordNoteCallback);
                mRecordNoteCallback.mSentenceEndCallback = sentenceEndCallback;
                result.setSuccess(true);
                return result;
            } catch (SMAudioException e) {
                result.setError(e);
                return result;
            }
        };

        checkAndGetResult(executeSyncTask(callable));
    }

    /**
     * Registers the shared callback for note events, then again for time-pitch hit events.
     */
    public void setNoteCallback(final INoteCallback noteCallback)
            throws SMAudioException {

        Callable<SMAudioResult<Void>> callable = () -> {
            SMAudioResult<Void> result = new SMAudioResult<>();
            try {
                // Inside this call the inner setNoteCallback also runs
                // setNoteTimePitchHitCallback(null), which clears the stored hit callback; the
                // next line registers the shared object again without setting a new client hit
                // callback.
                getAudioServer().setNoteCallback(mRecordNoteCallback);
                getAudioServer().setNoteTimePitchHitCallback(mRecordNoteCallback);
                // Only the note callback is given a client object here; the time-pitch hit slot on
                // the shared callback stays empty.
                mRecordNoteCallback.mNoteCallback = noteCallback;
                result.setSuccess(true);
                return result;
            } catch (SMAudioException e) {
                result.setError(e);
                return result;
            }
        };

        checkAndGetResult(executeSyncTask(callable));
    }

    /**
     * Reads the total score from the engine on the task thread and returns it as an int.
     */
    public int getAllScore() throws SMAudioException {
        Callable<SMAudioResult<Integer>> callable = () -> {
            SMAudioResult<Integer> result = new SMAudioResult<>();
            try {
                int score = getAudioServer().getAllScore();
                result.setSuccess(true);
                result.setResult(score);
                return result;
            } catch (SMAudioException e) {
                result.setError(e);
                return result;
            }
        };

        return checkAndGetResult(executeSyncTask(callable));
    }

    /**
     * recordCallback is a raw native value passed through unchanged; this class does not check it.
     */
    public void setAudioRecordDataCallback(final long recordCallback)
            throws SMAudioException {

        Callable<SMAudioResult<Void>> callable = () -> {
            SMAudioResult<Void> result = new SMAudioResult<>();
            try {
                getAudioServer().setAudioRecordDataCallback(recordCallback);
                result.setSuccess(true);
                return result;
            } catch (SMAudioException e) {
                result.setError(e);
                return result;
            }
        };

        checkAndGetResult(executeSyncTask(callable));
    }

    /**
     * Same as setAudioRecordDataCallback, for the vocal-and-accompaniment data stream.
     */
    public void setAudioVocalAccompanyDataCallback(final long vaCallback)
            throws SMAudioException {

        Callable<SMAudioResult<Void>> callable = () -> {
            SMAudioResult<Void> result = new SMAudioResult<>();
            try {
                getAudioServer().setAudioVocalAccompanyDataCallback(vaCallback);
                result.setSuccess(true);
                return result;
            } catch (SMAudioException e) {
                result.setError(e);
                return result;
            }
        };

        checkAndGetResult(executeSyncTask(callable));
    }

    /**
     * The task returns the SMAudioInfo that the engine fills in when it accepts the short-music
     * source.
     */
    public SMAudioInfo setShortMusicParam(SMSourceParam sourceParam)
        throws SMAudioException {
        return checkAndGetResult(executeSyncTask(new SetSourceParamCallable(sourceParam) {
            @Override
            protected SMAudioInfo setSourceParam(SMSourceParam sourceParam) throws SMAudioException {
                return getAudioServer().setShortMusicParam(sourceParam);
            }
        }));
    }

    /**
     * The volume is passed unchanged; this layer applies no range check.
     */
    public void setShortMusicVolume(int volume) throws SMAudioException {
        checkAndGetResult(executeSyncTask(new VoidIntCallable(volume) {
            @Override
            protected void setIntParam(int intParam) throws SMAudioException {
                getAudioServer().setShortMusicVolume(intParam);
            }
        }));
    }

    /**
     * Passes the mute flag through to the engine's vocal-mute parameter.
     */
    public void setVocalMute(boolean bMute) throws SMAudioException {
        checkAndGetResult(executeSyncTask(new VoidBooleanCallable(bMute) {
            @Override
            protected void setEnable(boolean enable) throws SMAudioException {
                getAudioServer().setVocalMute(enable);
            }
        }));
    }
    /**
     * type is passed to the engine as a plain number; this layer does not check it against any set
     * of values.
     */
    public void setMusicStatus(int type) throws SMAudioException {
        checkAndGetResult(executeSyncTask(new VoidIntCallable(type) {
            @Override
            protected void setIntParam(int intParam) throws SMAudioException {
                getAudioServer().setMusicStatus(intParam);
            }
        }));
    }

    /**
     * The boolean comes from reading the engine's output value; see the inner musicIsPlaying for
     * how that value is interpreted.
     */
    public boolean musicIsPlaying() throws SMAudioException {
        return checkAndGetResult(executeSyncTask(new GetBooleanParamCallable() {
            @Override
            protected Boolean getBooleanParam() throws SMAudioException {
                return getAudioServer().musicIsPlaying();
            }
        }));
    }

    /**
     * finishParam may be null; the inner method then leaves the input fields of the finish result
     * at their defaults.
     */
    public SMFinishResult getFinishResult(final SMFinishParam finishParam)
            throws SMAudioException {

        Callable<SMAudioResult<SMFinishResult>> finishTask = () -> {
            SMAudioResult<SMFinishResult> result = new SMAudioResult<>();
            try {
                result.setResult(getAudioServer().getFinishResult(finishParam));
                result.setSuccess(true);
                return result;
            } catch (SMAudioException e) {
                result.setError(e);
                return result;
            }
        };
        return checkAndGetResult(executeSyncTask(finishTask));
    }

    @Override
    public void destroy() {
        // The base is torn down first, so the engine has stopped before the adapter is released.
        super.destroy();
        // The adapter is released but not set to null, so it must not be used after destroy.
        if (mDeviceAudioAdapter != null) {
            mDeviceAudioAdapter.release();
        }
        // Clearing every forwarding slot stops client callbacks from being reached even if the
        // native side still holds the shared object; the field itself is then set to null.
        if (mRecordNoteCallback != null) {
            mRecordNoteCallback.mNoteCallback = null;
            mRecordNoteCallback.mNoteTimePitchHitCallback = null;
            mRecordNoteCallback.mScoreCallback = null;
            mRecordNoteCallback.mNewScoreCallback = null;
            mRecordNoteCallback.mSentenceEndCallback = null;
            mRecordNoteCallback = null;
        }
    }

    //-------------------------------------------------------------
    // no public method
    //-------------------------------------------------------------

    @Override
    protected SMLyricMidiNoteScoreInfo createLyricMidiNoteScoreInfo() {
        // Returns the inner server's instance rather than a new one, so lyrics recorded by
        // setScoreParams go into the object the inner server holds.
        return getAudioServer().lyricMIdiNoteInfo;
    }

    @Override
    protected SMRecordNoteCallback createRecordNoteCallback() {
        // Returns the inner server's shared callback, so the outer setters and the inner
        // registration methods work on the same object.
        return getAudioServer().mRecordNoteCallback;
    }

    //-------------------------------------------------------------
    // inner audio server
    //-------------------------------------------------------------

    public static class NChatAudioServer extends SMBaseStreamMediaServer.NBaseStreamMediaServer {

        /**
         * Set by the outer init when a device adapter exists; setStatus calls it after every
         * successful status change.
         */
        private IServerStatusChangeListener serverStatusChangeListener;

        /**
         * Constructed only through createAudioServer in the outer class.
         */
        protected NChatAudioServer(SMAudioServerParam.AudioServerType audioServerType)
                throws SMAudioException {
            super(audioServerType);
        }

        public void setServerStatusChangeListener(
                IServerStatusChangeListener serverStatusChangeListener) {
            this.serverStatusChangeListener = serverStatusChangeListener;
        }

        /**
         * Tells the engine whether a headphone is plugged in.
         */
        public void setPlugHeadphone(boolean plugHeadphone) throws SMAudioException {
            // Each custom-param setter calls checkInstance before touching instanceId.
            checkInstance();
            // A single-element array carries the flag: true is sent as 1.0 and false as 0.0.
            double[] data = new double[1];
            data[0] = plugHeadphone ? 1.0f : 0.0f;

            // A nonzero return from the native call is turned into an exception carrying that
            // code.
            int ret = nativeSetCustomParam(instanceId,
                    3,
                    data, data.length);

            if (ret != 0) {
                throw new SMAudioException(ret, "nativeSetPlugHeadphone error!");
            }
        }

        /**
         * Turns phone blocking on/off.
         */
        public void setPhoneBlock(boolean enable) throws SMAudioException {
            // Same one-value encoding as setPlugHeadphone, sent under a different parameter id.
            checkInstance();
            double[] data = new double[1];
            data[0] = enable ? 1.0f : 0.0f;

            int ret = nativeSetCustomParam(instanceId,
                    114,
                    data, data.length);

            if (ret != 0) {
                throw new SMAudioException(ret, "nativeSetPlugHeadphone error!");
            }
        }

        /**
         * common function: set ear back on/off!
         */
        public void setEarBack(boolean bEarBack) throws SMAudioException {
            // Sets the engine's own ear back; the outer setEarBack decides whether this runs when
            // a device adapter is present.
            checkInstance();
            double[] data = new double[1];
            data[0] = bEarBack ? 1.0F : 0.0F;
            int ret = nativeSetCustomParam(instanceId,
                    5, data, data.length);
            if (ret != 0) {
                throw new SMAudioException(ret, "nativeSetEarBack error!");
            }
        }

        public SMNoteInfo setScoreParams(List<SMLyricSentBean> sentList,
                                            List<SMMidiNote> noteList)
                throws SMAudioException {

            // An empty or null sentence list is rejected with code -1 before the instance is
            // checked; a null noteList is passed through to the native builder as is.
            if (sentList == null || sentList.size() <= 0) {
                throw new SMIllegalArgumentException(-1, "sents list can't be null");
            }

            checkInstance();
            // createScoreParams fills both slots of this array with native values, and the pair is
            // passed to nativeSetCustomParam2.
            long[] pointerInfo = new long[2];
            AudioServerCustomParamUtils.createScoreParams(sentList, noteList, pointerInfo);
            int rest = nativeSetCustomParam2(instanceId,
                    1,
                    pointerInfo[0], pointerInfo[1]);

            // The native buffers are released and the result is read before the return code is
            // checked, so they are freed even when the call fails.
            SMNoteInfo noteInfo =
                    AudioServerCustomParamUtils.destroyScoreParamAndGetResult(pointerInfo);

            if (rest != 0) {
                throw new SMAudioException(rest, "setScoreParams failed!");
            }

            return noteInfo;
        }

        public void setSentenceList(List<SMLyricSentBean> sentenceList)
                throws SMAudioException {
            // Same rule as setScoreParams: a null or empty list fails with code -1.
            if (sentenceList == null || sentenceList.size() == 0) {
                throw new SMIllegalArgumentException(-1, "sentenceList can't be null");
            }

            checkInstance();
            long[] pointerInfo = new long[2];
            // Builds the same native structure as setScoreParams, with the note list set to null.
            AudioServerCustomParamUtils.createScoreParams(sentenceList, null, pointerInfo);
            int rest = nativeSetCustomParam2(instanceId,
                    81,
                    pointerInfo[0], pointerInfo[1]);

            // The returned note info is discarded; this call is made only to release the native
            // buffers.
            AudioServerCustomParamUtils.destroyScoreParamAndGetResult(pointerInfo);

            if (rest != 0) {
                throw new SMAudioException(rest, "setSentenceList failed!");
            }
        }

        @Override
        public void setVocalRateEnable(boolean enable) throws SMAudioException {
            checkInstance();
            double[] data = new double[1];
            // The flag is encoded as 1.0 or 0.0, as in the other boolean setters.
            data[0] = enable ? 1.0F : 0.0F;
            int ret = nativeSetCustomParam(instanceId,
                    83,
                    data, data.length);

            if (ret != 0) {
                throw new SMAudioException(ret, "setVocalRateEnable failed!");
            }
        }

        public void setScoreCallback(IScoreCallback scoreCallback) throws SMAudioException {
            checkInstance();
            // Receives the native values for the registration from createSetScoreCallbackParam.
            long[] callbackPointer = new long[2];
            // Outside callbacks are wrapped by the shared record note callback
            if (scoreCallback != mRecordNoteCallback) {
                // A client callback is stored on the shared object, and the shared object is what
                // gets registered; passing the shared object itself skips this swap.
                mRecordNoteCallback.mScoreCallback = scoreCallback;
                scoreCallback = mRecordNoteCallback;
            }
            AudioServerCustomParamUtils.createSetScoreCallbackParam(scoreCallback, callbackPointer);

            int rest = nativeSetCustomParam2(instanceId,
                    18,
                    callbackPointer[0], callbackPointer[1]);

            // Released before the error check, so the registration buffers do not leak on failure.
            AudioServerCustomParamUtils.destroySetScoreCallbackParamAndGetResult(callbackPointer);

            if (rest != 0) {
                throw new SMAudioException(rest, "setScoreCallback error!");
            }
        }

        public void setNewScoreCallback(INewScoreCallback newRecordScoreCallback)
                throws SMAudioException {
            checkInstance();
            long[] callbackPointer = new long[2];
            // Same swap as setScoreCallback: native code only ever sees the shared callback.
            if (newRecordScoreCallback != mRecordNoteCallback) {
                mRecordNoteCallback.mNewScoreCallback = newRecordScoreCallback;
                newRecordScoreCallback = mRecordNoteCallback;
            }

            AudioServerCustomParamUtils.createSetNewScoreCallbackParam(newRecordScoreCallback, callbackPointer);

            int rest = nativeSetCustomParam2(instanceId,
                    26,
                    callbackPointer[0], callbackPointer[1]);
            AudioServerCustomParamUtils.destroySetNewScoreCallbackParamAndGetResult(callbackPointer);

            if (rest != 0) {
                throw new SMAudioException(rest, "setNewScoreCallback error!");
            }
        }

        @Override
        public void setSentenceEndCallback(ISentenceEndCallback sentenceEndCallback)
                throws SMAudioException {

            checkInstance();
            long[] callbackPointer = new long[2];
            // Same swap: a client callback is stored on the shared object, and the shared object
            // is registered.
            if (sentenceEndCallback != mRecordNoteCallback) {
                mRecordNoteCallback.mSentenceEndCallback
                        = sentenceEndCallback;
                sentenceEndCallback = mRecordNoteCallback;
            }

            AudioServerCustomParamUtils.createSetSentenceEndCallbackParam(
                    sentenceEndCallback, callbackPointer);

            int rest = nativeSetCustomParam2(instanceId,
                    82,
                    callbackPointer[0], callbackPointer[1]);
            AudioServerCustomParamUtils.destroySetSentenceEndCallbackParamAndGetResult(callbackPointer);

            if (rest != 0) {
                throw new SMAudioException(rest, "setSentenceEndCallback error!");
            }
        }

        public void setNoteCallback(INoteCallback noteCallback) throws SMAudioException {
            checkInstance();

            long[] callbackPointer = new long[2];
            // Same swap as the other callback setters, for note events.
            if (noteCallback != mRecordNoteCallback) {
                mRecordNoteCallback.mNoteCallback = noteCallback;
                noteCallback = mRecordNoteCallback;
            }
            AudioServerCustomParamUtils.createSetNoteCallbackParam(noteCallback, callbackPointer);

            int rest = nativeSetCustomParam2(instanceId,
                    19,
                    callbackPointer[0], callbackPointer[1]);
            // Released before the error check, as in the other registrations.
            AudioServerCustomParamUtils.destroySetNoteCallbackParamAndGetResult(callbackPointer);

            if (rest != 0) {
                throw new SMAudioException(rest, "setNoteCallback error!");
            }
            // clear time pitch hit callback
            setNoteTimePitchHitCallback(null);
        }

        public void setNoteTimePitchHitCallback(INoteTimePitchHitCallback hitCallback)
                throws SMAudioException {
            checkInstance();

            long[] callbackPointer = new long[2];
            // Passing null also takes this branch, clearing the stored hit callback while the
            // shared object stays registered with the engine.
            if (hitCallback != mRecordNoteCallback) {
                mRecordNoteCallback.mNoteTimePitchHitCallback = hitCallback;
                hitCallback = mRecordNoteCallback;
            }
            AudioServerCustomParamUtils.createSetNoteTimePitchHitCallbackParam(hitCallback, callbackPointer);

            int rest = nativeSetCustomParam2(instanceId,
                    76,
                    callbackPointer[0], callbackPointer[1]);
            AudioServerCustomParamUtils.destroySetNoteTimePitchHitCallbackParamAndGetResult(callbackPointer);

            if (rest != 0) {
                throw new SMAudioException(rest, "setNoteCallback error!");
            }
        }

        public int getAllScore() throws SMAudioException {
            checkInstance();

            // This array is an output buffer: the native call writes the score into element 0.
            double[] score = new double[1];

            int ret = nativeSetCustomParam(instanceId,
                    6,
                    score, score.length);
            if (ret != 0) {
                throw new SMAudioException(ret, "getAllScore error!");
            }

            // The cast truncates toward zero, e.g. a native score of 87.9 is returned as 87.
            return (int) score[0];
        }

        public SMAudioInfo setShortMusicParam(SMSourceParam sourceParam)
                throws SMIllegalArgumentException {
            checkInstance();

            // The native call fills this object with information about the loaded source.
            SMAudioInfo audioMediaInfo = new SMAudioInfo();

            // The source slot id passed here must match the one setShortMusicVolume uses, so both
            // calls address the same source.
            int rest = nativeSetAudioSourceParam(instanceId,
                    4,
                    sourceParam, audioMediaInfo);

            if (rest != 0) {
                // Any nonzero native return is reported as an illegal-argument error, even though
                // the native code may have failed for another reason.
                throw new SMIllegalArgumentException(rest,
                        "Set short music's params are illegal!");
            }

            return audioMediaInfo;
        }

        public void setShortMusicVolume(int volume) throws SMAudioException {
            checkInstance();
            // Uses the same source slot id as setShortMusicParam, so the volume applies to that
            // short-music source.
            int rest = nativeSetAudioSourceVolume(instanceId,
                    4, volume);

            if (rest != 0)
                throw new SMAudioException(rest, "setShortMusicVolume error!");
        }

        public void setVocalMute(boolean bMute) throws SMAudioException {
            checkInstance();
            double[] data = new double[1];
            // Mute is encoded as 1.0 and unmute as 0.0.
            data[0] = bMute ? 1.0F : 0.0F;

            int rest = nativeSetCustomParam(instanceId,
                    112,
                    data, data.length);

            if (rest != 0)
                throw new SMAudioException(rest, "setVocalMute error!");
        }
        public void setMusicStatus(int type) throws SMAudioException {
            checkInstance();
            double[] data = new double[1];

            // The int is widened to double unchanged, e.g. type 2 is sent as 2.0.
            data[0] = type;

            int rest = nativeSetCustomParam(instanceId,
                    111,
                    data, data.length);

            if (rest != 0)
                throw new SMAudioException(rest, "setMusicStatus error!");
        }

        public boolean musicIsPlaying() throws SMAudioException {
            checkInstance();
            double[] data = new double[1];
            // Preset to 0.0 so a native call that succeeds without writing a value reads as not
            // playing.
            data[0] = 0.0F;

            int ret = nativeSetCustomParam(instanceId,
                    113,
                    data, data.length);

            if (ret != 0)
                throw new SMAudioException(ret, "musicIsPlaying error!");

            // Only an exact 1.0 counts as playing; any other value, such as 0.5 or 2.0, returns
            // false.
            return data[0] == 1.0f;
        }

        public void setAudioRecordDataCallback(long recordCallback)
                throws SMAudioException {
            checkInstance();
            // The callback value goes in the first slot and the second slot is unused, so 0L is
            // passed.
            int rest = nativeSetCustomParam2(instanceId,
                    101,
                    recordCallback, 0L);
            if (rest != 0)
                throw new SMAudioException(rest, "setAudioRecordDataCallback error!");
        }

        public void setAudioVocalAccompanyDataCallback(long vaCallback)
                throws SMAudioException {
            checkInstance();

            // Same layout as setAudioRecordDataCallback, under a different parameter id.
            int rest = nativeSetCustomParam2(instanceId,
                    103,
                    vaCallback, 0L);

            if (rest != 0)
                throw new SMAudioException(rest, "setAudioVocalAccompanyDataCallback error!");
        }

        @Override
        public void setStatus(IAudioServer.ServerStatus status) throws SMStatusException {
            // The listener is read into a local once, so clearing it from another thread between
            // the null check and the call cannot cause a null dereference. It runs after
            // super.setStatus, so if super throws SMStatusException the adapter keeps its state.
            super.setStatus(status);
            IServerStatusChangeListener listener = serverStatusChangeListener;
            if (listener != null) {
                listener.onStatusChanged(status);
            }
        }

        public SMFinishResult getFinishResult(SMFinishParam finishParam)
                throws SMAudioException {
            checkInstance();

            // The finish result carries both input and output: the fields copied from finishParam
            // are read by the native side, and the native side writes its results back into it.
            SMFinishResult finishResult = new SMFinishResult();
            if (finishParam != null) {
                finishResult.setFirstFewValidSentNum(finishParam.getFirstFewValidSentNum());
                finishResult.setLoudness(finishParam.getLoudness());
            }

            long[] pointer = new long[2];
            // If building the native parameter fails, the method throws before the native call, so
            // no buffer needs releasing.
            int rest = AudioServerCustomParamUtils.createGetFinishResultParam(finishResult, pointer);
            if (rest != 0) {
                throw new SMAudioException(rest, "getFinishResult error!");
            }

            rest = nativeSetCustomParam2(instanceId,
                    16,
                    pointer[0], pointer[1]);
            // Runs before the error check, so native memory is released on both success and
            // failure, and finishResult is filled from the native buffers at this point.
            AudioServerCustomParamUtils.destroyGetFinishResultParamAndGetResult(
                    pointer, finishResult);
            if (rest != 0) {
                throw new SMAudioException(rest, "getFinishResult error!");
            }

            return finishResult;
        }
    }
}

/*
 * Exposes a KTV recording and scoring engine through two layers: an outer wrapper and an inner
 * NKTVAudioServer. The outer wrapper runs each operation as a task, and the inner server packs
 * arguments into native custom-parameter calls keyed by integer ids. Each outer task builds an
 * SMAudioResult, catches the engine's exception into it and hands it to checkAndGetResult, which
 * returns the value or may throw SMAudioException. When a Context is supplied, a device audio
 * adapter is kept in step with the engine. init registers a status listener that the inner server
 * fires from setStatus, so the adapter's start, pause, resume and stop follow the engine, and
 * volume, effect and ear-back settings are mirrored to it while its system ear-back feature is on.
 * Score, note, sentence-end and time-pitch-hit callbacks reach native code through one shared
 * mRecordNoteCallback dispatcher whose fields hold the caller's callbacks; destroy releases the
 * adapter and clears those fields.
 */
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
import com.lorrenia.starmaker.audio.callback.IVolumeDetectCallback;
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
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.SMFinishParam;
import com.lorrenia.starmaker.audio.parms.SMFinishResult;
import com.lorrenia.starmaker.audio.parms.SMLyricMidiNoteScoreInfo;
import com.lorrenia.starmaker.audio.parms.SMRecordNoteCallback;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;
import com.lorrenia.starmaker.audio.parms.task.SetAudioEffectRunnable;
import com.lorrenia.starmaker.audio.parms.task.VoidBooleanCallable;
import com.lorrenia.starmaker.audio.parms.task.VoidIntCallable;

import java.util.List;

/**
 * KTV录制合成server
 */
public class SMKTVAudioServer extends SMBaseStreamMediaServer {

  /**
   * Null when the server was built with a null context and never reassigned afterwards. Every use
   * outside the status listener is guarded by a null check, and the listener is registered only
   * when this is non-null, so without a context the server runs with no device adaptation and both
   * ear-back queries report false.
   */
  private IDeviceAudioAdapter mDeviceAudioAdapter;

  public boolean isEnableSystemEarBackFeature() {
    return mDeviceAudioAdapter != null ? mDeviceAudioAdapter.isEnableSystemEarBackFeature() : false;
  }

  public boolean isSupportSystemEarBack() {
    return mDeviceAudioAdapter != null ? mDeviceAudioAdapter.isSupportSystemEarBack() : false;
  }

  public SMKTVAudioServer(Context context) throws SMAudioException {
    this(context, SMAudioServerParam.AudioServerType.KTV);
  }

  /**
   * The engine is built by the base constructor first. The adapter is created only for a non-null
   * context and stays unconfigured until init passes it the audio format.
   */
  public SMKTVAudioServer(Context context, SMAudioServerParam.AudioServerType audioServerType) throws SMAudioException {
    super(audioServerType);
    if (context != null) {
      mDeviceAudioAdapter = DeviceAudioAdapterFactory.createInstance(context);
    }
  }

  @Override
  protected SMAudioServer createAudioServer(SMAudioServerParam.AudioServerType audioServerType) throws SMAudioException {
    // Returning the KTV subtype here is what keeps the cast in getAudioServer valid, provided the
    // base stores this object in mSMAudioServer.
    return new NKTVAudioServer(audioServerType);
  }

  @Override
  public NKTVAudioServer getAudioServer() {
    return (NKTVAudioServer) mSMAudioServer;
  }

  @Override
  public void init(SMAudioServerParam param) throws SMAudioException {
    if (mDeviceAudioAdapter != null) {
      // The ear-back flag is derived from the adaptation type. That same type, plus sample rate,
      // record and play channel counts and buffer size, configures the adapter so it matches the
      // format super.init gives the engine.
      boolean enableSystemEarBackFeature = AudioAdapterUtil.isEnableSystemEarBackFeature(param.getAudioAdaptationType());
      mDeviceAudioAdapter.init(AdaptationConfig.build().setSampleRate(param.getSamplerate()).
        setRecordChannels(param.getRecorderChannelCount()).setPlayChannels(param.getChannelCount())
        .setBufferSize(param.getBufferSize()).setEnableSystemEarBackFeature(enableSystemEarBackFeature)
        .setAudioRecordAdaptationType(param.getAudioAdaptationType()));
      // Registered before super.init runs, so any status set later through the inner server's
      // setStatus also drives the adapter. Statuses other than the four handled ones leave the
      // adapter untouched.
      getAudioServer().setServerStatusChangeListener(new IServerStatusChangeListener() {
        @Override
        public void onStatusChanged(IAudioServer.ServerStatus newStatus) {
          switch (newStatus) {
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
            default:
              break;
          }
        }
      });
    }
    super.init(param);
  }

  @Override
  public void setVocalVolume(final int percent) throws SMAudioException {
    // The adapter gets the ear-back volume only while its system ear-back feature is on; the
    // engine's vocal volume is set either way, afterwards. Example: percent 80 with the feature on
    // reaches both, with it off only the engine.
    if (mDeviceAudioAdapter != null && mDeviceAudioAdapter.isEnableSystemEarBackFeature()) {
      mDeviceAudioAdapter.setEarBackVolume(percent);
    }
    super.setVocalVolume(percent);
  }

  @Override
  public void setAudioEffect(final AudioEffects audioEffect, final AEParam param) throws SMAudioException {
    // The adapter's ear-back path receives the effect before the engine does, so with the system
    // feature on both apply the same effect and parameters.
    if (mDeviceAudioAdapter != null && mDeviceAudioAdapter.isEnableSystemEarBackFeature()) {
      mDeviceAudioAdapter.setEarBackEffect(audioEffect, param);
    }
    super.setAudioEffect(audioEffect, param);
  }


  @Override
  public void setAudioEffectAsync(final AudioEffects effect, final AEParam param, SetAudioEffectRunnable.SetAudioEffectAsyncTaskListener listener) {
    if (mDeviceAudioAdapter != null && mDeviceAudioAdapter.isEnableSystemEarBackFeature()) {
      // The adapter effect is applied on a separate async task, queued ahead of the engine task.
      // The listener is completed once, by super.setAudioEffectAsync below, with the engine's result.
      executeAsyncTask(new Runnable() {
        @Override
        public void run() {
          mDeviceAudioAdapter.setEarBackEffect(effect, param);
        }
      });
    }
    super.setAudioEffectAsync(effect, param, listener);
  }

  public SMNoteInfo setScoreParams(final List<SMLyricSentBean> sentenceList, final List<SMMidiNote> noteList) throws SMAudioException {
    SMAudioResult<SMNoteInfo> result = executeSyncTask(() -> {
      SMAudioResult<SMNoteInfo> taskResult = new SMAudioResult<>();
      // Only SMIllegalArgumentException, such as the empty-sentence rejection, is caught into the
      // result here.
      try {
        SMNoteInfo noteInfo = getAudioServer().setScoreParams(sentenceList, noteList);
        taskResult.setResult(noteInfo);
        // The lists are added to lyricMIdiNoteInfo only after the native call returns without
        // throwing, so a rejected list leaves the stored score info unchanged.
        lyricMIdiNoteInfo.addSentenceList(sentenceList);
        lyricMIdiNoteInfo.addNoteList(noteList);
        taskResult.setSuccess(true);
      } catch (SMIllegalArgumentException e) {
        taskResult.setError(e);
      }
      return taskResult;
    });
    return checkAndGetResult(result);
  }

  public void setSentenceList(final List<SMLyricSentBean> sentenceList) throws SMAudioException {
    // Unlike setScoreParams, this neither records the list in lyricMIdiNoteInfo nor returns note
    // info; the value from checkAndGetResult is discarded.
    checkAndGetResult(executeSyncTask(() -> {
      SMAudioResult<Void> result = new SMAudioResult<>();
      try {
        getAudioServer().setSentenceList(sentenceList);
        result.setSuccess(true);
      } catch (SMAudioException e) {
        result.setError(e);
      }
      return result;
    }));
  }

  public void setVocalRateEnable(final boolean enable) throws SMAudioException {
    // The flag given to the VoidBooleanCallable constructor is handed back to setEnable when the
    // task runs; the other boolean setters below use the same pattern.
    SMAudioResult<Void> result = executeSyncTask(new VoidBooleanCallable(enable) {
      @Override
      protected void setEnable(boolean isEnable) throws SMAudioException {
        getAudioServer().setVocalRateEnable(isEnable);
      }
    });
    checkAndGetResult(result);
  }

  public void enableScoreAECFeature(final boolean enable) throws SMAudioException {
    SMAudioResult<Void> result = executeSyncTask(new VoidBooleanCallable(enable) {
      @Override
      protected void setEnable(boolean isEnable) throws SMAudioException {
        getAudioServer().enableScoreAECFeature(isEnable);
      }
    });
    checkAndGetResult(result);
  }

  public void setVolumeDetectCallBack(final IVolumeDetectCallback volumeDetectCallback) throws SMAudioException {
    SMAudioResult<Void> result = executeSyncTask(() -> {
      SMAudioResult<Void> taskResult = new SMAudioResult<>();
      try {
        getAudioServer().setVolumeDetectCallBack(volumeDetectCallback);
        taskResult.setSuccess(true);
      } catch (SMAudioException e) {
        taskResult.setError(e);
      }
      return taskResult;
    });
    checkAndGetResult(result);
  }

  public void setVolumeCallbackInterval(final int intervalSample) throws SMAudioException {
    // The interval is forwarded unchanged; the inner server converts it to a double for the native
    // call.
    SMAudioResult<Void> result = executeSyncTask(new VoidIntCallable(intervalSample) {
      @Override
      protected void setIntParam(int param) throws SMAudioException {
        getAudioServer().setVolumeCallbackInterval(param);
      }
    });
    checkAndGetResult(result);
  }

  public void setPlugHeadphone(final boolean enable) throws SMAudioException {
    SMAudioResult<Void> result = executeSyncTask(new VoidBooleanCallable(enable) {
      @Override
      protected void setEnable(boolean isEnable) throws SMAudioException {
        getAudioServer().setPlugHeadphone(isEnable);
      }
    });
    checkAndGetResult(result);
  }

  public void setPhoneBlock(final boolean status) throws SMAudioException {
    SMAudioResult<Void> result = executeSyncTask(new VoidBooleanCallable(status) {
      @Override
      protected void setEnable(boolean enable) throws SMAudioException {
        getAudioServer().setPhoneBlock(enable);
      }
    });
    checkAndGetResult(result);
  }


  public void setEarBack(final boolean enable) throws SMAudioException {
    // There are three paths. With the system ear-back feature on, the adapter is switched, and the
    // engine's own ear-back is set as well only when needSelfEarBack reports true. Without an
    // adapter, or with the feature off, only the engine's ear-back is set. Example: feature on,
    // needSelfEarBack false, setEarBack(true) touches the adapter alone.
    if (mDeviceAudioAdapter != null && mDeviceAudioAdapter.isEnableSystemEarBackFeature()) {
      mDeviceAudioAdapter.enableEarBack(enable);
      if (mDeviceAudioAdapter.needSelfEarBack()) {
        SMAudioResult<Void> result = executeSyncTask(new VoidBooleanCallable(enable) {
          @Override
          protected void setEnable(boolean isEnable) throws SMAudioException {
            // Uses the captured enable rather than isEnable; both carry the same value because the
            // callable was built with enable.
            getAudioServer().setEarBack(enable);
          }
        });
        checkAndGetResult(result);
      }
    } else {
      SMAudioResult<Void> result = executeSyncTask(new VoidBooleanCallable(enable) {
        @Override
        protected void setEnable(boolean isEnable) throws SMAudioException {
          getAudioServer().setEarBack(enable);
        }
      });
      checkAndGetResult(result);
    }
  }

  public void setScoreCallback(final IScoreCallback scoreCallback) throws SMAudioException {
    SMAudioResult<Void> result = executeSyncTask(() -> {
      SMAudioResult<Void> taskResult = new SMAudioResult<>();
      try {
        // The shared dispatcher is what native code receives. The caller's callback is stored on
        // the next line, which is skipped if registration throws.
        getAudioServer().setScoreCallback(mRecordNoteCallback);
        mRecordNoteCallback.mScoreCallback = scoreCallback;
        taskResult.setSuccess(true);
      } catch (SMAudioException e) {
        taskResult.setError(e);
      }
      return taskResult;
    });
    checkAndGetResult(result);
  }

  public void setNewScoreCallback(final INewScoreCallback scoreCallback) throws SMAudioException {
    SMAudioResult<Void> result = executeSyncTask(() -> {
      SMAudioResult<Void> taskResult = new SMAudioResult<>();
      try {
        // Same two steps as setScoreCallback: register the dispatcher, then store the caller's
        // new-score callback in it.
        getAudioServer().setNewScoreCallback(mRecordNoteCallback);
        mRecordNoteCallback.mNewScoreCallback = scoreCallback;
        taskResult.setSuccess(true);
      } catch (SMAudioException e) {
        taskResult.setError(e);
      }
      return taskResult;
    });
    checkAndGetResult(result);
  }


  public void setSentenceEndCallback(final ISentenceEndCallback sentenceEndCallback) throws SMAudioException {
    SMAudioResult<Void> result = executeSyncTask(() -> {
      SMAudioResult<Void> taskResult = new SMAudioResult<>();
      try {
        // Same two steps as setScoreCallback, for the sentence-end slot of the dispatcher.
        getAudioServer().setSentenceEndCallback(mRecordNoteCallback);
        mRecordNoteCallback.mSentenceEndCallback = sentenceEndCallback;
        taskResult.setSuccess(true);
      } catch (SMAudioException e) {
        taskResult.setError(e);
      }
      return taskResult;
    });
    checkAndGetResult(result);
  }

  public void setNoteCallback(final INoteCallback noteCallback) throws SMAudioException {
    SMAudioResult<Void> result = executeSyncTask(() -> {
      SMAudioResult<Void> taskResult = new SMAudioResult<>();
      try {
        // The inner setNoteCallback already ends by clearing mNoteTimePitchHitCallback and
        // registering the dispatcher for time-pitch hits. The next line registers the dispatcher
        // again without touching that field, so after this method the time-pitch-hit slot is null.
        getAudioServer().setNoteCallback(mRecordNoteCallback);
        getAudioServer().setNoteTimePitchHitCallback(mRecordNoteCallback);
        mRecordNoteCallback.mNoteCallback = noteCallback;
        taskResult.setSuccess(true);
      } catch (SMAudioException e) {
        taskResult.setError(e);
      }
      return taskResult;
    });
    checkAndGetResult(result);
  }


  public int getAllScore() {
    // Declares no exception. A null task result yields 0, and the inner method also returns 0 when
    // checkInstance fails, so 0 can mean either no score or no usable engine.
    SMAudioResult<Integer> result = executeSyncTask(() -> {
      SMAudioResult<Integer> taskResult = new SMAudioResult<>();
      int allScore = getAudioServer().getAllScore();
      taskResult.setSuccess(true);
      taskResult.setResult(allScore);
      return taskResult;
    });
    return result != null ? result.getResult() : 0;
  }

  public SMFinishResult getFinishResult(final SMFinishParam param) throws SMAudioException {
    SMAudioResult<SMFinishResult> result = executeSyncTask(() -> {
      SMAudioResult<SMFinishResult> taskResult = new SMAudioResult<>();
      try {
        taskResult.setResult(getAudioServer().getFinishResult(param));
        taskResult.setSuccess(true);
      } catch (SMAudioException e) {
        taskResult.setError(e);
      }
      return taskResult;
    });
    return checkAndGetResult(result);
  }


  @Override
  protected SMLyricMidiNoteScoreInfo createLyricMidiNoteScoreInfo() {
    // Both factories hand the inner server's own objects to the base class, so the base gets the
    // same instances that the inner server reads and writes in its callback setters.
    return getAudioServer().lyricMIdiNoteInfo;
  }

  @Override
  protected SMRecordNoteCallback createRecordNoteCallback() {
    return getAudioServer().mRecordNoteCallback;
  }

  public void setAudioRecordDataCallback(final long callback) throws SMAudioException {
    SMAudioResult<Void> result = executeSyncTask(() -> {
      SMAudioResult<Void> taskResult = new SMAudioResult<>();
      try {
        getAudioServer().setAudioRecordDataCallback(callback);
        taskResult.setSuccess(true);
      } catch (SMAudioException e) {
        taskResult.setError(e);
      }
      return taskResult;
    });
    checkAndGetResult(result);
  }


  public void setAudioVocalAccompanyDataCallback(final long callback) throws SMAudioException {
    SMAudioResult<Void> result = executeSyncTask(() -> {
      SMAudioResult<Void> taskResult = new SMAudioResult<>();
      try {
        getAudioServer().setAudioVocalAccompanyDataCallback(callback);
        taskResult.setSuccess(true);
      } catch (SMAudioException e) {
        taskResult.setError(e);
      }
      return taskResult;
    });
    checkAndGetResult(result);
  }

  /**
   * 设置合唱播放数据的native回调
   *
   * @param callback
   * @throws SMAudioException
   */
  public void setDuetPlayerDataCallback(final long callback) throws SMAudioException {
    SMAudioResult<Void> result = executeSyncTask(() -> {
      SMAudioResult<Void> taskResult = new SMAudioResult<>();
      try {
        getAudioServer().setDuetPlayerDataCallback(callback);
        taskResult.setSuccess(true);
      } catch (SMAudioException e) {
        taskResult.setError(e);
      }
      return taskResult;
    });
    checkAndGetResult(result);
  }

  /**
   * 开启拉流处理
   */
  public void enablePullStreamProcessor() throws SMAudioException {
    SMAudioResult<Void> result = executeSyncTask(() -> {
      SMAudioResult<Void> taskResult = new SMAudioResult<>();
      try {
        getAudioServer().enablePullStreamProcessor();
        taskResult.setSuccess(true);
      } catch (SMAudioException e) {
        taskResult.setError(e);
      }
      return taskResult;
    });
    checkAndGetResult(result);
  }

  @Override
  public void setPullStreamDataCallback(final long callback) throws SMAudioException {
    super.setPullStreamDataCallback(callback);
  }

  @Override
  public void destroy() {
    // The base is destroyed before the adapter is released. The dispatcher's callback fields are
    // then cleared so it no longer forwards events to, or holds references to, the caller's
    // callbacks, and the outer reference is dropped.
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
   * Native-facing layer. After any argument checks, each method calls checkInstance. It then
   * either fills a one-element double array for nativeSetCustomParam or has
   * AudioServerCustomParamUtils build a two-slot pointer array for nativeSetCustomParam2. The
   * pointer-array methods free that array's native data before checking the return code, so the
   * memory is released whether the call fails or not.
   */
  public static class NKTVAudioServer extends SMBaseStreamMediaServer.NBaseStreamMediaServer {

    /**
     * Set by the outer init only when an adapter exists; while null, setStatus updates the base
     * status alone.
     */
    private IServerStatusChangeListener serverStatusChangeListener;

    protected NKTVAudioServer(SMAudioServerParam.AudioServerType audioServerType) throws SMAudioException {
      super(audioServerType);
    }

    public void setServerStatusChangeListener(IServerStatusChangeListener listener) {
      this.serverStatusChangeListener = listener;
    }

    public void setSentenceList(final List<SMLyricSentBean> sentenceList) throws SMAudioException {
      // An empty list is rejected like null, and before checkInstance, so argument errors surface
      // even without a native instance.
      if (sentenceList == null || sentenceList.size() == 0) {
        throw new SMIllegalArgumentException(-1, "sentenceList can't be null");
      }
      checkInstance();
      long[] params = new long[2];
      // Passing null notes builds score parameters from the sentences alone. The array receives
      // the parameter pointer in slot 0 and the result pointer in slot 1.
      AudioServerCustomParamUtils.createScoreParams(sentenceList, null, params);
      long paramPtr = params[0];
      long resultPtr = params[1];
      int error = nativeSetCustomParam2(instanceId, 81, paramPtr, resultPtr);
      // Freed before the error check so a failed call still releases native buffers; the note info
      // it returns is not used here.
      AudioServerCustomParamUtils.destroyScoreParamAndGetResult(params);
      if (error != 0) {
        throw new SMAudioException(error, "setSentenceList failed!");
      }
    }

    @Override
    public void setVocalRateEnable(boolean enable) throws SMAudioException {
      checkInstance();
      double[] param = new double[1];
      // Booleans are sent as 1.0 or 0.0 in the single double slot. enableScoreAECFeature,
      // setPlugHeadphone, setPhoneBlock and setEarBack use the same encoding.
      param[0] = enable ? 1 : 0;
      int errorNo = nativeSetCustomParam(instanceId, 83, param, param.length);
      if (errorNo != 0) {
        throw new SMAudioException(errorNo, "setVocalRateEnable failed!");
      }
    }

    public void enableScoreAECFeature(boolean enable) throws SMAudioException {
      checkInstance();
      double[] param = new double[1];
      param[0] = enable ? 1 : 0;
      int errorNo = nativeSetCustomParam(instanceId, 31, param, param.length);
      if (errorNo != 0) {
        throw new SMAudioException(errorNo, "enableScoreAECFeature failed!");
      }
    }

    public void setVolumeDetectCallBack(IVolumeDetectCallback volumeDetectCallback) throws SMAudioException {
      checkInstance();
      long[] params = new long[2];
      AudioServerCustomParamUtils.createSetVolumeDetectCallbackParam(volumeDetectCallback, params);
      long paramPtr = params[0];
      long resultPtr = params[1];
      int resultCode = nativeSetCustomParam2(instanceId, 73, paramPtr, resultPtr);
      AudioServerCustomParamUtils.destroySetVolumeDetectCallbackParamAndGetResult(params);
      if (resultCode != 0) {
        throw new SMAudioException(resultCode, "setVolumeDetectCallBack error!");
      }
    }

    public void setVolumeCallbackInterval(int intervalSample) throws SMAudioException {
      checkInstance();
      double[] param = new double[1];
      // The int widens to a double exactly, e.g. 1024 becomes 1024.0.
      param[0] = intervalSample;
      int errorNo = nativeSetCustomParam(instanceId, 84, param, param.length);
      if (errorNo != 0) {
        throw new SMAudioException(errorNo, "setVolumeCallbackInterval error!");
      }
    }

    public SMNoteInfo setScoreParams(List<SMLyricSentBean> sentBeans, List<SMMidiNote> noteBeans) throws SMAudioException {
      // Only the sentence list is required; noteBeans may be null or empty and is passed to
      // createScoreParams as given.
      if ((sentBeans == null) || sentBeans.size() <= 0) {
        throw new SMIllegalArgumentException(-1, "sents list can't be null");
      }
      checkInstance();
      long[] params = new long[2];
      AudioServerCustomParamUtils.createScoreParams(sentBeans, noteBeans, params);
      long paramPtr = params[0];
      long resultPtr = params[1];
      int error = nativeSetCustomParam2(instanceId, 1, paramPtr, resultPtr);
      // Frees the native parameters and yields the note info from the result slot. Because it runs
      // before the error check, a failed call still reads the info, but the throw discards it.
      SMNoteInfo noteInfo = AudioServerCustomParamUtils.destroyScoreParamAndGetResult(params);
      if (error != 0) {
        throw new SMAudioException(error, "setScoreParams failed!");
      }
      return noteInfo;
    }


    public void setPlugHeadphone(boolean enable) throws SMAudioException {
      checkInstance();
      double[] param = new double[1];
      param[0] = enable ? 1 : 0;
      int errorNo = nativeSetCustomParam(instanceId, 3, param, param.length);
      if (errorNo != 0) {
        throw new SMAudioException(errorNo, "nativeSetPlugHeadphone error!");
      }
    }

    public void setPhoneBlock(boolean status) throws SMAudioException {
      checkInstance();
      double[] param = new double[1];
      param[0] = status ? 1 : 0;
      int error_no = nativeSetCustomParam(instanceId, 114, param, param.length);
      if (error_no != 0) {
        throw new SMAudioException(error_no, "setPhoneBlock error!");
      }
    }

    public void setEarBack(boolean enable) throws SMAudioException {
      checkInstance();
      double[] param = new double[1];
      param[0] = enable ? 1 : 0;
      int errorNo = nativeSetCustomParam(instanceId, 5, param, param.length);
      if (errorNo != 0) {
        throw new SMAudioException(errorNo, "nativeSetEarBack error!");
      }
    }

    public void setScoreCallback(IScoreCallback scoreCallback) throws SMAudioException {
      checkInstance();
      long[] params = new long[2];
      long paramPtr = 0;
      // A callback supplied by the caller is stored in the dispatcher, and the dispatcher is
      // registered in its place; passing the dispatcher itself registers it unchanged. Example:
      // setScoreCallback(userCb) sets mRecordNoteCallback.mScoreCallback to userCb and sends
      // mRecordNoteCallback to native code. The store happens before the native call, so the field
      // is already replaced if the call fails.
      if (scoreCallback != mRecordNoteCallback) {
        mRecordNoteCallback.mScoreCallback = scoreCallback;
        scoreCallback = mRecordNoteCallback;
      }
      AudioServerCustomParamUtils.createSetScoreCallbackParam(scoreCallback, params);
      paramPtr = params[0];
      long resultPtr = params[1];
      int resultCode = nativeSetCustomParam2(instanceId, 18, paramPtr, resultPtr);
      AudioServerCustomParamUtils.destroySetScoreCallbackParamAndGetResult(params);
      if (resultCode != 0) {
        throw new SMAudioException(resultCode, "setScoreCallback error!");
      }
    }

    public void setNewScoreCallback(INewScoreCallback scoreCallback) throws SMAudioException {
      checkInstance();
      long[] params = new long[2];
      long paramPtr = 0;
      // Same substitution as setScoreCallback, for the new-score slot.
      if (scoreCallback != mRecordNoteCallback) {
        mRecordNoteCallback.mNewScoreCallback = scoreCallback;
        scoreCallback = mRecordNoteCallback;
      }
      AudioServerCustomParamUtils.createSetNewScoreCallbackParam(scoreCallback, params);
      paramPtr = params[0];
      long resultPtr = params[1];
      int resultCode = nativeSetCustomParam2(instanceId, 26, paramPtr, resultPtr);
      AudioServerCustomParamUtils.destroySetNewScoreCallbackParamAndGetResult(params);
      if (resultCode != 0) {
        throw new SMAudioException(resultCode, "setNewScoreCallback error!");
      }
    }

    @Override
    public void setSentenceEndCallback(ISentenceEndCallback sentenceEndCallback) throws SMAudioException {
      checkInstance();
      long[] params = new long[2];
      long paramPtr = 0;
      // Same substitution as setScoreCallback, for the sentence-end slot.
      if (sentenceEndCallback != mRecordNoteCallback) {
        mRecordNoteCallback.mSentenceEndCallback = sentenceEndCallback;
        sentenceEndCallback = mRecordNoteCallback;
      }
      AudioServerCustomParamUtils.createSetSentenceEndCallbackParam(sentenceEndCallback, params);
      paramPtr = params[0];
      long resultPtr = params[1];
      int resultCode = nativeSetCustomParam2(instanceId, 82, paramPtr, resultPtr);
      AudioServerCustomParamUtils.destroySetSentenceEndCallbackParamAndGetResult(params);
      if (resultCode != 0) {
        throw new SMAudioException(resultCode, "setSentenceEndCallback error!");
      }
    }

    public void setAudioRecordDataCallback(final long callback) throws SMAudioException {
      checkInstance();
      // The callback value goes straight into the parameter slot with 0 as the result pointer, so
      // nothing is allocated or freed around this call. The duet-player and vocal-accompany
      // setters follow the same pattern.
      int resultCode = nativeSetCustomParam2(instanceId, 101, callback, 0);
      if (resultCode != 0) {
        throw new SMAudioException(resultCode, "setAudioRecordDataCallback error!");
      }
    }

    public void setAudioVocalAccompanyDataCallback(final long callback) throws SMAudioException {
      checkInstance();
      int resultCode = nativeSetCustomParam2(instanceId, 103, callback, 0);
      if (resultCode != 0) {
        throw new SMAudioException(resultCode, "setAudioVocalAccompanyDataCallback error!");
      }
    }

    public void setDuetPlayerDataCallback(final long callback) throws SMAudioException {
      checkInstance();
      int resultCode = nativeSetCustomParam2(instanceId, 102, callback, 0);
      if (resultCode != 0) {
        throw new SMAudioException(resultCode, "setDuetPlayerDataCallback error!");
      }
    }

    public void enablePullStreamProcessor() throws SMAudioException {
      checkInstance();
      double[] param = new double[1];
      // Always sends 1; this method has no path that sends 0.
      param[0] = 1;
      int errorNo = nativeSetCustomParam(instanceId, 59, param, param.length);
      if (errorNo != 0) {
        throw new SMAudioException(errorNo, "nativeSetPlugHeadphone error!");
      }
    }


    public void setNoteCallback(INoteCallback noteCallback) throws SMAudioException {
      checkInstance();
      long[] params = new long[2];
      long paramPtr = 0;
      // Same substitution as setScoreCallback, for the note slot.
      if (noteCallback != mRecordNoteCallback) {
        mRecordNoteCallback.mNoteCallback = noteCallback;
        noteCallback = mRecordNoteCallback;
      }
      AudioServerCustomParamUtils.createSetNoteCallbackParam(noteCallback, params);
      paramPtr = params[0];
      long resultPtr = params[1];
      int resultCode = nativeSetCustomParam2(instanceId, 19, paramPtr, resultPtr);
      AudioServerCustomParamUtils.destroySetNoteCallbackParamAndGetResult(params);
      if (resultCode != 0) {
        throw new SMAudioException(resultCode, "setNoteCallback error!");
      }
      // Passing null makes the next method clear mNoteTimePitchHitCallback and register the
      // dispatcher for time-pitch hits. Setting a note callback therefore resets any
      // time-pitch-hit callback stored earlier.
      setNoteTimePitchHitCallback(null);
    }

    public void setNoteTimePitchHitCallback(INoteTimePitchHitCallback noteTimePitchHitCallback) throws SMAudioException {
      checkInstance();
      long[] params = new long[2];
      long paramPtr = 0;
      // Null counts as different from the dispatcher, so it clears the stored field while the
      // dispatcher is still registered with native code.
      if (noteTimePitchHitCallback != mRecordNoteCallback) {
        mRecordNoteCallback.mNoteTimePitchHitCallback = noteTimePitchHitCallback;
        noteTimePitchHitCallback = mRecordNoteCallback;
      }
      AudioServerCustomParamUtils.createSetNoteTimePitchHitCallbackParam(noteTimePitchHitCallback, params);
      paramPtr = params[0];
      long resultPtr = params[1];
      int resultCode = nativeSetCustomParam2(instanceId, 76, paramPtr, resultPtr);
      AudioServerCustomParamUtils.destroySetNoteTimePitchHitCallbackParamAndGetResult(params);
      if (resultCode != 0) {
        throw new SMAudioException(resultCode, "setNoteCallback error!");
      }
    }

    public int getAllScore() {
      try {
        checkInstance();
      } catch (SMAudioException e) {
        e.printStackTrace();
        return 0;
      }
      double[] param = new double[1];
      // The score is read from param[0] after the call, and the return code is ignored. The array
      // starts at 0.0, so a call that leaves it untouched yields 0. The cast truncates, e.g. 87.9
      // becomes 87.
      nativeSetCustomParam(instanceId, 6, param, param.length);
      return (int) param[0];
    }

    public SMFinishResult getFinishResult(SMFinishParam param) throws SMAudioException {
      checkInstance();
      SMFinishResult finishResult = new SMFinishResult();
      // A null param leaves SMFinishResult's defaults. Otherwise the first-few-valid-sentence
      // count and loudness are copied in before createGetFinishResultParam packs the object.
      if (param != null) {
        finishResult.setFirstFewValidSentNum(param.getFirstFewValidSentNum());
        finishResult.setLoudness(param.getLoudness());
      }
      long[] params = new long[2];
      int error = AudioServerCustomParamUtils.createGetFinishResultParam(finishResult, params);
      // If building the parameters fails, the method throws before any native call and the destroy
      // step below is not reached.
      if (error != 0) {
        throw new SMAudioException(error, "getFinishResult error!");
      }
      long paramPtr = params[0];
      long resultPtr = params[1];
      int resultCode = nativeSetCustomParam2(instanceId, 16, paramPtr, resultPtr);
      // Receives finishResult, the same object returned below. It runs before the error check, so
      // the native parameters are freed even when the call fails.
      AudioServerCustomParamUtils.destroyGetFinishResultParamAndGetResult(params, finishResult);
      if (resultCode != 0) {
        throw new SMAudioException(resultCode, "getFinishResult error!");
      }
      return finishResult;
    }

    @Override
    public void setStatus(IAudioServer.ServerStatus status) throws SMStatusException {
      // The listener runs only after super.setStatus returns normally. If that throws
      // SMStatusException, the adapter is not notified, so it never follows a status the base
      // rejected.
      super.setStatus(status);
      if (serverStatusChangeListener != null) {
        serverStatusChangeListener.onStatusChanged(status);
      }
    }
  }
}

/*
 * Runs one karaoke recording session by wiring an SMKTVAudioServer, which plays the accompaniment,
 * guide and vocal sources and records, to a PushStreamServer, which carries recorded and played
 * audio to the stream and can score singing itself. Callers configure the controller through its
 * setters, call init (which creates the KTV server and reads those settings), then startRecord,
 * then stopRecord, which fills the caller's result object and tears everything down. Most other
 * methods forward to whichever server is present and do nothing while it is null. Scoring takes
 * one of two paths: with the new flow and AMS scoring enabled, the push stream server scores and
 * reports back through this class's AudioScoreCallback methods to stored listeners; otherwise the
 * callbacks are handed straight to the KTV server.
 */
package com.jalbetec.controller;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.collection.ArrayMap;

import com.jalbetec.audio.SMRecordParams;
import com.jalbetec.audio.engine.IAudioEngine;
import com.jalbetec.log.AMSLog;
import com.jalbetec.pushstream.KTVAudioPlayerServer;
import com.jalbetec.pushstream.PushStreamServer;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.SystemUtils;
import com.jalbetec.utils.VolumeLogLimiter;
import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.SMNoteInfo;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.callback.IVolumeDetectCallback;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.IErrorCallback;
import com.lorrenia.starmaker.audio.parms.INoteCallback;
import com.lorrenia.starmaker.audio.parms.IPlayEndCallback;
import com.lorrenia.starmaker.audio.parms.IScoreCallback;
import com.lorrenia.starmaker.audio.parms.ISentenceEndCallback;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.SMFinishParam;
import com.lorrenia.starmaker.audio.parms.SMFinishResult;
import com.lorrenia.starmaker.audio.parms.SMLyricMidiNoteScoreInfo;
import com.lorrenia.starmaker.audio.parms.SMSourceParam;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;
import com.lorrenia.starmaker.audio.plugin.LoudnessPlugin;
import com.lorrenia.starmaker.audio.server.IAudioServer;
import com.lorrenia.starmaker.audio.server.SMKTVAudioServer;

import java.util.List;
import java.util.Map;

/**
 * Implements AudioScoreCallback so init can register this controller with the push stream server
 * and relay its score and pitch events to the listeners stored by setScoreCallback and
 * setNoteCallback.
 */
public class SMKTVController implements IAudioEngine.AudioScoreCallback {

    private static final String TAG = "SMKTVController";
    /**
     * Read only inside init, so it must be set before init to take effect; when true, init applies
     * the stored vocal loudness as mix control on both servers.
     */
    private boolean vocalLoudnessGainEnable = false;


    /**
     * Receives a named event with a parameter map once after a successful init and once during a
     * successful stopRecord.
     */
    public interface LogEvent {
        void onLogEvent(String name, Map<String, Object> map);
    }

    /**
     * Used only when init builds the duet player (role 1), so it must be set before init.
     */
    private long playerId = 0;
    private int role;
    private IAudioEngine.AudioDataCallback dataCallback;//数据回调
    private SMKTVAudioServer ktvAudioServer;
    private KTVAudioPlayerServer ktvDuetPlayerServer;
    private IErrorCallback errorCallback;//错误回调
    private LogEvent logEvent;
    /**
     * Starts as a default instance, so stopRecord's tracker log can read its fields even if init
     * never ran; init replaces it with the caller's params.
     */
    private SMRecordParams params = new SMRecordParams();
    /**
     * The caller's result object given to startRecord; stopRecord copies the final measurements
     * into it and then drops the reference.
     */
    public SMFinishResult finishResult;

    /**
     * Copied from init's oldFlow; it picks the record and play wiring in init and, when true,
     * turns off AMS scoring in useAMSAudioScore.
     */
    private boolean legacyFlow = false;
    private boolean enableAMSAudioScore = false;
    private PushStreamServer pushStreamServer;

    /**
     * The push stream server is created here so init can configure it, while the KTV server is
     * only created inside init.
     */
    public SMKTVController(Context context) {
        pushStreamServer = new PushStreamServer(context);
    }

    public SMKTVController setLogEvent(LogEvent logEvent) {
        AMSLog.i(TAG, "setLogEvent objIsEmpty:" + (logEvent == null));
        this.logEvent = logEvent;
        return this;
    }

    public SMKTVController setAudioDataCallback(IAudioEngine.AudioDataCallback callback) {
        AMSLog.i(TAG, "setAudioDataCallback objIsEmpty:" + (callback == null));
        dataCallback = callback;
        return this;
    }

    public SMKTVController setRole(int role) {
        AMSLog.i(TAG, "setRole:" + role);
        this.role = role;
        return this;
    }

    public SMKTVController setPlayerId(long id) {
        AMSLog.i(TAG, "setPlayerId:" + id);
        this.playerId = id;
        return this;
    }

    /**
     * Does nothing before init, because the KTV server does not exist yet; vocal rate is switched
     * on before the sentence list is handed over.
     */
    public void setSentenceList(List<SMLyricSentBean> sentenceBeanList) {
        if (ktvAudioServer != null) {
            try {
                ktvAudioServer.setVocalRateEnable(true);
                ktvAudioServer.setSentenceList(sentenceBeanList);
            } catch (SMAudioException e) {
                // Failures are only logged; the caller gets no error and the error callback is not
                // called.
                AMSLog.e(TAG, "setSentenceList_exception:" + e.getMessage());
            }
        }
    }

    public void setSentenceEndCallback(ISentenceEndCallback callback) {
        if (ktvAudioServer != null) {
            try {
                ktvAudioServer.setSentenceEndCallback(callback);
            } catch (SMAudioException e) {
                AMSLog.e(TAG, "setSentenceEndCallback_exception:" + e.getMessage());
            }
        }
    }

    /**
     * Sets the callback interval to 600 before registering the callback; a failure logs only the
     * callback's hash, not the exception.
     */
    public void setVolumeDetectCallBack(IVolumeDetectCallback callback) {
        if(ktvAudioServer != null) {
            try {
                ktvAudioServer.setVolumeCallbackInterval(600);
                ktvAudioServer.setVolumeDetectCallBack(callback);
            } catch (SMAudioException e) {
                AMSLog.i(TAG, "setVolumeDetectCallBack:" + AMS.HashCode(callback));
            }
        }
    }

    /**
     * Returns 0 on success, or the error code, which also goes through onError to the error
     * callback stored at that moment; errors other than SMAudioException and UnsatisfiedLinkError
     * propagate to the caller.
     */
    public int init(Context context, SMRecordParams params, boolean oldFlow) {
        // Headphone type and loudness validity are sampled once at the start and used only in the
        // log events and tracker line.
        int earphoneStatus = SystemUtils.getHeadphonesType();
        boolean vocalLoudnessValid = LoudnessPlugin.getInstance().isVocalLoudnessValid();
        int code = 0;
        legacyFlow = oldFlow;
        this.params = params;
        SMAudioServerParam audioParam = SMAudioServerParam.build()
                .setSamplerate(params.sampleRate)
                .setChannelCount(params.channelCount)
                .setBufferSize(params.buffersize)
                .setHardwareLatency((int) params.hardwareLatency)
                .setAudioAdaptationType(params.audioAdaptationType)
                .setRecorderChannelCount(params.recordChannelCount)
                .setInputStreamType(params.recorderStreamType);
            // The new flow asks for 1 record and 2 play buffer queue buffers; the legacy flow
            // keeps the builder's defaults.
            if (!oldFlow) {
                audioParam.setRecordBufferQueueNumBuffers(1);
                audioParam.setPlayBufferQueueNumBuffers(2);
            }
            // adaptation type 4 takes separate recorder and player adaptation types
            if (audioParam.getAudioAdaptationType() == 4) {
                audioParam.setRecorderAdaptationType(params.recorderAdaptationType);
                audioParam.setPlayerAdaptationType(params.playerAdaptationType);
            }
        try {
            // The push stream server receives dataCallback as it is at this moment;
            // setAudioDataCallback only updates the field, so it must be called before init.
            pushStreamServer.setAudioDataCallback(dataCallback);
            pushStreamServer.setPushStreamType(2, null);
            pushStreamServer.init(audioParam);
            // Routes push stream scoring events to onAudioScore and onAudioPitchUpdate below.
            pushStreamServer.setAudioScoreCallback(this);
            SMAudioServerParam.AudioServerType type = SMAudioServerParam.AudioServerType.KTV;
            // role 1 is the duet role
            if (this.role == 1) {
                type = SMAudioServerParam.AudioServerType.KTV_DUET;
                ktvDuetPlayerServer = new KTVAudioPlayerServer();
            }
            // An existing KTV server is reused, so a repeated init keeps the server type chosen
            // the first time even if the role has changed.
            if (ktvAudioServer == null)
                ktvAudioServer = new SMKTVAudioServer(context, type);
            ktvAudioServer.init(audioParam);
            // The same constant -14.57 is passed to both servers here and again to SMFinishParam
            // in stopRecord.
            if (vocalLoudnessGainEnable) {
                double result = LoudnessPlugin.getInstance().getVocalLoudness();
                ktvAudioServer.setMixControl(result, -14.57);
                pushStreamServer.setMixControl(result, -14.57);
            }

            // Only set in the role 1 branch above; the duet player's callback is fed into the KTV
            // server so its data reaches the duet path.
            if (ktvDuetPlayerServer != null) {
                ktvDuetPlayerServer.init(playerId, params.channelCount, params.sampleRate,
                        params.buffersize, params.getEndTime());
                ktvAudioServer.setDuetPlayerDataCallback(ktvDuetPlayerServer.getPlayerCallbackInstance());
            }
            // Accompaniment plays a window of fileBpath: for example a start of 30000 and end of
            // 90000 give a start of 30000 and a duration of 60000, with both values truncated by
            // the long casts.
            SMSourceParam accompParam = SMSourceParam.build()
                    .setPath(params.fileBpath)
                    .setNeedDecrypt(false)
                    .setStartTime((long) params.getStartTime())
                    .setDuration((long) (params.getEndTime() - params.getStartTime()));
            //设置伴奏源文件
            ktvAudioServer.setAacParam(accompParam);
            // TextUtils.isEmpty treats both null and "" as empty, so the guide track is configured
            // only when a real path is given, using the same window as the accompaniment.
            if (!TextUtils.isEmpty(params.fileCpath)) {
                SMSourceParam guideParam = SMSourceParam.build()
                        .setPath(params.fileCpath)
                        .setStartTime((long) params.getStartTime())
                        .setDuration((long) (params.getEndTime() - params.getStartTime()));
                ktvAudioServer.setGuideParam(guideParam);
            }
            // The vocal source gets only a path, with no start time or duration.
            SMSourceParam vocalParam = SMSourceParam.build()
                    .setPath(params.fileApath);
            ktvAudioServer.setVocalParam(vocalParam);
            // The legacy flow uses a single record callback from the push stream server; the new
            // flow exchanges record, pull and play instance ids between the two servers and
            // enables record and play on the push stream side.
            if (oldFlow) {
                ktvAudioServer.setAudioRecordDataCallback(pushStreamServer.enableAudioRecordKtv(true));
            } else {
                pushStreamServer.enableAudioRecord(true);
                ktvAudioServer.setAudioVocalAccompanyDataCallback(pushStreamServer.getRecordInstanceId());
                pushStreamServer.enableAudioPlay(true);
                ktvAudioServer.enablePullStreamProcessor();
                ktvAudioServer.setPullStreamDataCallback(pushStreamServer.getPullInstanceId());
                ktvAudioServer.setPlayerDataCallback(pushStreamServer.getPlayInstanceId());
                pushStreamServer.enableRecordPlay(true, true);
            }
            // The song score AEC flag is read here only, so setSongScoreAECEnabled must come
            // before init.
            ktvAudioServer.enableScoreAECFeature(enableSongScoreAEC);
            ArrayMap<String, Object> map = new ArrayMap<>();
            map.put("vocal_set_mix_enable", vocalLoudnessGainEnable);
            map.put("vocal_loudness", LoudnessPlugin.getInstance().getVocalLoudness());
            map.put("audioAdaptationType", params.audioAdaptationType);
            map.put("sampleRate", params.sampleRate);
            map.put("channelCount", params.channelCount);
            map.put("streamType", params.recorderStreamType);
            map.put("buffersize", params.buffersize);
            map.put("hardwareLatency", params.hardwareLatency);
            map.put("earphone_status", earphoneStatus);
            // Because any exception above jumps to the catch blocks, this start event is sent only
            // when every setup step succeeded.
            if (logEvent != null) logEvent.onLogEvent("dev_app_partyaudiorecordingstart_click", map);
        } catch (SMAudioException ex) {
            code = ex.getErrCode();
            onError(code);
        } catch (UnsatisfiedLinkError ex) {
            // UnsatisfiedLinkError, thrown when a native method has no loaded implementation, is
            // reported as code 100001.
            code = 100001;
            onError(code);
        }
        // Logged on both success and failure, with the resulting code.
        AMSLog.tracker(TAG, "party", "init_SMKTVController", "code:" + code + " role:" + role + " audioParams:" + params.toJsonObject() + " vocalLoudnessGainEnable:" + vocalLoudnessGainEnable
                + " vocalLoudnessValid:" + vocalLoudnessValid + " vocal_loudness:" + LoudnessPlugin.getInstance().getVocalLoudness() + " enableSongScoreAEC:" + enableSongScoreAEC
                + " earphoneStatus:" + earphoneStatus);
        return code;
    }

    public void setAudioEncodeParams(int streamType, int sampleRate, int channels) {
        // The call is ignored if any of the three values is zero.
        if (pushStreamServer != null && streamType != 0 && sampleRate != 0 && channels != 0) {
            pushStreamServer.setAudioEncodeParams(streamType, sampleRate, channels);
        }
    }

    public void configSingSentenceList(final SMLyricMidiNoteScoreInfo.SingRoleLyricBean singBean,
                                       final List<SMLyricSentBean> sentenceBeanList, final int startIdx, final int midi_capacity,
                                       final String pitchFloat) {
        // Does nothing before init or after stopRecord, when the KTV server is null.
        AMSLog.i(TAG, "configSingSentenceList ktvAudioServer:" + AMS.HashCode(ktvAudioServer));
        if (ktvAudioServer != null) {
            ktvAudioServer.configSingSentenceList(singBean, sentenceBeanList, startIdx, midi_capacity, pitchFloat);
        }
    }

    public SMLyricMidiNoteScoreInfo.LyricMidiNoteScoreParam getMidiNoteScoreArrayObject() {
        // Returns null when no KTV server exists.
        if (ktvAudioServer != null) {
            return ktvAudioServer.getMidiNoteScoreArrayObject();
        }
        return null;
    }

    public int startRecord(SMFinishResult result) {
        // The result object is stored before starting, so stopRecord can fill it even if the start
        // call failed.
        finishResult = result;
        int code = 0;
        try {
            // With no KTV server (init not run, or after stopRecord) nothing starts and the method
            // still returns 0.
            if (ktvAudioServer != null)
                ktvAudioServer.setStatus(IAudioServer.ServerStatus.START);
        } catch (SMAudioException e) {
            e.printStackTrace();
            code = e.getErrCode();
            onError(e.getErrCode());
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception other than SMAudioException is reported as code 100999.
            code = 100999;
            onError(code);
        }
        SystemUtils.logBluetoothName();
        AMSLog.tracker(TAG, "party", "startRecord_SMKTVController", "code:" + code + " serverIsEmpty:" + (ktvAudioServer == null) + " resultIsEmpty:" + (result == null));
        return code;
    }

    /**
     * Every controller-level error passes through here: it is tracked, then forwarded to the
     * stored error callback if one is set.
     */
    private void onError(int ec) {
        AMSLog.tracker(TAG, "party", "onError_SMKTVController", "error:" + ec);
        logError(ec);
        if (errorCallback != null) errorCallback.onError(ec);
    }

    public SMKTVController setPlayEndCallback(IPlayEndCallback callback) {
        // Before init the callback is dropped, since nothing stores it for later.
        if (ktvAudioServer != null) {
            try {
                ktvAudioServer.setPlayEndCallback(callback);
            } catch (SMAudioException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    public SMKTVController setErrorCallback(IErrorCallback callback) {
        // The field is kept even before init, so errors raised by the controller reach the
        // callback; the KTV server receives it only if the server already exists when this is
        // called, as init does not pass the field on.
        errorCallback = callback;
        if (ktvAudioServer != null) {
            try {
                ktvAudioServer.setErrorCallback(callback);
            } catch (SMAudioException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    public void setVocalLoudnessGainEnable(boolean vocalLoudnessGainEnable) {
        this.vocalLoudnessGainEnable = vocalLoudnessGainEnable;
    }


    public double getPosition() {
        // Returns 0 before init and after stopRecord.
        if (ktvAudioServer == null) return 0;
        return ktvAudioServer.getDisplayTimeMs();
    }

    public void stopRecord() {
        int earphoneStatus = SystemUtils.getHeadphonesType();
        try {
            if (ktvAudioServer != null) {
                // The server is stopped first, then asked for its finish result, then destroyed;
                // the result has to be read before destroy because it comes from the server.
                ktvAudioServer.setStatus(IAudioServer.ServerStatus.STOP);
                SMFinishParam parm = new SMFinishParam(0, -14.57);
                SMFinishResult finish_result = ktvAudioServer.getFinishResult(parm);
                LoudnessPlugin.getInstance().saveFinishResult(finish_result);//保存结果
                // Ten measurements are copied field by field into the caller's object; the caller
                // gets nothing if startRecord was given null.
                if (finishResult != null) {
                    finishResult.setLoudness(finish_result.getLoudness());
                    finishResult.setVocalLoudness(finish_result.getVocalLoudness());
                    finishResult.setFirstFewValidSentNum(finish_result.getFirstFewValidSentNum());
                    finishResult.setNotSingRate(finish_result.getNotSingRate());
                    finishResult.setLatencyMs(finish_result.getLatencyMs());
                    finishResult.setAudioVoiceGain(finish_result.getAudioVoiceGain());
                    finishResult.setVoiceEndTimeMs(finish_result.getVoiceEndTimeMs());
                    finishResult.setVoiceStartTimeMs(finish_result.getVoiceStartTimeMs());
                    finishResult.setRecordPlayDiffTimeMs(finish_result.getRecordPlayDiffTimeMs());
                    finishResult.setSingedValidSentenceNum(finish_result.getSingedValidSentenceNum());
                }
                ktvAudioServer.destroy();
                // Clearing the reference turns later forwarding calls into no-ops.
                ktvAudioServer = null;
                ArrayMap<String, Object> map = new ArrayMap<>();
                // The map reads from the local finish_result, which stays usable after the server
                // is destroyed.
                map.put("vocal_loudness", finish_result.getVocalLoudness());
                map.put("valid_sentence_num", finish_result.getSingedValidSentenceNum());
                map.put("start_time", finish_result.getVoiceStartTimeMs());
                map.put("end_time", finish_result.getVoiceEndTimeMs());
                map.put("audioAdaptationType", params.audioAdaptationType);
                map.put("sampleRate", params.sampleRate);
                map.put("channelCount", params.channelCount);
                map.put("streamType", params.recorderStreamType);
                map.put("buffersize", params.buffersize);
                map.put("hardwareLatency", params.hardwareLatency);
                map.put("earphone_status", earphoneStatus);
                if (logEvent != null) logEvent.onLogEvent("dev_app_partyaudiorecordingfinish_click", map);
            }
            if (pushStreamServer != null) {
                // Once stopped and cleared, every push stream forwarder becomes a no-op and AMS
                // scoring can no longer start.
                pushStreamServer.stop();
                pushStreamServer = null;
            }
            if (ktvDuetPlayerServer != null) {
                ktvDuetPlayerServer.stop();
                ktvDuetPlayerServer.destroy();
                ktvDuetPlayerServer = null;
            }
            // Callbacks are dropped so the controller no longer holds caller objects after the
            // session.
            dataCallback = null;
            errorCallback = null;
        } catch (SMAudioException e) {
            e.printStackTrace();
            onError(e.getErrCode());
            // On an SMAudioException the remaining servers are released by the fallback path below
            // instead of the normal sequence.
            releaseAfterStopFailure();
        }
        // Logged whether or not stopping succeeded; finishResult is cleared after this line.
        AMSLog.tracker(TAG, "party", "stopRecord_SMKTVController", "result:" + finishResult
                + " audioAdaptationType:" + params.audioAdaptationType
                + " sampleRate:" + params.sampleRate
                + " channelCount:" + params.channelCount
                + " streamType:" + params.recorderStreamType
                + " buffersize:" + params.buffersize
                + " hardwareLatency:" + params.hardwareLatency
                + " earphoneStatus:" + earphoneStatus);
        finishResult = null;
    }

    /**
     * Each release runs in its own try block, so one failing step does not prevent the others, and
     * every field is set to null whatever happens.
     */
    private void releaseAfterStopFailure() {
        try {
            if (ktvAudioServer != null) ktvAudioServer.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ktvAudioServer = null;
        try {
            if (pushStreamServer != null) pushStreamServer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pushStreamServer = null;
        try {
            if (ktvDuetPlayerServer != null) {
                ktvDuetPlayerServer.stop();
                ktvDuetPlayerServer.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ktvDuetPlayerServer = null;
        dataCallback = null;
        errorCallback = null;
    }

    public boolean isSystemEarBackEnableSuccess() {
        // Returns false when no KTV server exists.
        if (ktvAudioServer != null) {
            return ktvAudioServer.isEnableSystemEarBackFeature();
        }
        return false;
    }

    public void setLatency(int latency) {
        // Ignored before init; failures are only printed.
        if (ktvAudioServer != null) {
            try {
                ktvAudioServer.setLatency(latency);
            } catch (SMAudioException e) {
                e.printStackTrace();
            }
        }
    }

    // type 1: accompaniment, 2: vocal, 3: guide
    public void setVolume(int type, int volume) {
        // Logging is rate-limited per type, while the volume itself is always applied.
        if (shouldLogVolume(type, volume)) {
            AMSLog.i(TAG, "setVolume_type:" + type + " volume:" + volume);
        }
        try {
            if (type == 1) {
                if (ktvAudioServer != null) ktvAudioServer.setAacVolume(volume);
            } else if (type == 2) {
                // Vocal volume is set on both servers, so the recording and the pushed stream stay
                // consistent; only types 1 to 3 have an effect.
                if (ktvAudioServer != null) ktvAudioServer.setVocalVolume(volume);
                if (pushStreamServer != null) pushStreamServer.setVocalVolume(volume);
            } else if (type == 3) {
                if (ktvAudioServer != null) ktvAudioServer.setGuideVolume(volume);
            } else {
                AMSLog.i(TAG, "setVolume the type:" + type + " is unknown.");
            }
        } catch (SMAudioException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds one log limiter per volume type, created on first use, so changes on one type do not
     * hide logs for another.
     */
    private final SparseArray<VolumeLogLimiter> fcVolumeLogMap = new SparseArray<>();

    private boolean shouldLogVolume(int type, int volume) {
        VolumeLogLimiter logLimiter = fcVolumeLogMap.get(type);
        if (logLimiter == null) {
            logLimiter = new VolumeLogLimiter();
            fcVolumeLogMap.put(type, logLimiter);
        }
        // The limiter decides from the new volume and the value 1000L whether this change is
        // logged.
        return logLimiter.shouldLog(volume, 1000L);
    }

    public SMNoteInfo startMidiScore(List<SMLyricSentBean> sentences,
                                     List<SMMidiNote> notes) {
        // The scoring path is chosen at call time from legacyFlow and enableAMSAudioScore, so init
        // and setAMSAudioScore must come first.
        boolean amsScore = useAMSAudioScore();
        AMSLog.tracker(TAG, "party", "startMidiScore_SMKTVController", "legacyFlow:" + legacyFlow + " enableAMSAudioScore:" + enableAMSAudioScore
                + " amsScore:" + amsScore + " sentenceListEmpty:" + (sentences == null) + " noteListEmpty:" + (notes == null));
        try {
            if (amsScore) {
                enableAudioScore(true);
                enableAudioPitchUpdate(true);
                // In AMS mode, score and pitch updates are switched on before scoring starts; if
                // the push stream server is gone the method returns null without trying the KTV
                // server.
                if (pushStreamServer != null) return pushStreamServer.startMidiScore(sentences, notes);
            } else if (ktvAudioServer != null) {
                return ktvAudioServer.setScoreParams(sentences, notes);
            }
        } catch (SMAudioException e) {
            e.printStackTrace();
            AMSLog.i(TAG, "startMidiScore_ex:" + e.getMessage() + " legacyFlow:" + legacyFlow);
        }
        // Null is returned when the chosen server is missing or throws.
        return null;
    }

    public void setAudioEffect(AudioEffects type, AEParam param) {
        try {
            // If the KTV server throws, the push stream server is not updated for this call.
            if (ktvAudioServer != null) ktvAudioServer.setAudioEffect(type, param);
            if (pushStreamServer != null) pushStreamServer.setAudioEffect(type, param);
        } catch (SMAudioException e) {
            e.printStackTrace();
            AMSLog.i(TAG, "setAudioEffect_ex:" + e.getMessage());
        }
    }

    public void setIsPlugHeadphone(final boolean isPlugHeadphone) {
        try {
            // Ignored before init; failures are only logged.
            if (ktvAudioServer != null) ktvAudioServer.setPlugHeadphone(isPlugHeadphone);
        } catch (SMAudioException e) {
            AMSLog.i(TAG, "setIsPlugHeadphone_ex: " + e.getMessage());
        }
    }

    public void setEarBack(final boolean isEnable) {
        try {
            // Ignored before init or after stopRecord.
            if (ktvAudioServer != null)
                ktvAudioServer.setEarBack(isEnable);
        } catch (SMAudioException e) {
            e.printStackTrace();
            AMSLog.i(TAG, "setEarsBack_ex: " + e.getMessage());
        }
    }

    /**
     * True only when init ran with oldFlow false and setAMSAudioScore(true) was called; before
     * init legacyFlow is still false, so only the enable flag counts.
     */
    private boolean useAMSAudioScore() {
        return !legacyFlow && enableAMSAudioScore;
    }

    /**
     * Set only in AMS mode and read by onAudioScore.
     */
    private IScoreCallback audioScoreListener;

    public void setScoreCallback(final IScoreCallback callback) {
        // The path is fixed at call time; changing setAMSAudioScore afterwards does not move an
        // already registered callback.
        boolean amsScore = useAMSAudioScore();
        AMSLog.tracker(TAG, "party", "setScoreCallback_SMKTVController", "amsScore:" + amsScore + " callbackIstEmpty:" + (callback == null));
        try {
            if (amsScore) {
                this.audioScoreListener = callback;
            } else if (ktvAudioServer != null) ktvAudioServer.setScoreCallback(callback);
        } catch (SMAudioException e) {
            e.printStackTrace();
            AMSLog.i(TAG, "setScoreCallback_ex: " + e.getMessage() + " legacyFlow:" + legacyFlow);
        }
    }

    /**
     * Set only in AMS mode and read by onAudioPitchUpdate.
     */
    private INoteCallback audioScoreNoteListener;

    public void setNoteCallback(final INoteCallback callback) {
        boolean amsScore = useAMSAudioScore();
        AMSLog.tracker(TAG, "party", "setNoteCallback_SMKTVController", "amsScore:" + amsScore + " callbackIstEmpty:" + (callback == null));
        try {
            if (amsScore) {
                this.audioScoreNoteListener = callback;
            } else if (ktvAudioServer != null) ktvAudioServer.setNoteCallback(callback);
        } catch (SMAudioException e) {
            e.printStackTrace();
            AMSLog.i(TAG, "setNoteCallback_ex: " + e.getMessage() + " legacyFlow:" + legacyFlow);
        }
    }

    private boolean enableNativeAccompanyPos;

    /**
     * Only changes which time source getNativeDisplayPosition reads.
     */
    public void enableNativeAccompanyPos(boolean enable) {
        AMSLog.i(TAG, "enableNativeAccompanyPos enable:" + enable);
        this.enableNativeAccompanyPos = enable;
    }

    /**
     * When enabled, the time is read from the inner audio server; otherwise it matches
     * getDisplayPosition; any exception yields 0.
     */
    public long getNativeDisplayPosition() {
        try {
            if (ktvAudioServer != null) {
                if (this.enableNativeAccompanyPos) {
                    return ktvAudioServer.getAudioServer().getDisplayTimeMs();
                } else {
                    return ktvAudioServer.getDisplayTimeMs();
                }
            }
        } catch (Exception e) {
            AMSLog.e(TAG, "getNativeDisplayPosition:" + e.getMessage());
        }
        return 0;
    }

    /**
     * Reads the same source as getPosition but returns a long and returns 0 on any exception.
     */
    public long getDisplayPosition() {
        try {
            if (ktvAudioServer != null) {
                return ktvAudioServer.getDisplayTimeMs();
            }
        } catch (Exception e) {
            AMSLog.e(TAG, "getDisplayPosition:" + e.getMessage());
        }
        return 0;
    }

    public void attachZorroStream() {
        // Both stream attach calls do nothing once stopRecord has cleared the push stream server.
        if (pushStreamServer != null) pushStreamServer.attachZorroStream();
    }

    public void detachZorroStream() {
        if (pushStreamServer != null) pushStreamServer.detachZorroStream();
    }

    public void setAudioEncodeBitrate(int bitrate_kbs) {
        // The bitrate is logged even when there is no server to apply it to.
        AMSLog.tracker(TAG, "party", "setAudioEncodeBitrate_SMKTVController", "bitrateKbps:" + bitrate_kbs + " objIsEmpty:" + (pushStreamServer == null));
        if (pushStreamServer != null) pushStreamServer.setAudioEncodeBitrate(bitrate_kbs);
    }

    /**
     * Forwards a different callback to the push stream server, with which init registered this
     * controller.
     */
    public void setAudioScoreCallback(IAudioEngine.AudioScoreCallback callback) {
        if (pushStreamServer != null) {
            pushStreamServer.setAudioScoreCallback(callback);
        }
    }

    /**
     * Also called by startMidiScore in AMS mode; does nothing after stopRecord.
     */
    public void enableAudioScore(boolean enable) {
        AMSLog.tracker(TAG, "party", "enableAudioScore_SMKTVController", "enable:" + enable + " audioIsEmpty:" + (ktvAudioServer == null) + " streamIsEmpty:" + (pushStreamServer == null));
        if (pushStreamServer != null) {
            pushStreamServer.enableAudioScore(enable);
        }
    }

    public void enableAudioPitchUpdate(boolean enable) {
        AMSLog.tracker(TAG, "party", "enableAudioPitchUpdate_SMKTVController", "enable:" + enable + " audioIsEmpty:" + (ktvAudioServer == null) + " streamIsEmpty:" + (pushStreamServer == null));
        if (pushStreamServer != null) {
            pushStreamServer.enableAudioPitchUpdate(enable);
        }
    }

    /**
     * Only stores the flag; startMidiScore, setScoreCallback and setNoteCallback read it when they
     * run.
     */
    public void setAMSAudioScore(boolean enable) {
        AMSLog.tracker(TAG, "party", "setAMSAudioScore_SMKTVController", "enable:" + enable + " audioIsEmpty:" + (ktvAudioServer == null) + " streamIsEmpty:" + (pushStreamServer == null));
        enableAMSAudioScore = enable;
    }

    /**
     * <p>
     * 歌曲评分时是否启用语音引擎的AEC功能
     * </p>
     */
    private boolean enableSongScoreAEC;

    /**
     * Only stored here; init reads it when it sets up the KTV server.
     */
    public void setSongScoreAECEnabled(final boolean enabled) {
        AMSLog.tracker(TAG, "party", "setSongScoreAECEnabled_SMKTVController",
                "enable:" + enabled + " audioIsEmpty:" + (ktvAudioServer == null) + " streamIsEmpty:" + (pushStreamServer == null));
        enableSongScoreAEC = enabled;
    }

    /**
     * Each of these scoring forwarders does nothing when the push stream server is null.
     */
    public void enableScoreOrigSing(boolean enable) {
        if (pushStreamServer != null)
            pushStreamServer.enableScoreOrigSing(enable);

    }

    public void updateMediaPlayerProgress(long posMs, int status) {
        if (pushStreamServer != null)
            pushStreamServer.updateMediaPlayerProgress(posMs, status);
    }

    public void seekAudioScore(long seekPos, int seekFlag) {
        if (pushStreamServer != null) {
            pushStreamServer.seekAudioScore(seekPos, seekFlag);
        }
    }

    public void resetMidiConfig() {
        if (pushStreamServer != null)
            pushStreamServer.resetMidiConfig();
    }

    /**
     * Called by the push stream server in AMS mode; events are dropped unless setScoreCallback
     * stored a listener while AMS mode was active.
     */
    @Override
    public void onAudioScore(int score, int mleHits, int mleTotal) {
        if (audioScoreListener != null) {
            audioScoreListener.onScoreChanged(score, mleHits, mleTotal);
        }
    }

    /**
     * Only the index and singing flag are passed on; pitchVal is not forwarded.
     */
    @Override
    public void onAudioPitchUpdate(int bidx, boolean singing, double pitchVal) {
        if (audioScoreNoteListener != null)
            audioScoreNoteListener.onNoteChanged(bidx, singing);
    }

    private void logError(int ec) {
    }
}

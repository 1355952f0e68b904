/*
 * Runs a live audio session by passing public calls to two servers. An SMLiveAudioServer plays the
 * accompaniment, guide and effects and mixes the vocal, and a PushStreamServer takes the recorded,
 * played and pulled audio. Most methods post their work to the shared AMSAudioHandler, and getters
 * block on submitGetResult with a timeout, so most reads and writes of the server fields and
 * listeners happen inside those tasks. startLive builds one SMAudioServerParam, initializes both
 * servers with it and links them through the push server's instance ids; stopLive destroys both,
 * clears the listeners and uninitializes the handler. In between, startAccompany, stopAccompany
 * and onPlayEnd move accompanyStatus, and ending a started accompaniment saves the vocal loudness
 * once and may report it to the loudness listener.
 */
package com.jalbetec.controller;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.jalbetec.audio.AmsSystemAudioInfo;
import com.jalbetec.audio.SMRecordParams;
import com.jalbetec.audio.engine.IAudioEngine;
import com.jalbetec.log.AMSLog;
import com.jalbetec.pushstream.PushStreamServer;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.SystemUtils;
import com.jalbetec.utils.VolumeLogLimiter;
import com.lorrenia.detector.AudioDetectorConfig;
import com.lorrenia.detector.STCommonDetectorManager;
import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.SMNoteInfo;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.IErrorCallback;
import com.lorrenia.starmaker.audio.parms.IPlayEndCallback;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.SMFinishParam;
import com.lorrenia.starmaker.audio.parms.SMFinishResult;
import com.lorrenia.starmaker.audio.parms.SMSourceParam;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;
import com.lorrenia.starmaker.audio.plugin.LiveLoudnessPlugin;
import com.lorrenia.starmaker.audio.plugin.LoudnessPlugin;
import com.lorrenia.starmaker.audio.server.IAudioServer;
import com.lorrenia.starmaker.audio.server.SMLiveAudioServer;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 AMSLive controller
 */

public class SMLiveController implements IPlayEndCallback, IErrorCallback {
    private static final String TAG = "SMLiveController";
    /**
     * When true, getNativeDisplayPosition reads the display time from the inner audio server
     * instead of calling getDisplayPosition.
     */
    private boolean enableNativeAccompanyPos;
    private SMLiveAudioServer liveAudioServer;
    private PushStreamServer pushStreamServer;
    private IAudioEngine.LiveAccompanyCallback mLiveAccompanyCallback;
    private SMRecordParams mRecordParams;
    private IAudioEngine.AudioEngineListener audioEngineListener;
    /**
     * Exclusive bounds for the vocal loudness that startLive accepts when enableVolumeLoudnessGain
     * is off and enableMsVolumeLoudnessGain is on: -20 qualifies, while -50 or -8 do not.
     */
    private final double VALID_MIN_LOUDNESS_VALUE = -50;
    private final double VALID_MAX_LOUDNESS_VALUE = -10;
    private PlayAccompanyLoudnessListener accompanyLoudnessListener;
    /**
     * Holds one VolumeLogLimiter per setVolume type, created on first use by shouldLogVolume.
     */
    private final SparseArray<VolumeLogLimiter> fcVolumeLogMap = new SparseArray<>();
    /**
     * Read by startLive when its task runs, so it must be set before startLive to take effect; it
     * also decides whether the detector is attached there.
     */
    public boolean safeReviewEnable = false;
    private STCommonDetectorManager detectorManager;
    /**
     * Null or false until setAccompanyPlayingFaceValid sees true while accompanyStatus is 1;
     * saveLiveVocalLoudness resets it to null after a save that does not throw.
     */
    private Boolean accompanyPlayingFaceValid;
    /**
     * Starts at 6; startAccompany sets 1, and stopAccompany or onPlayEnd set 4. Only the value 1
     * lets setAccompanyPlayingFaceValid store true and makes ending the accompaniment save
     * loudness.
     */
    private int accompanyStatus = 6;
    private boolean enableMsVolumeLoudnessGain = false;
    /**
     * When on, startLive prefers the live vocal loudness over the ktv one, but only if the live
     * value is valid.
     */
    private boolean enableMsVolumeLoudnessUseLive = false;
    private boolean enableAudioBufferQos;
    /**
     * Used by startLive in place of any volume passed as -1.
     */
    private static final int DEFAULT_VOLMUE = 50;

    /**
     * Called by saveLiveVocalLoudness only for a finish result that LiveLoudnessPlugin judges
     * valid.
     */
    public interface PlayAccompanyLoudnessListener {
        void onVocalLoudnessInfo(int totalDurationMs, double loudness, double ktvLoudness, double faceLoudness, boolean faceLoudnessValid, boolean sing50PercentFaceValid, int validSentenceNum);
    }

    public SMLiveController(Context context) {
        this(context, false);
    }

    /**
     * The handler is initialized first because every other method posts or submits work to it. If
     * building either server throws SMAudioException, that field, and the push server when the
     * live server fails, stay null, and methods guarded by null checks then do nothing.
     */
    public SMLiveController(Context context, boolean debug) {
        AMSAudioHandler.INSTANCE.init(debug);
        mRecordParams = new SMRecordParams();
        try {
            liveAudioServer = new SMLiveAudioServer();
            pushStreamServer = new PushStreamServer(context);
        } catch (SMAudioException e) {
            AMSLog.e(TAG, "SMLiveController_exception:" + e.getMessage());
        }
    }

    private void post(Runnable runnable) {
        AMSAudioHandler.INSTANCE.post(runnable);
    }

    /**
     * Blocks the caller for up to 1000 ms while the handler runs the callable; callers turn a null
     * result into false, 0 or null note info.
     */
    private <T> T submitGetResult(Callable<T> callable) {
        return submitGetResult(callable, 1000);
    }

    private <T> T submitGetResult(Callable<T> callable, long timeoutMillis) {
        return AMSAudioHandler.INSTANCE.submitGetResult(callable, timeoutMillis);
    }

    /**
     * Set directly on the caller's thread, not through the handler; the next
     * getNativeDisplayPosition call uses it.
     */
    public void enableNativeAccompanyPos(boolean enable) {
        AMSLog.i(TAG, "enableNativeAccompanyPos enable:" + enable);
        this.enableNativeAccompanyPos = enable;
    }

    /**
     * Read only inside startLive, so it must be set before startLive runs to link the QoS
     * callback.
     */
    public void enableAudioBufferQos(boolean enable) {
        AMSLog.i(TAG, "enableAudioBufferQos:" + enable);
        this.enableAudioBufferQos = enable;
    }

    /**
     * Treats the unset null state the same as false.
     */
    private boolean isAccompanyPlayingFaceValid() {
        return accompanyPlayingFaceValid != null && accompanyPlayingFaceValid;
    }

    /**
     * Only a change to true is stored, and only while accompanyStatus is 1; false, or any call
     * outside a started accompaniment, is ignored. Runs on the caller's thread without posting.
     */
    public void setAccompanyPlayingFaceValid(boolean accompanyPlayingFaceValid) {
        if (accompanyStatus == 1 && ((this.accompanyPlayingFaceValid == null || !this.accompanyPlayingFaceValid) && accompanyPlayingFaceValid)) {
            this.accompanyPlayingFaceValid = true;
            AMSLog.i(TAG, "setAccompanyPlayingFaceValid true");
        }
    }

    /**
     * The listener is assigned inside a posted task, so the change is ordered with the other
     * handler work that reads it.
     */
    public void setPlayAccompanyLoudnessListener(PlayAccompanyLoudnessListener playAccompanyLoudnessListener) {
        post(() -> {
            this.accompanyLoudnessListener = playAccompanyLoudnessListener;
        });
    }

    public void setAudioEngineListener(IAudioEngine.AudioEngineListener engineListener) {
        post(() -> {
            this.audioEngineListener = engineListener;
        });
    }

    /**
     * Blocks for up to 1000 ms; a missing server or a null result from the handler gives false.
     */
    public boolean isEnableSystemEarBackFeature() {
        return Boolean.TRUE.equals(submitGetResult(() -> {
            if (liveAudioServer != null) {
                return liveAudioServer.isEnableSystemEarBackFeature();
            }
            return false;
        }));
    }

    /**
     * Changes the latency on the live server only; startLive passes its own latency through the
     * server params instead.
     */
    public void setHardwareLatency(int hardwareLatency) {
        post(() -> {
            try {
                AMSLog.i(TAG, "setHardwareLatency latency:" + hardwareLatency + " objIsEmpty:" + (liveAudioServer == null));
                if (liveAudioServer != null) {
                    liveAudioServer.setLatency(hardwareLatency);
                }
            } catch (SMAudioException e) {
                AMSLog.e(TAG, "setHardwareLatency_exception:" + e.getMessage());
            }
        });
    }

    /**
     * All work runs in one posted task: choose the vocal loudness, build the params, set up the
     * push server and detector, set up the live server, apply mix and volumes, wire the callbacks,
     * and only then set START.
     */
    public void startLive(double latency, int voiceVolume, int musicVolume, int guideVolume, boolean isSupportVideoCall, AmsSystemAudioInfo systemAudioInfo, boolean enableVolumeLoudnessGain) {
        post(() -> {
            boolean ktvVocalLoudnessValid = LoudnessPlugin.getInstance().isVocalLoudnessValid();
            boolean liveVocalLoudnessValid = LiveLoudnessPlugin.getInstance().isLiveVocalLoudnessValid();
            double ktvVocalLoudness = LoudnessPlugin.getInstance().getVocalLoudness();
            double liveVocalLoudness = LiveLoudnessPlugin.getInstance().getLiveVocalLoudness();
            double vocalLoudness = ktvVocalLoudness;
            // The test reduces to this: use the live loudness only when
            // enableMsVolumeLoudnessUseLive is on and the live value is valid, otherwise keep the
            // ktv value. With useLive on and live valid, live wins; with useLive on and live
            // invalid, ktv is used.
            if ((ktvVocalLoudnessValid && !enableMsVolumeLoudnessUseLive) || !liveVocalLoudnessValid || !enableMsVolumeLoudnessUseLive) {
                vocalLoudness = ktvVocalLoudness;
            } else {
                vocalLoudness = liveVocalLoudness;
            }
            AMSLog.tracker(TAG, "publish", "startLive_LiveController", "latency:" + latency + " voice:" + voiceVolume + " music:" + musicVolume + " guide:" + guideVolume + " isSupportVideoCall:" + isSupportVideoCall + " systemAudioInfo:" + systemAudioInfo + " enableAudioBufferQos:" + enableAudioBufferQos + " volumeLoudnessGainEnable:" + enableVolumeLoudnessGain + " ktvVocalLoudnessValid:" + ktvVocalLoudnessValid + " ktvVocalLoudness:" + ktvVocalLoudness + " liveVocalLoudnessValid:" + liveVocalLoudnessValid + " enableMsVolumeLoudnessGain:" + enableMsVolumeLoudnessGain + " enableMsVolumeLoudnessUseLive:" + enableMsVolumeLoudnessUseLive + " liveVocalLoudness:" + liveVocalLoudness + " vocalLoudness:" + vocalLoudness + " engineListener:" + AMS.HashCode(audioEngineListener) + " objIsEmpty:" + (liveAudioServer == null));
            int samplerate = systemAudioInfo.getSamplerate();
            int bufferSize = systemAudioInfo.getBufferSize();
            // Output is stereo with 2 play buffers and 1 record buffer; recorder channels and
            // input stream type come from systemAudioInfo, and latency is cut to an int, so 23.9
            // becomes 23.
            SMAudioServerParam audioServerParam = SMAudioServerParam.build().setAudioAdaptationType(systemAudioInfo.getAdaptationType()).setRecordBufferQueueNumBuffers(1).setPlayBufferQueueNumBuffers(2).setPlayCallbackAutoFixEnable(false).setSamplerate(samplerate).setChannelCount(2).setOutputStreamType(isSupportVideoCall ? 1 : 4).setRecorderChannelCount(systemAudioInfo.getRecordChannelCount()).setInputStreamType(systemAudioInfo.getStreamType()).setBufferSize(bufferSize).setHardwareLatency((int) latency);
            if (audioServerParam.getAudioAdaptationType() == 4) {
                // separate recorder and player adaptation types
                audioServerParam.setRecorderAdaptationType(systemAudioInfo.getRecorderAdaptationType());

                audioServerParam.setPlayerAdaptationType(systemAudioInfo.getPlayerAdaptationType());
            }


            try {
                // Without servers (constructor failure or after stopLive) nothing is started.
                if (liveAudioServer == null || pushStreamServer == null) {
                    return;
                }
                // The push server is initialized before the live server, with the same params; the
                // detector config below reuses this sample rate and buffer size with 2 channels,
                // matching setChannelCount(2).
                pushStreamServer.init(audioServerParam);
                pushStreamServer.enableAudioRecord(true);
                pushStreamServer.enableAudioPlay(true);
                pushStreamServer.enableSafeReview(safeReviewEnable);
                // The detector is attached only when safe review is on, a manager came through
                // setDetectorManager, and the manager reports that it needs audio parameters; its
                // native handle is then passed to the push server.
                if (safeReviewEnable && detectorManager != null) {
                    boolean needParam = detectorManager.isNeedAudioParam();
                    if (needParam) {
                        AudioDetectorConfig audioParam = new AudioDetectorConfig(samplerate, 2, bufferSize);
                        detectorManager.configAudioParam(audioParam);
                        long handler = detectorManager.getAudioDataDetectorInstance();
                        pushStreamServer.setAudioDataDetectorInstance(handler);
                    }
                }
                liveAudioServer.init(audioServerParam);
                // Recording stays off after init; setRecordPlayStatus turns it on later.
                liveAudioServer.enableRecorder(false);
                // With the caller's flag on, any loudness drives the mix; otherwise only
                // enableMsVolumeLoudnessGain with a value strictly inside (-50, -10) does. -14.57
                // goes in as the music loudness, the same value saveLiveVocalLoudness uses as
                // background loudness.
                if (enableVolumeLoudnessGain) {
                    setMixControl(vocalLoudness, -14.57);
                } else {
                    if (enableMsVolumeLoudnessGain && vocalLoudness < VALID_MAX_LOUDNESS_VALUE && vocalLoudness > VALID_MIN_LOUDNESS_VALUE) {
                        setMixControl(vocalLoudness, -14.57);
                    }
                }
                // -1 means default, so a voice volume of -1 sets 50 on both servers; every other
                // value, 0 included, passes through unchanged.
                liveAudioServer.setAacVolume(musicVolume == -1 ? DEFAULT_VOLMUE : musicVolume);
                liveAudioServer.setVocalVolume(voiceVolume == -1 ? DEFAULT_VOLMUE : voiceVolume);
                pushStreamServer.setVocalVolume(voiceVolume == -1 ? DEFAULT_VOLMUE : voiceVolume);
                liveAudioServer.setGuideVolume(guideVolume == -1 ? DEFAULT_VOLMUE : guideVolume);
                // This controller receives the live server's play-end and error callbacks.
                liveAudioServer.setPlayEndCallback(this);
                liveAudioServer.setErrorCallback(this);
                // The live server is linked to the push server's record, QoS, pull and play
                // instances by id; the QoS link is made only when enableAudioBufferQos was on
                // before this task ran.
                liveAudioServer.setAudioVocalAccompanyDataCallback(pushStreamServer.getRecordInstanceId());
                if (enableAudioBufferQos) {
                    liveAudioServer.setAudioStreamMediaQosCallback(pushStreamServer.getQosInstanceId());
                }
                liveAudioServer.setPullStreamDataCallback(pushStreamServer.getPullInstanceId());
                liveAudioServer.setPlayerDataCallback(pushStreamServer.getPlayInstanceId());
                liveAudioServer.setStatus(IAudioServer.ServerStatus.START);
            } catch (SMAudioException e) {
                // A failure partway through leaves the earlier init steps in place; it is only
                // tracked, with its message and error code.
                if (AMSLog.isDebug()) {
                    e.printStackTrace();
                }
                AMSLog.tracker(TAG, 5, "publish", "startLive_SMAudioException_LiveController", new HashMap<String, Object>() {{
                    put("msg=", e.getMessage());
                    put("error=", e.getErrCode());
                }});
            }
        });

    }

    public void setDetectorManager(STCommonDetectorManager detectorManager) {
        post(() -> {
            this.detectorManager = detectorManager;
        });
    }

    /**
     * Both flags are read by startLive, so they take effect at the next startLive.
     */
    public void enableMsVolumeLoudness(boolean enable, boolean useLiveLoudness) {
        post(() -> {
            AMSLog.tracker(TAG, "publish", "enableMsVolumeLoudness_SMLiveController", "enable:" + enable + " useLive:" + useLiveLoudness);
            enableMsVolumeLoudnessGain = enable;
            enableMsVolumeLoudnessUseLive = useLiveLoudness;
        });
    }

    /**
     * The permission check is only timed and logged; its result does not stop enableRecorder. The
     * push server is still updated when the live server throws, because that exception is caught
     * first.
     */
    public void setRecordPlayStatus(boolean needRecord, boolean needPlay) {
        post(() -> {
            if (liveAudioServer != null) {
                try {
                    if (needRecord) {
                        long start = System.currentTimeMillis();
                        boolean checkAudioPermission = SystemUtils.checkAudioPermission();
                        long duration = System.currentTimeMillis() - start;
                        AMSLog.tracker(TAG, "publish", "checkAudioPermission_SMLiveController", "check:" + checkAudioPermission + " duration:" + duration);
                    }
                    liveAudioServer.enableRecorder(needRecord);
                } catch (SMAudioException e) {
                    e.printStackTrace();
                }
            }

            if (pushStreamServer != null) {
                pushStreamServer.enableRecordPlay(needRecord, needPlay);

            }
        });
    }


    /**
     * Waits up to 4000 ms for the handler, and the server's own wait uses the given timeout inside
     * that. Gives true with no server, false on SMAudioException, and false when the handler
     * returns no result.
     */
    public boolean waitForResetIO(long timeout) {
        return Boolean.TRUE.equals(submitGetResult(() -> {
            boolean isSuccess = true;
            if (liveAudioServer != null) {
                try {
                    liveAudioServer.waitForResetIO(timeout);
                } catch (SMAudioException e) {
                    AMSLog.e(TAG, "waitForResetIO_error:" + e.getMessage());
                    isSuccess = false;
                }

            }
            return isSuccess;
        }, 1000 * 4));
    }

    /**
     * Not posted, so it runs on the caller's thread; startLive calls it from inside its handler
     * task. The live server is set first, and if it throws, the push server is skipped.
     */
    public void setMixControl(double vocalLoudness, double musicLoudness) {
        try {
            AMSLog.i(TAG, "setMixControl vocalLoudness:" + vocalLoudness + " accLoudness:" + musicLoudness);
            if (liveAudioServer != null) {
                liveAudioServer.setMixControl(vocalLoudness, musicLoudness);
            }
            if (pushStreamServer != null) {
                pushStreamServer.setMixControl(vocalLoudness, musicLoudness);
            }
        } catch (SMAudioException e) {
            AMSLog.e(TAG, "setMixControl_exception:" + e.getMessage());
        }
    }

    /**
     * A zero in any of the three values drops the whole call.
     */
    public void setAudioEncodeParams(int sampleRate, int bitrate, int channels) {
        post(() -> {
            if (pushStreamServer != null && sampleRate != 0 && bitrate != 0 && channels != 0) {
                pushStreamServer.setAudioEncodeParams(sampleRate, bitrate, channels);
            }
        });
    }

    public void setPushStreamType(int type, IAudioEngine.AudioProcessorObserver audioProcessorObserver) {
        post(() -> {
            if (pushStreamServer != null) {
                pushStreamServer.setPushStreamType(type, audioProcessorObserver);
            }
        });
    }

    /**
     * When native position is enabled, the server is read through the audio handler. Any
     * exception, a null server or no result yields 0.
     */
    public long getNativeDisplayPosition() {
        Long result = 0L;
        // The flag is read on the caller's thread; with it off, getDisplayPosition does its own
        // blocking submit.
        if (enableNativeAccompanyPos) {
            result = submitGetResult(() -> {
                try {
                    return liveAudioServer == null ? null : liveAudioServer.getAudioServer().getDisplayTimeMs();
                } catch (Exception e) {
                    return 0L;
                }
            });
        } else {
            result = getDisplayPosition();
        }
        return result == null ? 0 : result;
    }

    /**
     * Blocks for up to 1000 ms; no server, or no result from the handler, gives 0.
     */
    public long getDisplayPosition() {
        Long result = submitGetResult(() -> {
            if (liveAudioServer != null) {
                return liveAudioServer.getDisplayTimeMs();
            }
            return 0L;
        });
        return result == null ? 0 : result;
    }

    /**
     * The guide is set first, then the accompaniment, each skipped when its path is empty. A guide
     * failure is only tracked, while an accompaniment failure goes to audioEngineListener.
     * accompanyStatus becomes 1 whenever a server exists, even if both paths were empty or a call
     * failed.
     */
    public void startAccompany(String audioAccPath, String audioGuidPath, long startTime) {
        post(() -> {
            AMSLog.i(TAG, "startAccompany accompanyStatus:" + accompanyStatus + " start:" + startTime);
            if (liveAudioServer != null) {
                if (!TextUtils.isEmpty(audioGuidPath)) {
                    SMSourceParam recordParam = SMSourceParam.build().setStartTime(startTime).setPath(audioGuidPath).setNeedDecrypt(false);
                    try {
                        liveAudioServer.setGuideParam(recordParam);
                    } catch (SMAudioException e) {
                        AMSLog.tracker(TAG, "publish", "startAccompany_guideError_SMLiveController", "code:" + e.getErrCode());

                    }
                }
                if (!TextUtils.isEmpty(audioAccPath)) {
                    SMSourceParam playParam = SMSourceParam.build().setStartTime(startTime).setPath(audioAccPath).setNeedDecrypt(false);
                    try {
                        liveAudioServer.setAacParam(playParam);
                    } catch (SMAudioException e) {

                        if (audioEngineListener != null) {
                            audioEngineListener.onPlayAccompanyError(e.getErrCode());
                        }
                    }
                }
                accompanyStatus = 1;
            }
        });
    }

    /**
     * The finally sets accompanyStatus to 4 on every path, including the early return without a
     * server and a failed setMusicStatus. Loudness is saved only while the status is still 1, so a
     * second stop, or a stop after onPlayEnd, does not save again.
     */
    public void stopAccompany() {
        post(() -> {
            try {
                AMSLog.i(TAG, "stopAccompany accompanyStatus:" + accompanyStatus);
                if (liveAudioServer == null) {
                    return;
                }
                liveAudioServer.setMusicStatus(3);
                if (accompanyStatus == 1) {
                    saveLiveVocalLoudness();
                }
            } catch (SMAudioException e) {
                AMSLog.e(TAG, "stopAccompany_exception:" + e.getMessage());
            } finally {
                accompanyStatus = 4;
            }
        });
    }

    public void pauseAccompany() {
        post(() -> {
            try {
                AMSLog.i(TAG, "pauseAccompany");
                if (liveAudioServer == null) {
                    return;
                }
                liveAudioServer.setMusicStatus(1);
            } catch (SMAudioException e) {
                AMSLog.e(TAG, "pauseAccompany_exception:" + e.getMessage());
            }
        });
    }

    public void resumeAccompany() {
        post(() -> {
            try {
                AMSLog.i(TAG, "resumeAccompany");
                if (liveAudioServer == null) {
                    return;
                }
                liveAudioServer.setMusicStatus(2);
            } catch (SMAudioException e) {
                AMSLog.e(TAG, "resumeAccompany_exception:" + e.getMessage());
            }
        });
    }

    /**
     * Blocks for up to 1000 ms; gives null when there is no server, the server throws, or the
     * handler returns no result.
     */
    public SMNoteInfo startMidiScore(List<SMLyricSentBean> listLyric, List<SMMidiNote> midiList) {
        return submitGetResult(() -> {
            SMNoteInfo noteInfo = null;

            if (liveAudioServer != null) {
                try {
                    noteInfo = liveAudioServer.setScoreParams(listLyric, midiList);
                } catch (SMAudioException e) {
                    AMSLog.e(TAG, "startMidiScore_exception:" + e.getMessage());
                }
            }
            return noteInfo;
        });
    }

    /**
     * Its callers run it on the handler with a non-null liveAudioServer and accompanyStatus 1. The
     * finish result is always saved into LiveLoudnessPlugin, but the listener hears of it only
     * when it is valid.
     */
    private void saveLiveVocalLoudness() {
        try {
            int loudnessReq = 0;
            double bgLoudness = -14.57;
            SMFinishResult finishResult = liveAudioServer.getFinishResult(new SMFinishParam(loudnessReq, bgLoudness));
            // The sung span from the finish result: a start of 2000 ms and an end of 12000 ms give
            // 10000.
            int duration = finishResult.getVoiceEndTimeMs() - finishResult.getVoiceStartTimeMs();
            double loudness = finishResult.getVocalLoudness();
            boolean isValid = LiveLoudnessPlugin.getInstance().isFinishResultValid(finishResult);
            LiveLoudnessPlugin.getInstance().saveFinishResult(finishResult);
            // Read after saveFinishResult, so it reflects the plugin state once this result is
            // stored.
            double recordLoudness = LiveLoudnessPlugin.getInstance().getLiveVocalLoudness();
            int validSentenceNum = finishResult.getSingedValidSentenceNum();
            // True for at least 5 valid sentences; used only in the log line below.
            boolean sentenceValid = validSentenceNum >= 5;
            double ktvRecordLoudness = LoudnessPlugin.getInstance().getVocalLoudness();
            boolean ktvRecordLoudnessValid = LoudnessPlugin.getInstance().isVocalLoudnessValid();
            boolean faceValid = isAccompanyPlayingFaceValid();
            AMSLog.tracker(TAG, "publish", "saveLiveVocalLoudness_LiveController", "finishLoudnessValid:" + isValid + " durationMs:" + duration + " finishLoudness:" + loudness + " liveRecordLoudness:" + recordLoudness + " ktvRecordLoudness:" + ktvRecordLoudness + " ktvRecordLoudnessValid:" + ktvRecordLoudnessValid + " faceValid:" + faceValid + " sentenceValid:" + sentenceValid + " sentenceNum:" + validSentenceNum + " objIsEmpty:" + (liveAudioServer == null));
            if (accompanyLoudnessListener != null && isValid) {
                accompanyLoudnessListener.onVocalLoudnessInfo(duration, loudness, recordLoudness, ktvRecordLoudness, ktvRecordLoudnessValid, faceValid, validSentenceNum);
            }
            // Skipped when getFinishResult throws, and the face flag then keeps its value.
            accompanyPlayingFaceValid = null;
        } catch (SMAudioException e) {
            AMSLog.e(TAG, "saveLiveVocalLoudness_exception:" + e.getMessage());
        }
    }

    /**
     * Seeks to the given time with 0 as the second argument; failures are only logged.
     */
    public void setDisplayPosition(long displayTime) {
        post(() -> {
            if (liveAudioServer != null) {
                try {
                    liveAudioServer.seek(displayTime, 0);
                } catch (SMAudioException e) {
                    AMSLog.e(TAG, "setDisplayPosition_exception:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Type 1 sets setAacVolume on the live server, 2 sets the vocal volume on both servers, and 3
     * sets the guide volume; any other type does nothing beyond the optional log line.
     */
    public void setVolume(int type, int volume) {
        post(() -> {
            if (shouldLogVolume(type, volume)) {
                AMSLog.i(TAG, "setVolume_type:" + type + " volume:" + volume);
            }
            try {
                if (type == 1) {
                    if (liveAudioServer != null) {
                        liveAudioServer.setAacVolume(volume);
                    }
                } else if (type == 2) {
                    if (liveAudioServer != null) {
                        liveAudioServer.setVocalVolume(volume);
                    }
                    if (pushStreamServer != null) {
                        pushStreamServer.setVocalVolume(volume);
                    }
                } else if (type == 3) {
                    if (liveAudioServer != null) {
                        liveAudioServer.setGuideVolume(volume);
                    }
                }
            } catch (SMAudioException e) {
                AMSLog.i(TAG, "setVolume_exception_type:" + type + " volume:" + volume + " error:" + e.getMessage());
            }
        });
    }

    /**
     * Called only from setVolume's posted task. Creates one limiter per type on first use and asks
     * it, with 1000 as the second argument, whether this volume should be logged.
     */
    private boolean shouldLogVolume(int type, int volume) {
        VolumeLogLimiter limiter = fcVolumeLogMap.get(type);
        if (limiter == null) {
            limiter = new VolumeLogLimiter();
            fcVolumeLogMap.put(type, limiter);
        }
        return limiter.shouldLog(volume, 1000);
    }

    public void setVoiceMute(boolean mute) {
        post(() -> {
            try {
                AMSLog.i(TAG, "setLocalVocalMute mute:" + mute);
                if (liveAudioServer != null) {
                    liveAudioServer.setLocalVocalMute(mute);
                }
            } catch (SMAudioException e) {
                AMSLog.i(TAG, "setVoiceMute_exception" + e.getMessage());
            }
        });
    }

    /**
     * The path goes to setShortMusicParam with no start time and no decryption.
     */
    public void playBackgroundEffect(String path) {
        post(() -> {
            SMSourceParam recordParam = SMSourceParam.build().setPath(path).setNeedDecrypt(false);
            try {
                if (liveAudioServer != null) {
                    liveAudioServer.setShortMusicParam(recordParam);
                }
            } catch (SMAudioException e) {
                AMSLog.i(TAG, "playBackgroundEffect_exception" + e.getMessage());
            }
        });
    }

    /**
     * Applied to the live server first, then the push server; if the first throws, the second is
     * skipped.
     */
    public void setAudioEffect(AudioEffects effectType, AEParam effectParam) {
        post(() -> {
            try {
                if (liveAudioServer != null) {
                    liveAudioServer.setAudioEffect(effectType, effectParam);
                }
                if (pushStreamServer != null) {
                    pushStreamServer.setAudioEffect(effectType, effectParam);
                }
            } catch (SMAudioException e) {
                AMSLog.i(TAG, "setAudioEffect_exception:" + e.getMessage());
            }
        });
    }

    public void setEarBack(boolean enable) {
        post(() -> {
            try {
                if (liveAudioServer != null) {
                    liveAudioServer.setEarBack(enable);
                }
            } catch (SMAudioException e) {
                AMSLog.i(TAG, "setEarBack_exception:" + e.getMessage());
            }
        });
    }

    public void setIsPlugHeadphone(boolean is) {
        post(() -> {
            try {
                if (liveAudioServer != null) {
                    liveAudioServer.setPlugHeadphone(is);
                }
            } catch (SMAudioException e) {
                AMSLog.i(TAG, "setIsPlugHeadphone_exception:" + e.getMessage());
            }
        });
    }


    /**
     * STOP, destroy and the push stop run in a posted task, while AMSAudioHandler.unInit is called
     * right after posting, on the caller's thread.
     */
    public void stopLive() {
        post(() -> {
            AMSLog.i(TAG, "stopLive sdkServer:" + AMS.HashCode(liveAudioServer) + " pushServer:" + AMS.HashCode(pushStreamServer) + " engineListener:" + AMS.HashCode(audioEngineListener));
            try {
                // If STOP or destroy throws, pushStreamServer is still stopped and cleared.
                try {
                    if (liveAudioServer != null) {
                        liveAudioServer.setStatus(IAudioServer.ServerStatus.STOP);
                        liveAudioServer.destroy();
                        liveAudioServer = null;
                    }
                } finally {
                    if (pushStreamServer != null) {
                        pushStreamServer.stop();
                        pushStreamServer = null;
                    }
                }
                // The listeners are cleared only when both shutdown blocks finish without
                // throwing; any exception skips these lines and is logged below.
                mLiveAccompanyCallback = null;
                audioEngineListener = null;
                accompanyLoudnessListener = null;
            } catch (Exception e) {
                AMSLog.e(TAG, "stopLive_exception:" + e.getMessage());
            }
        });
        AMSAudioHandler.INSTANCE.unInit();
    }

    /**
     * Assigned in a posted task; onPlayEnd reads it on the handler, and stopLive clears it.
     */
    public void setPlayAccompanyCallback(IAudioEngine.LiveAccompanyCallback playAccompanyCallback) {
        post(() -> {
            this.mLiveAccompanyCallback = playAccompanyCallback;
        });
    }

    @Override
    public void onPlayEnd() {
        // The status is set before saving so a later stopAccompany skips a second save. The work
        // is posted to AMSAudioHandler so it is ordered with stopAccompany.
        post(() -> {
            boolean needSave = accompanyStatus == 1;
            accompanyStatus = 4;
            if (needSave && liveAudioServer != null) {
                saveLiveVocalLoudness();
            }
            if (mLiveAccompanyCallback != null) {
                // Fires even when no save happened, for example when play ends after
                // stopAccompany.
                mLiveAccompanyCallback.playCallback(5);
            }
        });
    }

    /**
     * Runs on whichever thread delivers the error, without posting, and reads audioEngineListener
     * directly; after stopLive clears the listener, errors are only tracked.
     */
    @Override
    public void onError(int errcode) {
        AMSLog.tracker(TAG, 5, "publish", "onError_LiveController", new HashMap<String, Object>() {{
            put("msg=", "audioSDK IErrorCallback");
            put("error=", errcode);

        }});
        if (audioEngineListener != null) {
            audioEngineListener.onAudioEngineError(errcode);
        }
    }

    /**
     * Does nothing when the push server was never built or stopLive has cleared it.
     */
    public void setAudioDataCallback(IAudioEngine.AudioDataCallback callback) {
        post(() -> {
            if (pushStreamServer != null) {
                pushStreamServer.setAudioDataCallback(callback);
            }
        });
    }

}

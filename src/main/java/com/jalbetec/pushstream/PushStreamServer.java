/*
 * Owns one native push-stream audio engine, whose handle is created after the media core library
 * is loaded and passed to nearly every native call. Most public methods forward settings, effects,
 * scoring switches and attach requests to that engine unchanged. enableAudioRecord,
 * enableAudioRecordKtv and enableAudioPlay start or stop native sub-instances and cache their
 * handles in fields the getters expose, with 0 meaning not running. startMidiScore flattens lyric
 * and note lists into int arrays, creates native score parameters, and at once reads the result
 * back through a second native call. stop releases the engine and zeroes its handle.
 */
package com.jalbetec.pushstream;

import android.content.Context;

import com.jalbetec.audio.engine.IAudioEngine;
import com.jalbetec.log.AMSLog;
import com.jalbetec.utils.MediaStreamAudioUtils;
import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.SMNoteInfo;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.exception.SMIllegalArgumentException;
import com.lorrenia.starmaker.audio.parms.SMAudioEffectUtils;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;

import java.util.ArrayList;
import java.util.List;

public class PushStreamServer {

    /**
     * Integer stream-type codes of the kind setPushStreamType forwards unchanged; -1 and 0 mark
     * the invalid and destroyed states.
     */
    public static final int STREAM_INVALID = -1;
    public static final int STREAM_DESTROY = 0;
    public static final int STREAM_ENGINE_KAX = 2;
    public static final int STREAM_ENGINE_TTT = 3;
    public static final int STREAM_ENGINE_ZORRO = 4;
    public static final int STREAM_ENGINE_ZEGO = 5;
    public static final int STREAM_ENGINE_BIGO = 6;

    private static final String TAG = "PushStreamServer";
    private static boolean hasLoadLibrary = false;
    /**
     * Engine handle from nativeCreateInstance; stop() sets it to 0.
     */
    private long instanceId;
    /**
     * Sub-instance handles returned by the native start calls; each is 0 until started and after
     * its stop branch runs, except the QoS handle, which no shown path resets.
     */
    private long recordInstanceId;
    private long qosInstanceId;
    private long pullInstanceId;
    private long playInstanceId;
    private SMAudioServerParam mAudioServerParam;

    public PushStreamServer(Context context) {
        // Must run before nativeCreateInstance so the native methods of this class resolve.
        MediaStreamAudioUtils.loadMediaCoreLibraryOnce();
        instanceId = nativeCreateInstance();
    }

    public void setAudioDataCallback(IAudioEngine.AudioDataCallback audioDataCallback) {
        // A null callback is skipped rather than forwarded, so this method cannot be used to clear
        // a callback.
        if (audioDataCallback != null) {
            nativeSetAudioDataCallback(instanceId, audioDataCallback);
        }
    }

    public void setAudioEffect(AudioEffects audioEffect, AEParam param) {
        // The Java effect enum is turned into the native effect code before it is sent with its
        // parameters.
        int nativeEffect = SMAudioEffectUtils.getNativeEffect(audioEffect);
        nativeSetAudioEffect(instanceId, nativeEffect, param);
    }

    public long getRecordInstanceId() {
        return recordInstanceId;
    }

    public long getQosInstanceId() {
        return qosInstanceId;
    }

    public long getPullInstanceId() {
        return pullInstanceId;
    }

    public long getPlayInstanceId() {
        return playInstanceId;
    }

    public void stop() {
        nativeStop(instanceId);
        // Zeroed so the handle is not kept after the native side has stopped it.
        instanceId = 0;
    }

    public void setVocalVolume(int vocalVolume) {
        nativeSetVocalVolume(instanceId, vocalVolume);
    }

    public void setAudioEncodeBitrate(int audioEncodeBitrate) {
        nativeSetAudioEncodeBitrate(instanceId, audioEncodeBitrate);
    }

    /**
     * 初始化音频服务
     *
     * @param smAudioParams 音频参数配置，不能为 null
     * @return 底层初始化的返回值
     */
    public int init(SMAudioServerParam smAudioParams) {
        // Checked first, so nothing is stored or logged for a null argument.
        if (smAudioParams == null) {
            throw new RuntimeException("the SMAudioParams is null.");
        }
        mAudioServerParam = smAudioParams;
        AMSLog.tracker(TAG, "audioservice", "init_SMAudioService",
                "sampleRate=" + smAudioParams.getSamplerate()
                + ", bufferSize=" + smAudioParams.getBufferSize()
                + ", audioAdaptationType=" + smAudioParams.getAudioAdaptationType()
                + ", recordChannelCount=" + smAudioParams.getRecorderChannelCount());

        // The native return code is passed back as is; the caller must check it.
        return nativeInitService(instanceId, mAudioServerParam);
    }

    public void setAudioEncodeParams(int sampleRate, int outputMode, int audioEncodeBitrate) {
        nativeSetAudioEncodeParams(instanceId, sampleRate, outputMode, audioEncodeBitrate);
    }


    public void setPushStreamType(int streamType, IAudioEngine.AudioProcessorObserver processorObserver) {
        nativeSetPushStreamType(instanceId, streamType, processorObserver);
    }

    public void enablePushAccompany(int enable) {
        nativeEnablePushAccompany(instanceId, enable);
    }

    public void enablePushSound(int enable) {
        nativeEnablePushSound(instanceId, enable);
    }

    public void enableAudioRecord(boolean enable) {
        if (enable) {
            recordInstanceId = nativeStartRecordInstance(instanceId);
            // The QoS instance is started only once; the stop branch leaves it running, so a later
            // re-enable reuses the same handle.
            if (qosInstanceId == 0) {
                qosInstanceId = nativeStartQosInstance(instanceId);
            }
        } else {
            // The native stop works from the engine handle, not from recordInstanceId, which is
            // only cleared afterwards.
            nativeStopRecordInstance(instanceId);
            recordInstanceId = 0;
        }
    }

    /**
     * 开启/关闭音频录制
     *
     * @param enable 开启录制后返回录制实例的地址，关闭录制后返回值为 0
     * @return 录制实例的地址
     */
    public long enableAudioRecordKtv(boolean enable) {
        if (enable) {
            // Same flow as enableAudioRecord but with the KTV record instance; the QoS instance is
            // shared between both record paths.
            recordInstanceId = nativeStartRecordKtvInstance(instanceId);
            if (qosInstanceId == 0) {
                qosInstanceId = nativeStartQosInstance(instanceId);
            }
        } else {
            nativeStopRecordKtvInstance(instanceId);
            recordInstanceId = 0;
        }
        return recordInstanceId;
    }

    public void enableAudioPlay(boolean enable) {
        // Logged before the change, so the line shows the handles from the previous state.
        AMSLog.i(TAG, "enableAudioPlay:" + enable +
                " pullInstanceId:" + pullInstanceId +
                " playInstanceId:" + playInstanceId);
        if (enable) {
            // Enabling starts pull then play; disabling stops them in the same order and zeroes
            // each handle right after its stop.
            pullInstanceId = nativeStartPullInstance(instanceId);
            playInstanceId = nativeStartPlayInstance(instanceId);
        } else {
            nativeStopPullInstance(instanceId);
            pullInstanceId = 0;
            nativeStopPlayInstance(instanceId);
            playInstanceId = 0;
        }
        AMSLog.i(TAG, "enableAudioPlay end");
    }

    public void enableRecordPlay(boolean recordPlay, boolean recPlay) {
        // Both flags are forwarded unchanged to the engine in one call.
        nativeEnableRecordPlay(instanceId, recordPlay, recPlay);
    }

    /**
     * 录音评分能力开关
     */
    public void enableAudioScore(boolean enable) {
        nativeEnableAudioScore(instanceId, enable);
    }

    /**
     * 录音评分原唱模式开关
     */
    public void enableScoreOrigSing(boolean enable) {
        nativeEnableScoreOrigSing(instanceId, enable);
    }

    /**
     * 更新播放器进度到引擎
     *
     * @param currentPlayerPosition 当前播放器时间
     * @param movieDuration         当前歌曲总时长
     */
    public void updateMediaPlayerProgress(long currentPlayerPosition, int movieDuration) {
        // Position and duration go to the engine unchanged, with no range checks here.
        nativeUpdateMediaPlayerProgress(instanceId, currentPlayerPosition, movieDuration);
    }
    /**
     * 评分 seek 到指定时间
     * @param timeStamp     目标时间
     * @param forOriginSing 0:伴唱  else: 原唱
     */
    public void seekAudioScore(long timeStamp, int forOriginSing) {
        // The mode flag is forwarded unchanged.
        nativeSeekAudioScore(instanceId, timeStamp, forOriginSing);
    }

    /**
     * 音高回调开关
     **/
    public void enableAudioPitchUpdate(boolean enable) {
        nativeEnableAudioPitchUpdate(instanceId, enable);
    }

    /**
     * 重置midi配置
     */
    public void resetMidiConfig() {
        nativeResetMidiConfig(instanceId);
    }

    /**
     * 段落评分参数设置
     *
     * @param sents      段落歌词信息，不能为空
     * @param sableNotes 简谱数据
     */
    public SMNoteInfo startMidiScore(List<SMLyricSentBean> sents, List<SMMidiNote> sableNotes) throws SMAudioException {
        // An empty list is rejected here with code -1, before any array is built.
        if (sents == null || sents.size() <= 0) {
            throw new SMIllegalArgumentException(-1, "sents list can't be null");
        }
        // Two-slot array passed to the native create call and then handed unchanged to the destroy
        // call, tying the two steps together; its length goes along as offsetLength.
        long[] offsets = new long[2];

        // The create return code is only logged; the result is read regardless, and only a nonzero
        // destroy code throws.
        int errCode = createScoreParams(sents, sableNotes, offsets);
        AMSLog.i(TAG, "startMidiScore_createScoreParams errCode:" + errCode);
        SMNoteInfo smNoteInfo = destroyScoreParamAndGetResult(offsets);
        return smNoteInfo;
    }

    private int createScoreParams(List<SMLyricSentBean> sents, List<SMMidiNote> sableNotes, long[] offsets) throws SMAudioException {
        // Repeats the caller's check so this helper rejects empty input on its own.
        if (sents == null || sents.size() <= 0) {
            throw new SMAudioException(-1, "sents list can't be null");
        }

        int sableNote_size = 0;
        // Stays null when sableNotes is null, in which case a count of 0 is sent with it.
        int[] sableNoteArray = null;
        int sent_size = sents.size();
        // Two ints per sentence, start then end: for 3 sentences the array holds 6 values,
        // s0start, s0end, s1start, and so on.
        int[] sentArray = new int[sent_size * 2];
        int words_size = 0;
        // Words of all sentences are joined in sentence order, so a word's index runs across
        // sentence boundaries.
        List<SMLyricSentBean.SMLyricWordBean> allWords = new ArrayList<>();
        for (int i = 0; i < sent_size; i++) {
            SMLyricSentBean sent = sents.get(i);
            sentArray[i * 2] = sent.getStartTime();
            sentArray[i * 2 + 1] = sent.getEndTime();
            allWords.addAll(sent.getLine());
        }

        words_size = allWords.size();
        // Same start/end pairing as sentArray, one pair per word across all sentences.
        int[] wordArray = new int[words_size * 2];
        for (int i = 0; i < words_size; i++) {
            SMLyricSentBean.SMLyricWordBean word = allWords.get(i);
            wordArray[i * 2] = word.getStartTime();
            wordArray[i * 2 + 1] = word.getEndTime();
        }


        if (sableNotes != null) {
            sableNote_size = sableNotes.size();
            // Three ints per note, start time, duration and cents: for 2 notes the array has 6
            // values.
            sableNoteArray = new int[sableNote_size * 3];
            for (int i = 0; i < sableNote_size; i++) {
                SMMidiNote sableNote = sableNotes.get(i);
                sableNoteArray[i * 3] = sableNote.getStartTime();
                sableNoteArray[i * 3 + 1] = sableNote.getDuration();
                sableNoteArray[i * 3 + 2] = sableNote.getCents();
            }
        }
        // Counts passed are element counts (sentences, words, notes), not array lengths, so native
        // code must apply the 2 or 3 stride itself.
        return nativeCreateScoreParams(instanceId, sableNoteArray, sableNote_size,
                sentArray, sent_size, wordArray, words_size, offsets, offsets.length);
    }

    private SMNoteInfo destroyScoreParamAndGetResult(long[] offsets) throws SMAudioException {
        // An empty result object is handed to the native call and returned once that call reports
        // success.
        SMNoteInfo smNoteInfo = new SMNoteInfo();
        int retCode = nativeDestroyScoreParamAndGetResult(instanceId, offsets, offsets.length, smNoteInfo);
        // A nonzero native code becomes an SMAudioException that carries the code.
        if (retCode != 0) {
            throw new SMAudioException(retCode, "destroyScoreParamAndGetResult error!");
        }
        return smNoteInfo;
    }

    /**
     * 设置录音评分回调
     */
    public void setAudioScoreCallback(IAudioEngine.AudioScoreCallback audioScoreCallback) {
        // As with the data callback, null is ignored instead of forwarded.
        if (audioScoreCallback != null) {
            nativeSetAudioScoreCallback(instanceId, audioScoreCallback);
        }
    }

    public void attachKaxPlayer(long kaxPlayerInstance) {
        // Attach and detach take the same player handle, so detach must get the value used for
        // attach.
        nativeAttachKaxPlayer(instanceId, kaxPlayerInstance);
    }

    public void detachKaxPlayer(long kaxPlayerInstance) {
        nativeDetachKaxPlayer(instanceId, kaxPlayerInstance);
    }

    public void attachZorroStream() {
        nativeAttachZorroStream(instanceId);
    }

    public void detachZorroStream() {
        nativeDetachZorroStream(instanceId);
    }

    public void setMixControl(double gainSource, double gainDest) {
        // Here the engine handle is the last native argument, after the two gains, unlike the
        // other native calls.
        nativeSetMixControl(gainSource, gainDest, instanceId);
    }

    public void enableSafeReview(boolean enable) {
        nativeEnableSafeReview(instanceId, enable);
    }

    public void setAudioDataDetectorInstance(long instance) {
        // Hands an externally created detector handle to the engine.
        nativeSetAudioDataDetectorInstance(instanceId, instance);
    }

    /**
     * Native entry points; all but nativeCreateInstance take the engine handle, first in every
     * case except nativeSetMixControl.
     */
    private native long nativeCreateInstance();

    private native int nativeInitService(long instance, SMAudioServerParam mAudioServerParam);

    private native void nativeSetPushStreamType(long instance, int type, IAudioEngine.AudioProcessorObserver processorObserver);

    private native void nativeSetAudioEncodeBitrate(long instance, int bitrate);

    private native void nativeSetAudioEncodeParams(long instance, int sample_rate, int outputMode, int bitRate);

    private native void nativeEnablePushSound(long instance, int enable);

    private native void nativeEnablePushAccompany(long instance, int enable);

    private native void nativeSetVocalVolume(long instance, int vocalVolume);

    private native void nativeStop(long instance);

    private native long nativeStartRecordInstance(long instance);

    private native long nativeStartQosInstance(long instance);

    private native long nativeStartPullInstance(long instance);

    private native long nativeStartPlayInstance(long instance);

    private native void nativeStopRecordInstance(long instance);

    private native void nativeStopQosInstance(long instance);

    private native void nativeStopPullInstance(long instance);

    private native void nativeStopPlayInstance(long instance);

    private native void nativeEnableRecordPlay(long instance, boolean recordPlay, boolean recPlay);

    private native void nativeEnableAudioPitchUpdate(long instance, boolean enable);

    private native void nativeEnableAudioScore(long instance, boolean enable);

    private native void nativeEnableScoreOrigSing(long instance, boolean enable);

    private native void nativeUpdateMediaPlayerProgress(long instance, long currentPlayerPosition, int movieDuration);

    private native void nativeSeekAudioScore(long instance, long timeStamp, int forOriginSing);
    private native void nativeResetMidiConfig(long instance);

    /**
     * The lyrics array receives the per-word start/end pairs built in createScoreParams.
     */
    private native int nativeCreateScoreParams(long instance, int[] sableNotes, int sableLength, int[] sents, int sentLength,
                                               int[] lyrics, int lyricsLength, long[] startTimeOffset, int offsetLength);

    /**
     * Takes the offsets array filled in by the create step, and writes its result into the given
     * SMNoteInfo.
     */
    private native int nativeDestroyScoreParamAndGetResult(long instance, long[] startTimeOffset, int offsetLength, SMNoteInfo smNoteInfo);

    private native void nativeSetAudioScoreCallback(long instance, IAudioEngine.AudioScoreCallback audioScoreCallback);

    private native long nativeStartRecordKtvInstance(long instance);

    private native void nativeStopRecordKtvInstance(long instance);

    private native void nativeSetAudioEffect(long instance, int effect, AEParam AEParam);

    private native void nativeSetAudioDataCallback(long instance, IAudioEngine.AudioDataCallback callback);

    private native void nativeAttachKaxPlayer(long instance, long kaxPlayerInstanceKtv);

    private native void nativeDetachKaxPlayer(long instance, long kaxPlayerInstanceKtv);

    private native void nativeAttachZorroStream(long instance);

    private native void nativeDetachZorroStream(long instance);

    private native void nativeSetMixControl(double gainSource, double gainDest, long instance);

    private native void nativeEnableSafeReview(long instanceId, boolean enable);

    private native void nativeSetAudioDataDetectorInstance(long instanceId, long aiDetectorInstance);
}

/*
 * Static bridge between Java audio-scoring objects and native code: each operation comes as a
 * create call and a matching destroy call, and both take a long[] that the caller keeps and hands
 * back unchanged. Most wrappers forward their arguments straight to a native method and return its
 * int status. A few do real work in Java first: score setup flattens lyric sentences, words and
 * MIDI notes into int arrays, and multi-source teardown pre-allocates result objects before the
 * native call. Score and multi-source failures are thrown as SMAudioException; every other wrapper
 * returns the raw status code to the caller.
 */
package com.lorrenia.starmaker.audio.parms;

import androidx.annotation.NonNull;

import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.SMNoteInfo;
import com.lorrenia.starmaker.audio.callback.IESPitchVolumeCallback;
import com.lorrenia.starmaker.audio.callback.IEnvNoiseStatusDetectCallBack;
import com.lorrenia.starmaker.audio.callback.IVolumeDetectCallback;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;
import com.lorrenia.starmaker.audio.parms.effect.AETimeSliceParam;
import com.lorrenia.starmaker.utils.AudioSpeedModel;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields and no instance state; the only state between a create and its destroy is the
 * long[] the caller passes to both.
 */
public class AudioServerCustomParamUtils {

    /**
     * Builds three flat int arrays and hands them, with their element counts, to the native score
     * setup; throws SMAudioException with code -1 when there are no sentences, before any native
     * call is made.
     */
    public static int createScoreParams(List<SMLyricSentBean> sMLyricSentBeanList, List<SMMidiNote> sMMidiNoteList, @NonNull long[] nativeParam) throws SMAudioException {

        // Null and empty lists are rejected alike, so the native side always receives at least one
        // sentence pair.
        if (null == sMLyricSentBeanList || 0 >= sMLyricSentBeanList.size()) {
            throw new SMAudioException(-1, "sents list can't be null");
        }

        int[] intSentsParam = null;
        int[] intMidisParams = null;
        int[] intWordsParams = null;
        int sentSize = sMLyricSentBeanList.size();
        // Sentences are stored as [start, end] pairs, so sentence i sits at indices 2i and 2i+1;
        // with two sentences the array has length 4.
        intSentsParam = new int[sentSize * 2];
        // Words from every sentence are appended in sentence order into one list, so word indices
        // run across sentence boundaries rather than restarting per sentence.
        ArrayList<SMLyricSentBean.SMLyricWordBean> smLyricWordBeans = new ArrayList<>();
        for (int i = 0; i < sentSize; i++) {
            SMLyricSentBean smLyricSentBean = sMLyricSentBeanList.get(i);
            intSentsParam[i * 2] = smLyricSentBean.getStartTime();
            intSentsParam[i * 2 + 1] = smLyricSentBean.getEndTime();
            smLyricWordBeans.addAll(smLyricSentBean.getLine());
        }

        int wordsSize = smLyricWordBeans.size();
        // Same pair layout as the sentences; for sentences holding 3 and 2 words, wordsSize is 5
        // and the array has length 10.
        intWordsParams = new int[wordsSize * 2];
        for (int i = 0; i < wordsSize; i++) {
            SMLyricSentBean.SMLyricWordBean wordBean = smLyricWordBeans.get(i);
            intWordsParams[i * 2] = wordBean.getStartTime();
            intWordsParams[i * 2 + 1] = wordBean.getEndTime();
        }

        // With no MIDI list, the array stays null and the count stays 0, and both are passed on as
        // they are.
        int midiSize = 0;
        if (null != sMMidiNoteList) {
            midiSize = sMMidiNoteList.size();
            // Notes are stored as [start, duration, cents] triples; 4 notes give an array of
            // length 12, with note 2 at indices 6, 7 and 8.
            intMidisParams = new int[midiSize * 3];
            for (int item = 0; item < midiSize; item++) {
                SMMidiNote midiNote = sMMidiNoteList.get(item);
                intMidisParams[item * 3] = midiNote.getStartTime();
                intMidisParams[item * 3 + 1] = midiNote.getDuration();
                intMidisParams[item * 3 + 2] = midiNote.getCents();
            }
        }
        // Counts are entry counts, not array lengths (2 sentences, not 4 ints); the final 2 is the
        // same optType value the matching destroy call passes.
        return nativeCreateScoreParams(intMidisParams, midiSize, intSentsParam, sentSize, intWordsParams, wordsSize, nativeParam, 2);
    }

    /**
     * Creates an empty SMNoteInfo, passes it to the native teardown together with the caller's
     * long[], and returns that same object when the status is 0.
     */
    public static SMNoteInfo destroyScoreParamAndGetResult(@NonNull long[] nativeParam) throws SMAudioException {
        SMNoteInfo smNoteInfo = new SMNoteInfo();

        int result = nativeDestroyScoreParamAndGetResult(nativeParam, 2, smNoteInfo);
        // Any nonzero status becomes an exception carrying that code, so callers never receive a
        // result object after a failed teardown.
        if (0 != result) {
            throw new SMAudioException(result, "destroyScoreParamAndGetResult error!");
        }
        return smNoteInfo;
    }

    /**
     * Unlike the sentence-based score setup, this pair returns the native status as-is and throws
     * nothing.
     */
    public static int createScoreMapParams(SMScoreMap scoreMap, @NonNull long[] nativeParam) {
        return nativeCreateScoreMapParams(scoreMap, nativeParam);
    }

    public static int destoryScoreMapParams(@NonNull long[] nativeParam) {
        return nativeDestoryScoreMapParams(nativeParam);
    }

    /**
     * Registers several audio sources at once; a nonzero native status is thrown with its code,
     * and nothing is returned on success.
     */
    public static void createMultipleSourceParam(List<SMSourceParam> sMSourceParamList, @NonNull long[] duetNative) throws SMAudioException {
        // toArray with a zero-length array yields an array sized to the list, so the array length
        // and the size argument always agree.
        int result = nativeCreateMultipleSourceParam(sMSourceParamList.toArray(new SMSourceParam[0]), sMSourceParamList.size(), duetNative, 2);
        if (0 != result) {
            throw new SMAudioException(result, "Set accompaniment's params are illegal!");
        }
    }

    /**
     * sourceSize decides how many result objects are built and returned, so it is expected to
     * match the number of sources given to createMultipleSourceParam.
     */
    public static List<SMAudioInfo> destroyMultipleSourceParamAndGetResult(@NonNull long[] duetNative, int sourceSize) throws SMAudioException {
        // Every slot is filled with a fresh SMAudioInfo before the native call, so the native side
        // gets non-null objects rather than an array of nulls.
        SMAudioInfo[] sMResultInfos = new SMAudioInfo[sourceSize];
        for (int j = 0; j < sourceSize; j++) {
            sMResultInfos[j] = new SMAudioInfo();
        }
        int result = nativeDestroyMultipleSourceParamAndGetResult(duetNative, 2, sMResultInfos, sourceSize);
        if (0 != result) {
            throw new SMAudioException(result, "destroyMultipleSourceParamAndGetResult error!");
        }
        // The array is copied into a list in index order, so entry j of the list corresponds to
        // slot j passed to the native call; a sourceSize of 0 gives an empty list.
        List<SMAudioInfo> infos = new ArrayList<>(sourceSize);
        for (int j = 0; j < sourceSize; j++) {
            infos.add(sMResultInfos[j]);
        }
        return infos;
    }

    /**
     * Takes the note fields as three parallel arrays instead of SMMidiNote objects, with midiCount
     * giving the shared number of entries; the native status is not returned.
     */
    public static void createCheckMidiParam(int[] midiStart, int[] midiDuration, int[] midiCents, int midiCount, @NonNull long[] nativeParam) {
        nativeCreateCheckMidiParam(midiStart, midiDuration, midiCents, midiCount, nativeParam);
    }

    /**
     * Returns nothing, so a failed native teardown cannot be seen from here.
     */
    public static void destroyCheckMidiParamAndGetResult(@NonNull long[] nativeParam) {
        nativeDestroyCheckMidiAndGetResult(nativeParam);
    }

    /**
     * The same SMFinishResult object is also passed to the matching destroy call, which receives
     * it after the long[].
     */
    public static int createGetFinishResultParam(SMFinishResult finishResult, @NonNull long[] nativeParam) {
        return nativeCreateGetFinishResultParam(finishResult, nativeParam);
    }

    public static int destroyGetFinishResultParamAndGetResult(@NonNull long[] nativeParam, SMFinishResult finishResult) {
        return nativeDestroyGetFinishResultParamAndGetResult(nativeParam, finishResult);
    }

    /**
     * Two overloads forward to matching native overloads; the second also carries an
     * SMMultiAllScoreParam, and both are undone by destroyGetMultiAllScoreParam with the same
     * score object.
     */
    public static int createGetMultiAllScoreParam(@NonNull long[] duetNative, SMMultiAllScore smMultiAllScore) {
        return nativeCreateGetMultiAllScoreParam(duetNative, smMultiAllScore);
    }

    public static int createGetMultiAllScoreParam(@NonNull long[] duetNative, SMMultiAllScore smMultiAllScore, SMMultiAllScoreParam param) {
        return nativeCreateGetMultiAllScoreParam(duetNative, smMultiAllScore, param);
    }

    /**
     * 销毁检查评分结构，并获取所有的中间结果
     * @param duetNative
     * @return
     */
    public static int destroyGetMultiAllScoreParam(@NonNull long[] duetNative, SMMultiAllScore smMultiAllScore) {
        return nativeDestroyGetMultiAllScoreParam(duetNative, smMultiAllScore);
    }


    /**
     * 构造获取all score format 的参数
     * @param duetNative
     * @return
     */
    public static int createGetMultiAllScoreInfoParam(@NonNull long[] duetNative) {
        return nativeCreateGetMultiAllScoreInfoParam(duetNative);
    }

    /**
     * 销毁获取allscore format 的参数，同时获取最终的结果
     * @param duetNative
     * @return
     */
    public static int destroyGetMultiAllScoreInfoParam(@NonNull long[] duetNative, SMMultiAllScoreInfo smMultiAllScoreInfo) {
        return nativeDestroyGetMultiAllScoreInfoParam(duetNative, smMultiAllScoreInfo);
    }

    /**
     * Checks its input before crossing into native code and returns 100007 without calling native
     * when the check fails.
     */
    public static int loadMultiAllScoreInfoParam(@NonNull long[] duetNative, SMMultiAllScoreInfo smMultiAllScoreInfo) {
        // Both scoresNoRand and scores must be non-null and hold exactly 6 entries; for example, a
        // scores list of 5 entries returns 100007 even when scoresNoRand is valid.
        if(smMultiAllScoreInfo == null || smMultiAllScoreInfo.scoresNoRand == null || smMultiAllScoreInfo.scoresNoRand.size() != 6|| smMultiAllScoreInfo.scores == null || smMultiAllScoreInfo.scores.size() != 6) {
            return 100007;
        } else {
            return nativeLoadMultiAllScoreInfoParam(duetNative, smMultiAllScoreInfo);
        }
    }

    /**
     * Takes only the long[], so nothing from the load step is read back here.
     */
    public static int destroyLoadMultiAllScoreInfoParam(@NonNull long[] duetNative) {
        return nativeDestroyLoadMultiAllScoreInfoParam(duetNative);
    }
    /**
     * 构造获取ci timbre 的参数
     * @param duetNative
     * @param smCiEffect
     * @return
     */
    public static int createGetCiEffectParam(@NonNull long[] duetNative, SMCiEffect smCiEffect) {
        return nativeCreateGetCiEffectParam(duetNative, smCiEffect);
    }
    /**
     * 销毁获取ci timbre 的参数，同时获取最终的结果
     * @param duetNative
     * @param smCiEffect
     * @return
     */
    public static int destroyGetCiEffectParam(@NonNull long[] duetNative,  SMCiEffect smCiEffect) {
        return nativeDestroyGetCiEffectParam(duetNative, smCiEffect);
    }

    /**
     * Callback registration follows one pattern from here down: create passes the listener object
     * with the long[], and the matching destroy takes only the long[] and returns the native
     * status unchanged.
     */
    public static int createSetScoreCallbackParam(IScoreCallback callback, @NonNull long[] nativeParam) {
        return nativeCreateSetScoreCallbackParam(callback, nativeParam);
    }

    public static int destroySetScoreCallbackParamAndGetResult(@NonNull long[] nativeParam) {
        return nativeDestroySetScoreCallbackParamAndGetResult(nativeParam);
    }

    public static int createSetNewScoreCallbackParam(INewScoreCallback callback, @NonNull long[] nativeParam) {
        return nativeCreateSetNewScoreCallbackParam(callback, nativeParam);
    }

    public static int destroySetNewScoreCallbackParamAndGetResult(@NonNull long[] nativeParam) {
        return nativeDestroySetNewScoreCallbackParamAndGetResult(nativeParam);
    }

    public static int createSetSentenceEndCallbackParam(ISentenceEndCallback callback, @NonNull long[] nativeParam) {
        return nativeCreateSetSentenceEndCallbackParam(callback, nativeParam);
    }

    public static int destroySetSentenceEndCallbackParamAndGetResult(@NonNull long[] nativeParam) {
        return nativeDestroySetSentenceEndCallbackParamAndGetResult(nativeParam);
    }

    public static int createSetNoteCallbackParam(INoteCallback callback, @NonNull long[] nativeParam) {
        return nativeCreateSetNoteCallbackParam(callback, nativeParam);
    }

    public static int destroySetNoteCallbackParamAndGetResult(@NonNull long[] nativeParam) {
        return nativeDestroySetNoteCallbackParamAndGetResult(nativeParam);
    }

    /**
     * The destroy counterpart forwards to a native method named without "Set", but it takes the
     * same long[] as this call.
     */
    public static int createSetNoteTimePitchHitCallbackParam(INoteTimePitchHitCallback callback, @NonNull long[] nativeParam) {
        return nativeCreateSetNoteTimePitchHitCallbackParam(callback, nativeParam);
    }

    public static int destroySetNoteTimePitchHitCallbackParamAndGetResult(@NonNull long[] nativeParam) {
        return nativeDestroyNoteTimePitchHitCallbackParamAndGetResult(nativeParam);
    }

    public static int createSetVolumeCallbackParam(IVolumeCallback callback, @NonNull long[] nativeParam) {
        return nativeCreateSetVolumeCallbackParam(callback, nativeParam);
    }

    public static int destroySetVolumeCallbackParamAndGetResult(@NonNull long[] nativeParam) {
        return nativeDestroySetVolumeCallbackParamAndGetResult(nativeParam);
    }

    /**
     * Same pairing as the other callback setters: keep the long[] from this call and pass it to
     * destroySetStartSaveAudioCallbackParamAndGetResult.
     */
    public static int createSetStartSaveAudioCallbackParam(IStartSaveAudioCallback callback, @NonNull long[] nativeParam) {
        return nativeCreateSetStartSaveAudioCallbackParam(callback, nativeParam);
    }

    public static int destroySetStartSaveAudioCallbackParamAndGetResult(@NonNull long[] nativeParam) {
        return nativeDestroySetStartSaveAudioCallbackParamAndGetResult(nativeParam);
    }

    /**
     * Wraps a native method that is itself public, so callers can reach the native call directly;
     * both paths take the same arguments.
     */
    public static int createInitAgcParams(AgcParams params, @NonNull long[] nativeParam) {
        return nativeCreateInitAgcParams(params, nativeParam);
    }

    public static int destoryInitAgcParams(@NonNull long[] nativeParam) {
        return nativeDestoryInitAgcParams(nativeParam);
    }

    /**
     * The same long[] is passed to destroyNoiseGateParams when the gate setup is no longer needed.
     */
    public static int createNoiseGateParams(NoiseGateParam noiseGateParam, @NonNull long[] noiseGateParams) {
        return nativeCreateNoiseGateParams(noiseGateParam, noiseGateParams);
    }

    public static int destroyNoiseGateParams(@NonNull long[] noiseGateParams) {
        return nativeDestroyNoiseGateParams(noiseGateParams);
    }


    /**
     * 创建播放数据参数
     * @param putPlayDataParams
     * @param timestamp
     * @param inPlayDataParam
     * @return
     */
    public static int createPutPlayDataParams(ByteBuffer putPlayDataParams, long timestamp, @NonNull long[] inPlayDataParam) {
        // Only the bytes from the buffer's current position to its limit are described to native:
        // position 128 with limit 1024 gives offset 128 and size 896. This code does not move the
        // buffer's position.
        return nativeCreatePutPlayDataParams(putPlayDataParams, putPlayDataParams.position(), putPlayDataParams.remaining(), timestamp, inPlayDataParam);
    }

    /**
     * 销毁播放数据参数
     * @param putPlayDataParam
     * @return
     */
    public static int destroyPutPlayDataParams(@NonNull long[] putPlayDataParam) {
        return nativeDestroyPutPlayDataParams(putPlayDataParam);
    }

    /**
     * 获取弹幕落点参数
     * @param recordBarrageResult
     * @return
     */
    public static int createGetBarrageRecordResultParam(@NonNull long[] recordBarrageResult) {
        // The matching destroy call takes an SMBarrageRecordResult as well as the long[], while
        // this create call takes only the long[].
        return nativeCreateGetBarrageRecordResultParam(recordBarrageResult);
    }
    /**
     * The result object is passed after the long[] and its status is returned unchanged.
     */
    public static int destroyGetBarrageRecordResultParamAndGetResult(@NonNull long[] recordBarrageResult, SMBarrageRecordResult defaultBarrageCustomRecordInfo) {
        return nativeDestroyGetBarrageRecordResultParamAndGetResult(recordBarrageResult, defaultBarrageCustomRecordInfo);
    }

    /**
     * The effect id goes to both create and destroy, so the caller must keep the id together with
     * the long[] for teardown.
     */
    public static int createAudioEffectParams(int id, AEParam inAEParam, @NonNull long[] inAudioEffectParam) {
        return nativeCreateAudioEffectParams(id, inAEParam, inAudioEffectParam);
    }

    /**
     * Pass the same id used in createAudioEffectParams along with its long[].
     */
    public static int destroyAudioEffectParams(int id, @NonNull long[] inAudioEffectParam) {
        return nativeDestroyAudioEffectParams(id, inAudioEffectParam);
    }

    /**
     * 创建音域信息回调参数.
     * @param iVocalRangeInfoCallback
     * @param inVocalRangeParam
     * @return
     */
    public static int createSetVocalRangeInfoCallbackParam(INativeVocalRangeInfoCallback iVocalRangeInfoCallback, @NonNull long[] inVocalRangeParam) {
        return nativeCreateSetVocalRangeInfoCallbackParam(iVocalRangeInfoCallback, inVocalRangeParam);
    }

    /**
     * 销毁音域信息回调参数.
     * @param vocalRangeParam
     * @return
     */
    public static int destroySetVocalRangeInfoCallbackParam(long[] vocalRangeParam) {
        return nativeDestroySetVocalRangeInfoCallbackParam(vocalRangeParam);
    }

    /**
     * Although named AndGetResult, the matching destroy forwards to
     * nativeDestroySetBreathDetectCallbackParam and returns only a status.
     */
    public static int createSetBreathDetectCallbackParam(IBreathDetectCallback callback, @NonNull long[] breathDetectParam) {
        return nativeCreateSetBreathDetectCallbackParam(callback, breathDetectParam);
    }

    public static int destroySetBreathDetectCallbackParamAndGetResult(@NonNull long[] breathDetectParam) {
        return nativeDestroySetBreathDetectCallbackParam(breathDetectParam);
    }

    /**
     * Takes a pitch-volume listener; the matching teardown is destroyPitchVolumeCallbackParam,
     * which uses the same long[].
     */
    public static int createSetPitchVolumeCallbackParam(IESPitchVolumeCallback iesPitchVolumeCallback, @NonNull long[] volumeParam) {
        return nativeCreateSetPitchVolumeCallbackParam(iesPitchVolumeCallback, volumeParam);
    }

    public static int destroyPitchVolumeCallbackParam(@NonNull long[] volumeParam) {
        return nativeDestroyPitchVolumeCallbackParam(volumeParam);
    }

    public static int createGetESFinishNoteInfoParam(@NonNull long[] nativeParam) {
        return nativeCreateGetESFinishNoteInfoParam(nativeParam);
    }

    /**
     * Argument order is reversed here compared with the other result-reading destroys: the
     * ESNoteInfo comes first and the long[] second.
     */
    public static int destroyGetESFinishNoteInfoParamAndGetResult(ESNoteInfo smNoteInfo, @NonNull long[] nativeParam) {
        return nativeDestroyGetESFinishNoteInfoParamAndGetResult(smNoteInfo, nativeParam);
    }

    /**
     * Same listener pattern as the other callback setters; the teardown takes only the long[].
     */
    public static int createSetEnvNoiseStatusDetectCallbackParam(IEnvNoiseStatusDetectCallBack iEnvNoiseStatusDetectCallBack, @NonNull long[] noiseParam) {
        return nativeCreateSetEnvNoiseStatusDetectCallbackParam(iEnvNoiseStatusDetectCallBack, noiseParam);
    }

    public static int destroySetEnvNoiseStatusDetectCallbackParamAndGetResult(@NonNull long[] noiseParam) {
        return nativeDestroySetEnvNoiseStatusDetectCallbackParam(noiseParam);
    }


    /**
     * Paired with destroySetVolumeDetectCallbackParamAndGetResult, which forwards to a native
     * destroy that takes only the long[].
     */
    public static int createSetVolumeDetectCallbackParam(IVolumeDetectCallback iVolumeDetectCallback, @NonNull long[] nativeParam) {
        return nativeCreateSetVolumeDetectCallbackParam(iVolumeDetectCallback, nativeParam);
    }

    public static int destroySetVolumeDetectCallbackParamAndGetResult(@NonNull long[] nativeParam) {
        return nativeDestroySetVolumeDetectCallbackParam(nativeParam);
    }

    /**
     * Paired with destroySetFrameFlowCallbackParam through the same long[].
     */
    public static int createSetFrameFlowCallbackParam(IFrameFlowCallback iFrameFlowCallback, @NonNull long[] nativeParam) {
        return nativeCreateSetFrameFlowCallbackParam(iFrameFlowCallback, nativeParam);
    }

    public static int destroySetFrameFlowCallbackParam(@NonNull long[] nativeParam) {
        return nativeDestroySetFrameFlowCallbackParam(nativeParam);
    }

    /**
     * 更新时间片的效果参数.
     * @param aeTimeSliceParam 效果时间片的控制参数.
     * @param nativeParam native的指针.
     * @return
     */
    public static int createAETimeSliceParam(AETimeSliceParam aeTimeSliceParam, long[] nativeParam){
        return nativeCreateAETimeSliceParam(aeTimeSliceParam, nativeParam);
    }

    /**
     * 销毁时间片效果的指针.
     * @param nativeParam
     * @return
     */
    public static int destroyAETimeSliceParam(long[] nativeParam){
        return nativeDestroyAETimeSliceParam(nativeParam);
    }

    /**
     * 增益控制
     * @param vocalGainParams 增益参数
     * @param nativeParam native的指针.
     * @return
     */
    public static int createVocalGainParams(VocalGainParams vocalGainParams, long[] nativeParam){
        return nativeCreateVocalGainParams(vocalGainParams, nativeParam);
    }

    /**
     * 销毁增益的指针.
     * @param nativeParam
     * @return
     */
    public static int destroyVocalGainParams(long[] nativeParam){
        return nativeDestroyVocalGainParams(nativeParam);
    }

    /**
     * 创建SMAudioServerParam的参数.
     * @param smAudioServerParam
     * @param nativeParam
     * @return
     */
    public static int createMediaServerParamParam(SMAudioServerParam smAudioServerParam, long[] nativeParam) {
        return nativeCreateMediaServerParamParam(smAudioServerParam, nativeParam);
    }

    /**
     * 销毁SMAudioServerParam的参数.
     * @return
     */
    public static int destroyMediaServerParam(long[] nativeParam) {
        return nativeDestroyMediaServerParam(nativeParam);
    }

    /**
     * 获取延迟数据
     * @param audioSpeedData
     * @param nativeParam
     * @return
     */
    public static int createGetAudioSpeedDataParam(AudioSpeedModel audioSpeedData, @NonNull long[] nativeParam) {
        return nativeCreateGetAudioSpeedDataParam(audioSpeedData, nativeParam);
    }

    /**
     * Takes the model as well as the long[], unlike destroyLoadAudioSpeedModelParam, which takes
     * only the long[].
     */
    public static int destroyGetAudioSpeedDataParam(AudioSpeedModel audioSpeedData, @NonNull long[] nativeParam) {
        return nativeDestroyGetAudioSpeedDataParam(audioSpeedData, nativeParam);
    }

    /**
     * 加载延迟模型
     * @param audioSpeedData
     * @param nativeParam
     * @return
     */
    public static int createLoadAudioSpeedModelParam(AudioSpeedModel audioSpeedData, @NonNull long[] nativeParam) {
        return nativeCreateLoadAudioSpeedModelParam(audioSpeedData, nativeParam);
    }

    public static int destroyLoadAudioSpeedModelParam(@NonNull long[] nativeParam) {
        return nativeDestroyLoadAudioSpeedModelParam(nativeParam);
    }


    /**
     * optType is not exposed to callers: every wrapper in this class that reaches a native method
     * with this parameter passes 2.
     */
    private static native int nativeCreateScoreParams(int[] midisParams, int midiSize, int[] sentsParams, int sentsSize, int[] wordsParam, int wordSize, @NonNull long[] nativeParam, int optType);

    /**
     * Receives the SMNoteInfo allocated by destroyScoreParamAndGetResult, after the long[] and
     * optType.
     */
    private static native int nativeDestroyScoreParamAndGetResult(@NonNull long[] nativeParam, int optType, SMNoteInfo info);

    private static native int nativeCreateScoreMapParams(SMScoreMap scoreMap, @NonNull long[] nativeParam);

    private static native int nativeDestoryScoreMapParams(@NonNull long[] nativeParam);


    /**
     * The size argument is the list size, which equals the array length produced by toArray.
     */
    private static native int nativeCreateMultipleSourceParam(SMSourceParam[] smSourceParams, int size, @NonNull long[] duetNative, int optType);

    /**
     * The array and size come from destroyMultipleSourceParamAndGetResult, which fills every slot
     * before calling.
     */
    private static native int nativeDestroyMultipleSourceParamAndGetResult(@NonNull long[] duetNative, int optType, SMAudioInfo[] sMAudioInfos, int size);

    /**
     * The three arrays are positional: index i in each describes the same note, up to midiCount
     * entries.
     */
    private static native int nativeCreateCheckMidiParam(int[] midiStart, int[] midiDuration, int[] midiCents, int midiCount, @NonNull long[] nativeParam);

    private static native int nativeDestroyCheckMidiAndGetResult(@NonNull long[] nativeParam);

    private static native int nativeCreateGetFinishResultParam(SMFinishResult finishResult, @NonNull long[] nativeParam);

    private static native int nativeDestroyGetFinishResultParamAndGetResult(@NonNull long[] nativeParam, SMFinishResult finishResult);

    /**
     * Two native overloads back the two createGetMultiAllScoreParam wrappers; both return a
     * status.
     */
    private static native int nativeCreateGetMultiAllScoreParam(@NonNull long[] duetNative, SMMultiAllScore smMultiAllScore);
    private static native int nativeCreateGetMultiAllScoreParam(@NonNull long[] duetNative, SMMultiAllScore smMultiAllScore, SMMultiAllScoreParam param);
    private static native int nativeDestroyGetMultiAllScoreParam(@NonNull long[] duetNative, SMMultiAllScore smMultiAllScore);
    /**
     * Takes only the long[]; results come back through the SMMultiAllScoreInfo given to the
     * matching destroy.
     */
    private static native int nativeCreateGetMultiAllScoreInfoParam(@NonNull long[] duetNative);
    private static native int nativeDestroyGetMultiAllScoreInfoParam(@NonNull long[] duetNative, SMMultiAllScoreInfo smMultiAllScoreInfo);
    /**
     * Reached only through loadMultiAllScoreInfoParam after its size check passes, since this
     * declaration is private.
     */
    private static native int nativeLoadMultiAllScoreInfoParam(@NonNull long[] duetNative, SMMultiAllScoreInfo smMultiAllScoreInfo);
    private static native int nativeDestroyLoadMultiAllScoreInfoParam(@NonNull long[] duetNative);
    private static native int nativeCreateGetCiEffectParam(@NonNull long[] duetNative, SMCiEffect smCiEffect);
    private static native int nativeDestroyGetCiEffectParam(@NonNull long[] duetNative, SMCiEffect smCiEffect);

    /**
     * Callback natives from here are private, so registration goes only through the wrappers
     * above.
     */
    private static native int nativeCreateSetScoreCallbackParam(IScoreCallback callback, @NonNull long[] nativeParam);

    private static native int nativeDestroySetScoreCallbackParamAndGetResult(@NonNull long[] nativeParam);

    private static native int nativeCreateSetNewScoreCallbackParam(INewScoreCallback callback, @NonNull long[] nativeParam);

    private static native int nativeDestroySetNewScoreCallbackParamAndGetResult(@NonNull long[] nativeParam);

    private static native int nativeCreateSetSentenceEndCallbackParam(ISentenceEndCallback callback, @NonNull long[] nativeParam);

    private static native int nativeDestroySetSentenceEndCallbackParamAndGetResult(@NonNull long[] nativeParam);

    private static native int nativeCreateSetNoteCallbackParam(INoteCallback callback, @NonNull long[] nativeParam);

    private static native int nativeDestroySetNoteCallbackParamAndGetResult(@NonNull long[] nativeParam);

    private static native int nativeCreateSetNoteTimePitchHitCallbackParam(INoteTimePitchHitCallback callback, @NonNull long[] nativeParam);

    private static native int nativeDestroyNoteTimePitchHitCallbackParamAndGetResult(@NonNull long[] nativeParam);

    private static native int nativeCreateSetVolumeCallbackParam(IVolumeCallback callback, @NonNull long[] nativeParam);

    private static native int nativeDestroySetVolumeCallbackParamAndGetResult(@NonNull long[] nativeParam);

    private static native int nativeCreateSetStartSaveAudioCallbackParam(IStartSaveAudioCallback callback, @NonNull long[] nativeParam);

    private static native int nativeDestroySetStartSaveAudioCallbackParamAndGetResult(@NonNull long[] nativeParam);

    /**
     * This group of native methods is public, so callers can skip the wrapper; the wrappers add no
     * checks here anyway.
     */
    public static native int  nativeCreateInitAgcParams(AgcParams params, @NonNull long[] nativeParam);

    public static native int  nativeDestoryInitAgcParams(@NonNull long[] nativeParam);

    public static native int  nativeCreateNoiseGateParams(NoiseGateParam noiseGateParam, @NonNull long[] noiseGateParams);

    public static native int  nativeDestroyNoiseGateParams(@NonNull long[] noiseGateParams);

    /**
     * offset and size are byte positions within the buffer, taken from position() and remaining()
     * by createPutPlayDataParams.
     */
    public static native int  nativeCreatePutPlayDataParams(ByteBuffer putPlayData, int offset, int size, long timestamp, @NonNull long[] inPlayDataParam);

    public static native int  nativeDestroyPutPlayDataParams(@NonNull long[] putPlayDataParam);

    /**
     * Private, so barrage results are reached only through the wrapper pair above.
     */
    private static native int  nativeCreateGetBarrageRecordResultParam(@NonNull long[] recordBarrageResult);
    private static native int  nativeDestroyGetBarrageRecordResultParamAndGetResult(@NonNull long[] recordBarrageResult, SMBarrageRecordResult defaultBarrageCustomRecordInfo);


    /**
     * effectId here is the same id the wrapper passes to nativeDestroyAudioEffectParams.
     */
    public static native int nativeCreateAudioEffectParams(int effectId, AEParam aeParam, @NonNull long[] nativeParam);

    public static native int  nativeDestroyAudioEffectParams(int id, @NonNull long[] nativeParam);

    /**
     * Public, while the breath-detect and pitch-volume natives below are private.
     */
    public static native int nativeCreateSetVocalRangeInfoCallbackParam(INativeVocalRangeInfoCallback vocalRangeInfoCallback, @NonNull long[] vocalRangeParam);

    public static native int nativeDestroySetVocalRangeInfoCallbackParam(@NonNull long[] vocalRangeParam);

    private static native int nativeCreateSetBreathDetectCallbackParam(IBreathDetectCallback callback, @NonNull long[] breathDetectParam);

    private static native int nativeDestroySetBreathDetectCallbackParam(@NonNull long[] breathDetectParam);

    private static native int nativeCreateSetPitchVolumeCallbackParam(IESPitchVolumeCallback iesPitchVolumeCallback, @NonNull long[] volumeParam);

    private static native int nativeDestroyPitchVolumeCallbackParam(@NonNull long[] volumeParam);

    /**
     * Public and declared destroy-first; the wrappers createVocalGainParams and
     * destroyVocalGainParams call these in create-then-destroy order.
     */
    public static native int nativeDestroyVocalGainParams(@NonNull long[] vocalGainParam);
    public static native int nativeCreateVocalGainParams(VocalGainParams params, @NonNull long[] vocalGainParam);

    private static native int nativeCreateGetESFinishNoteInfoParam(@NonNull long[] nativeParam);

    /**
     * Takes the ESNoteInfo before the long[], matching the order of its wrapper.
     */
    private static native int nativeDestroyGetESFinishNoteInfoParamAndGetResult(ESNoteInfo smNoteInfo, @NonNull long[] nativeParam);

    /**
     * Private, reached through createSetEnvNoiseStatusDetectCallbackParam.
     */
    private static native int nativeCreateSetEnvNoiseStatusDetectCallbackParam(IEnvNoiseStatusDetectCallBack iEnvNoiseStatusDetectCallBack, @NonNull long[] noiseStatusParam);

    private static native int nativeDestroySetEnvNoiseStatusDetectCallbackParam(@NonNull long[] noiseStatusParam);

    private static native int nativeCreateSetVolumeDetectCallbackParam(IVolumeDetectCallback iVolumeDetectCallback, @NonNull long[] volumeParam);

    private static native int nativeDestroySetVolumeDetectCallbackParam(@NonNull long[] volumeParam);

    private static native int nativeCreateSetFrameFlowCallbackParam(IFrameFlowCallback iFrameFlowCallback, @NonNull long[] nativeParam);

    private static native int nativeDestroySetFrameFlowCallbackParam(@NonNull long[] nativeParam);

    public static native int nativeCreateAETimeSliceParam(AETimeSliceParam aeTimeSliceParam, long[] nativeParam);
    public static native int nativeDestroyAETimeSliceParam(long[] nativeParam);

    /**
     * The media server parameter natives are also public and mirror their wrappers one to one.
     */
    public static native int nativeCreateMediaServerParamParam(SMAudioServerParam smAudioServerParam, long[] nativeParam);
    public static native int nativeDestroyMediaServerParam(long[] nativeParam);

    /**
     * Both speed-data natives take the AudioSpeedModel, so the same model object is expected at
     * create and destroy.
     */
    private static native int nativeCreateGetAudioSpeedDataParam(AudioSpeedModel audioSpeedData, @NonNull long[] nativeParam);
    private static native int nativeDestroyGetAudioSpeedDataParam(AudioSpeedModel audioSpeedData, @NonNull long[] nativeParam);

    /**
     * Private; the load pair is reached only through createLoadAudioSpeedModelParam and
     * destroyLoadAudioSpeedModelParam.
     */
    private static native int nativeCreateLoadAudioSpeedModelParam(AudioSpeedModel audioSpeedData, @NonNull long[] nativeParam);
    private static native int nativeDestroyLoadAudioSpeedModelParam(@NonNull long[] nativeParam);

}

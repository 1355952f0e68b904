/*
 * Records singing scores reported by native code, forwards each event to listener callbacks, and
 * lets callers reposition and read those scores. Native events arrive through mRecordNoteCallback.
 * It passes each event to its listener field when one is set and writes score data into
 * lyricMIdiNoteInfo. seek moves the base server first and then repositions the stored scores,
 * calling getAudioSpeedModel to map the note-score time. setSentenceEndCallback keeps
 * mRecordNoteCallback registered with native code and holds the caller's listener only as its
 * forward target.
 */
package com.lorrenia.starmaker.audio.server;

import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.AudioServerCustomParamUtils;
import com.lorrenia.starmaker.audio.parms.ISentenceEndCallback;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.SMLyricMidiNoteScoreInfo;
import com.lorrenia.starmaker.audio.parms.SMRecordNoteCallback;
import com.lorrenia.starmaker.utils.AudioSpeedModel;

import java.util.List;

public class SMNScoreAudioServer extends SMAudioServer {
    /**
     * Score store shared by the callback, seek, configSingSentenceList and the
     * getMidiNoteScoreArrayObject overloads; the callback skips recording whenever this field is
     * null.
     */
    protected SMLyricMidiNoteScoreInfo lyricMIdiNoteInfo = new SMLyricMidiNoteScoreInfo();

    protected SMNScoreAudioServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
        super(type);
    }

    /**
     * 计算得分的回调类。从C层过来生成分数，记录到lyricMIdiNoteInfo中。
     */
    protected SMRecordNoteCallback mRecordNoteCallback = new SMRecordNoteCallback() {

        // Forwards to mScoreCallback, then stores score under noteIndex; multiNote reaches only
        // the listener and is not recorded.
        @Override
        public void onScoreChanged(int noteIndex, int score, int multiNote) {
            if (mScoreCallback != null) {
                mScoreCallback.onScoreChanged(noteIndex, score, multiNote);
            }
            if (lyricMIdiNoteInfo != null) {
                lyricMIdiNoteInfo.addSentenceScore(noteIndex, score);
            }
        }

        @Override
        public void onScoreChanged(int index, int value1, int score, int value3) {
            if (mNewScoreCallback != null) {
                mNewScoreCallback.onScoreChanged(index, value1, score, value3);
            }
            if (lyricMIdiNoteInfo != null) {
                // In the four-argument variant, only the third value (score) is stored, for index.
                // The other values go only to mNewScoreCallback.
                lyricMIdiNoteInfo.addSentenceScore(index, score);
            }
        }

        @Override
        public void onSentenceEnd(int sentenceIndex, int sentencePercent, int sentenceScore, int sentenceStar, int status) {
            if (mSentenceEndCallback != null) {
                mSentenceEndCallback.onSentenceEnd(sentenceIndex, sentencePercent, sentenceScore, sentenceStar, status);
            }
            // A negative star skips recording, but the listener above has already been told; for
            // example, sentenceStar -1 with sentenceScore 80 reaches mSentenceEndCallback while
            // nothing is added for that sentence.
            if (lyricMIdiNoteInfo != null && sentenceStar >= 0) {
                lyricMIdiNoteInfo.addSentenceScore(sentenceIndex, sentenceScore);
            }
        }

        @Override
        public void onNoteChanged(int noteIndex, boolean isSinging) {
            if (mNoteCallback != null) {
                mNoteCallback.onNoteChanged(noteIndex, isSinging);
            }
        }

        @Override
        public void onNoteTimePitchHitChanged(double time, int pitch, boolean isHit) {
            if (mNoteTimePitchHitCallback != null) {
                mNoteTimePitchHitCallback.onNoteTimePitchHitChanged(time, pitch, isHit);
            }
            if (lyricMIdiNoteInfo != null) {
                // Each pitch sample is stored even on a miss, with the flag as 0, so the stored
                // series covers hits and misses alike.
                lyricMIdiNoteInfo.addMidiScore(time, pitch, isHit ? 1 : 0);
            }
        }
    };

    @Override
    public void seek(long time, long timeoffset) throws SMAudioException {
        // The base seek runs first, so if it throws, the stored scores are not moved; if
        // getAudioSpeedModel throws afterwards, the base server has already moved but the scores
        // have not.
        super.seek(time, timeoffset);
        AudioSpeedModel audioSpeedModel = getAudioSpeedModel();
        // Sentence scores seek on the plain sum, while note scores seek on the speed-mapped time
        // truncated to long; for example, time 10000 and offset 500 seek sentences to 10500 and
        // notes to getSpeedAudioTime(10500) cut down to a whole number.
        long timeSeek = time + timeoffset;
        //口障得分定位
        lyricMIdiNoteInfo.seekSentenceScore(timeSeek);
        //音高得分定位
        lyricMIdiNoteInfo.seekNoteScore((long) (audioSpeedModel.getSpeedAudioTime(timeSeek)));
    }

    /**
     * 配置唱歌词
     */
    public void configSingSentenceList(SMLyricMidiNoteScoreInfo.SingRoleLyricBean lyricBean, List<SMLyricSentBean> sents, int roleId, int startPos, String lyricName) {
        lyricMIdiNoteInfo.configSingSentenceList(lyricBean, sents, roleId, startPos, lyricName);
    }

    /**
     * 获取 LyricMidiNoteScoreParam 音高评分、得分结果
     *
     * @return result
     */
    public SMLyricMidiNoteScoreInfo.LyricMidiNoteScoreParam getMidiNoteScoreArrayObject() {
        return getMidiNoteScoreArrayObject(-1);
    }

    public SMLyricMidiNoteScoreInfo.LyricMidiNoteScoreParam getMidiNoteScoreArrayObject(int sectionIndex) {
        return getMidiNoteScoreArrayObject(sectionIndex, null);
    }

    public SMLyricMidiNoteScoreInfo.LyricMidiNoteScoreParam getMidiNoteScoreArrayObject(int sectionIndex, AudioSpeedModel audioSpeedModel) {
        return lyricMIdiNoteInfo.getMidiNoteScoreArrayObject(sectionIndex, audioSpeedModel);
    }

    /**
     * 获取智能语速模型 for NSong
     */
    public AudioSpeedModel getAudioSpeedModel() throws SMAudioException {
        checkInstance();
        // The native layer fills this model: a two-long parameter block is built for it, sent
        // under custom id 78 and destroyed before ret is checked, so it is released whether the
        // call succeeds or fails; a failed build throws before any native call.
        AudioSpeedModel audioSpeedModel = new AudioSpeedModel();

        /** 创建获取语速数据需要的参数 */
        long[] params = new long[2];
        int ret = AudioServerCustomParamUtils.createGetAudioSpeedDataParam(audioSpeedModel, params);
        if (ret != 0) {
            throw new SMAudioException(ret, "getAudioSpeedModel createGetAudioSpeedDataParam error!");
        }
        /** 调用C层接口获取语速数据，并获得返回结果 */
        ret = nativeSetCustomParam2(instanceId, 78, params[0], params[1]);
        /** 销毁发送给C层临时指针相关的内存 */
        AudioServerCustomParamUtils.destroyGetAudioSpeedDataParam(audioSpeedModel, params);
        if (ret != 0) {
            throw new SMAudioException(ret, "getAudioSpeedModel error!");
        }
        return audioSpeedModel;
    }

    /**
     * 是否开始保存人声后处理后的sampleRate
     *
     * @param enable true:保存 false:不保存
     */
    public void setVocalRateEnable(boolean enable) throws SMAudioException {
        checkInstance();
        double[] params = new double[]{enable ? 1.0 : 0.0};
        int ret = nativeSetCustomParam(instanceId, 83, params, 1);
        if (ret != 0) {
            throw new SMAudioException(ret, "setVocalRateEnable failed!");
        }
    }

    public void setSentenceEndCallback(ISentenceEndCallback callback) throws SMAudioException {
        checkInstance();
        /** 创建设置回调接口需要的参数 */
        long[] params = new long[2];
        // Any listener other than mRecordNoteCallback itself, including null, becomes the forward
        // target, and mRecordNoteCallback is registered in its place, so native sentence-end
        // events always pass through the recorder; passing null clears forwarding while recording
        // continues.
        if (callback != mRecordNoteCallback) {//不允许重新设置这个回调接口
            mRecordNoteCallback.mSentenceEndCallback = callback;
            callback = mRecordNoteCallback;
        }
        AudioServerCustomParamUtils.createSetSentenceEndCallbackParam(callback, params);
        /** 调用接口更新 "SetSentenceEndCallback" 到 C 中，并获得返回结果 */
        int ret = nativeSetCustomParam2(instanceId, 82, params[0], params[1]);
        /** 销毁发送给C层临时指针相关的内存 */
        AudioServerCustomParamUtils.destroySetSentenceEndCallbackParamAndGetResult(params);
        if (ret != 0) {
            throw new SMAudioException(ret, "setSentenceEndCallback error!");
        }
    }


}

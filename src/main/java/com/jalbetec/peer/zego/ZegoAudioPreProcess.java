/*
 * Wraps a native audio processor created for a fixed channel count and sample rate, and most
 * public methods pass their arguments straight to a native counterpart: score callback, dump path
 * and dump start/stop, score and pitch switches, and playback progress and seek. startMidiScore
 * holds the only Java logic. It flattens lyric sentences, all their words and optional MIDI notes
 * into int arrays and hands them to a native create call. It then passes a fresh SMNoteInfo to a
 * native destroy call and returns that object.
 */
package com.jalbetec.peer.zego;

import com.jalbetec.audio.engine.IAudioEngine;
import com.jalbetec.log.AMSLog;
import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.SMNoteInfo;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.exception.SMIllegalArgumentException;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;

import java.util.ArrayList;
import java.util.List;

public class ZegoAudioPreProcess {
    private static final String TAG = "ZegoAudioPreProcess";

    // 指定通道数和采样率
    ZegoAudioPreProcess(int channel, int sampleRate) {
        // The native create call runs from the constructor, so it happens before any other method
        // can be called; no id is stored in Java.
        nativeCreateAudioProcess(channel, sampleRate);
    }
    public native void nativeCreateAudioProcess(int channel, int sampleRate);
    // 设置接口
    public void setAudioScoreCallback(IAudioEngine.AudioScoreCallback scoreCallback) {
        // A null callback is not forwarded, so this method cannot pass null to the native side.
        if (scoreCallback != null){
            nativeSetAudioScoreCallback(scoreCallback);
        }
    }
    private native void nativeSetAudioScoreCallback(IAudioEngine.AudioScoreCallback scoreCallback);

    public void setAudioDataDumpPath(String dumpPath) {
        nativeSetAudioDataDumpPath(dumpPath);
    }
    private native void nativeSetAudioDataDumpPath(String dumpPath);

    public void startDumpAudio(long networkTime) {
        nativeStartDumpAudio(networkTime);
    }
    private native void nativeStartDumpAudio(long networkTime);
    public void stopDumpAudio() {
        nativeStopDumpAudio();
    }
    private native void nativeStopDumpAudio();

    public void enableAudioScore(boolean enable) {
        nativeEnableAudioScore(enable);
    }
    private native void nativeEnableAudioScore(boolean enable);

    public void enableAudioPitchUpdate(boolean enable) {
        nativeEnableAudioPitchUpdate(enable);
    }
    private native void nativeEnableAudioPitchUpdate(boolean enable);

    public void enableScoreOrigSing(boolean enable) {
        nativeEnableScoreOrigSing(enable);
    }
    private native void nativeEnableScoreOrigSing(boolean enable);

    public void updateMediaPlayerProgress(long networkTime, int audioTime){
        nativeUpdateMediaPlayerProgress(networkTime, audioTime);
    }
    private native void nativeUpdateMediaPlayerProgress(long networkTime, int audioTime);

    public void seekAudioScore(long networkTime, int audioTime) {
        nativeSeekAudioScore(networkTime, audioTime);
    }
    private native void nativeSeekAudioScore(long networkTime, int audioTime);
    public void resetMidiConfig() {
        nativeResetMidiConfig();
    }
    private native void nativeResetMidiConfig();

    public SMNoteInfo startMidiScore(List<SMLyricSentBean> lyrics, List<SMMidiNote> midiPitches) throws SMAudioException {
        // Null or empty lyrics are rejected here with SMIllegalArgumentException before any array
        // is built; createScoreParams repeats the check with a plain SMAudioException.
        if (lyrics == null || lyrics.size() <= 0) {
            throw new SMIllegalArgumentException(-1, "sents list can't be null");
        }

        // The same two-slot array goes to the native create call and then to the native destroy
        // call, with 2 passed as its length, so it links the two calls.
        long[] handle = {0, 0};
        // The create result is only logged, and the destroy call runs whatever its value; only a
        // nonzero destroy result throws.
        int ret = createScoreParams(lyrics, midiPitches, handle);
        AMSLog.i(TAG, "startMidiScore_createScoreParams errCode:" + ret);
        return destroyScoreParamAndGetResult(handle);
    }

    private int createScoreParams(List<SMLyricSentBean> lines, List<SMMidiNote> midiPitches, long[] handle) throws SMAudioException{
        if (lines == null || lines.size() <= 0) {
            throw new SMAudioException(-1, "sents list can't be null");
        }
        int linesize = lines.size(); //歌词句子个数
        // Sentence times are stored as start,end pairs: two sentences spanning 0–1000 and
        // 1000–2500 give {0, 1000, 1000, 2500}, with linesize 2.
        int[] wholesentences = new int[2 * linesize];
        List<SMLyricSentBean.SMLyricWordBean> lineInfo = new ArrayList<>();
        for (int i = 0; i < linesize; i++) {
            SMLyricSentBean beans = lines.get(i);
            wholesentences[2 * i + 0] = beans.getStartTime();
            wholesentences[2 * i + 1] = beans.getEndTime();
            // Words from every sentence are joined in sentence order, so the native call sees one
            // flat word list and its count, not words grouped per sentence.
            lineInfo.addAll(beans.getLine());
        }

        int wordsize = lineInfo.size(); //歌词字个数
        // Same pair layout as the sentences: word i has its start at index 2*i and its end at
        // 2*i+1.
        int[] words = new int[2 * wordsize];
        for (int i = 0; i < wordsize; i++) {
            SMLyricSentBean.SMLyricWordBean beans = lineInfo.get(i);
            words[2 * i + 0] = beans.getStartTime();
            words[2 * i + 1] = beans.getEndTime();
        }

        //midi音符
        int[] notes = null;
        int notesize = 0;
        // Without MIDI notes, notes stays null and notesize stays 0, and both are passed to the
        // native call like that.
        if (midiPitches != null) {
            notesize = midiPitches.size();
            // Three ints per note: a note starting at 500 with duration 200 and cents 6000 fills
            // indices 0 to 2 with {500, 200, 6000}.
            notes = new int[notesize * 3]; //* timestamp,duration,Pitch
            for (int i = 0; i < notesize; i++) {
                SMMidiNote pitchBean = midiPitches.get(i);
                notes[3 * i + 0] = pitchBean.getStartTime();
                notes[3 * i + 1] = pitchBean.getDuration();
                notes[3 * i + 2] = pitchBean.getCents();
            }
        }

        // The counts are element counts, so the sentence and word arrays are twice their count and
        // the note array three times; the final 2 is the length of handle.
        return nativeCreateScoreParams(notes, notesize, wholesentences, linesize,
                words, wordsize, handle, 2);
    }

    private SMNoteInfo destroyScoreParamAndGetResult(long[] handle) throws SMAudioException{
        SMNoteInfo result = new SMNoteInfo();
        // A nonzero native result throws with that code as the error; otherwise the SMNoteInfo
        // created here is returned.
        int ret = nativeDestroyScoreParamAndGetResult(handle, 2, result);
        if (ret != 0) {
            throw new SMAudioException(ret, "destroyScoreParamAndGetResult error!");
        }
        return result;
    }

    private native int nativeCreateScoreParams(int[] notes, int notesize, int[] wholesentences, int linesize, int[] words, int wordsize,
                                               long[] handle, int len);
    private native int nativeDestroyScoreParamAndGetResult(long[] handle, int len, SMNoteInfo info);

    public native void deleteInstanceId();

    public native void onFxSelect(int index, AEParam aeParam);

}
